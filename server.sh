#!/usr/bin/env bash
# Builds the plugin and starts a CraftBukkit 1.8.8 server with it: ./server.sh [folder]
# Running it accepts the Minecraft EULA (https://aka.ms/MinecraftEULA).
set -e
cd "$(dirname "$0")"
dir=$(mkdir -p "${1:-server}/plugins" && cd "${1:-server}" && pwd)
mvn -B -q package
mvn -B -q dependency:copy -Dartifact=com.github.azbh111:craftbukkit-1.8.8:R -DoutputDirectory=target
cp target/charstats-1.0.jar "$dir/plugins/"
jar=$PWD/target/craftbukkit-1.8.8-R.jar
cd "$dir"
echo "eula=true" > eula.txt
[ -f server.properties ] || printf 'online-mode=false\nserver-ip=127.0.0.1\nlevel-type=FLAT\n' > server.properties
exec java -cp "$jar" org.bukkit.craftbukkit.Main --nojline
