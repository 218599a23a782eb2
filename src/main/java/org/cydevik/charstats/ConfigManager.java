package org.cydevik.charstats;

import java.io.File;

import org.bukkit.plugin.java.JavaPlugin;

public class ConfigManager {
    JavaPlugin plugin;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    // path is relative to the plugin's data folder
    public Config getNewConfig(String path) {
        // Each call reads the file anew; separate Configs share no state:
        return new Config(new File(plugin.getDataFolder(), path));
    }
}
