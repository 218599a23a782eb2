/*
 * Tracks role-playing stats for each player and turns them into gameplay effects. Each player's
 * stats live in memory in statsMap, keyed by UUID string. They are loaded from players/<uuid>.yml
 * on join or enable and written back on quit or disable. Event handlers bank picked-up experience,
 * add melee and arrow damage, cut incoming damage by defense, and apply medkit healing. A
 * nine-slot chest menu, opened by command, routes clicks by slot to levelUp or applyUpgrade and
 * then reopens with fresh values. A player's list must exist before any getter or setter runs, and
 * walk speed, jump and max health change only when setSpeed or updatePlayer is called.
 */
package org.cydevik.charstats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Main extends JavaPlugin implements Listener {
    /**
     * Hands out Config objects by relative file path; used here for config.yml and for each
     * player's file.
     */
    ConfigManager configManager = new ConfigManager(this);
    Config pluginConfig;
    /**
     * Reassigned on every load and save, so it only ever refers to the file of the player handled
     * last.
     */
    Config playerConfig;
    /**
     * Value is a nine-int list in fixed order: 0 experience bank, 1 level, 2 health, 3 defense, 4
     * melee, 5 ranged, 6 speed, 7 healing, 8 unspent upgrades. getStat and every setter depend on
     * these indices.
     */
    HashMap<String, ArrayList<Integer>> statsMap = new HashMap<>();
    /**
     * Per-stat caps read from config in onEnable; applyUpgrade looks a stat name up here directly,
     * so the name must be one of these keys.
     */
    HashMap<String, Integer> maxLevels = new HashMap<>();

    // Experience scaling:
    int expPerOrb;
    /**
     * Multiplier applied in targetExp to the experience needed for the next level.
     */
    int expReqScale;

    /**
     * Number of unspent upgrades granted by each successful levelUp.
     */
    int upgradesPerLevel;
    /**
     * Holds a Material enum constant name; medKit and the healing menu icon both build items from
     * it.
     */
    String medKitMat = "NETHER_BRICK_ITEM";

    /**
     * Defaults are written before any value is read, and medKitMat is read before the recipe is
     * built, so the crafted medkit uses the configured material.
     */
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
        // Load main plugin config:
        pluginConfig = configManager.getNewConfig("config.yml");
        // Defaults are written only when the file has no keys at all; a partly filled file is left
        // as it is.
        if (pluginConfig.getKeys().isEmpty()) {
            pluginConfig.set("MaxLevel", 70);
            pluginConfig.set("MaxHealth", 20);
            pluginConfig.set("MaxDefense", 20);
            pluginConfig.set("MaxMelee", 20);
            pluginConfig.set("MaxRanged", 20);
            pluginConfig.set("MaxSpeed", 20);
            pluginConfig.set("MaxHealing", 20);
            pluginConfig.set("ExpPerOrb", 2);
            pluginConfig.set("ExpReqScale", 4);
            pluginConfig.set("UpgradesPerLevel", 1);
            pluginConfig.set("MedKitMaterial", "nether_brick_item");

            pluginConfig.saveConfig();
            // Re-read after saving so the getters below see the values just written.
            pluginConfig.reloadConfig();
        }
        expPerOrb = pluginConfig.getInt("ExpPerOrb");
        expReqScale = pluginConfig.getInt("ExpReqScale");
        upgradesPerLevel = pluginConfig.getInt("UpgradesPerLevel");
        // Material.getMaterial matches exact enum names, so a lower-case config value such as
        // "nether_brick_item" is uppercased to "NETHER_BRICK_ITEM" first.
        medKitMat = pluginConfig.getString("MedKitMaterial").toUpperCase();

        maxLevels.put("nothing", 0);
        maxLevels.put("level", pluginConfig.getInt("MaxLevel"));
        maxLevels.put("health", pluginConfig.getInt("MaxHealth"));
        maxLevels.put("defense", pluginConfig.getInt("MaxDefense"));
        maxLevels.put("melee", pluginConfig.getInt("MaxMelee"));
        maxLevels.put("ranged", pluginConfig.getInt("MaxRanged"));
        maxLevels.put("speed", pluginConfig.getInt("MaxSpeed"));
        maxLevels.put("healing", pluginConfig.getInt("MaxHealing"));

        // The result is a real medKit item, so crafted medkits carry the name and lore that
        // isMedkit checks for.
        ShapelessRecipe medKitRecipe = new ShapelessRecipe(medKit(1));
        medKitRecipe.addIngredient(Material.MAGMA_CREAM);
        medKitRecipe.addIngredient(Material.FLINT);
        medKitRecipe.addIngredient(Material.RED_ROSE);
        medKitRecipe.addIngredient(Material.WOOL);
        getServer().addRecipe(medKitRecipe);

        // Players already online when the plugin enables get no join event, so their data is
        // loaded here instead.
        if (getServer().getOnlinePlayers().size() > 0) {
            System.out.println("[CStats] Loading online player's data.");
            for (Player current : getServer().getOnlinePlayers()) {
                // The default list must be in place first, because loadPlayerConfig seeds a new
                // file from this entry.
                statsMap.put(pid(current), new ArrayList<Integer>(Arrays.asList(0, 1, 0, 0, 0, 0, 0, 0, 0)));
                loadPlayerConfig(current);
            }
        }

    }

    /**
     * Saves every online player while their entries still exist, then empties both maps.
     */
    public void onDisable() {
        if (getServer().getOnlinePlayers().size() > 0) {
            System.out.println("[CStats] Force saving online player's data.");
            for (Player current : getServer().getOnlinePlayers()) {
                savePlayerConfig(current);
            }
        }
        statsMap.clear();
        maxLevels.clear();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent ev) {
        // Defaults are experience 0, level 1 and all other stats 0. Loading replaces them when a
        // file exists, and updatePlayer then applies the loaded speed and max health.
        statsMap.put(pid(ev.getPlayer()), new ArrayList<Integer>(Arrays.asList(0, 1, 0, 0, 0, 0, 0, 0, 0)));
        loadPlayerConfig(ev.getPlayer());
        updatePlayer(ev.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent ev) {
        // Must save before removing, since savePlayerConfig reads the entry being removed.
        savePlayerConfig(ev.getPlayer());
        statsMap.remove(pid(ev.getPlayer()));
    }

    /**
     * A player with no file gets one seeded from the current in-memory list. The list stored in
     * the file then replaces the in-memory entry.
     */
    public void loadPlayerConfig(Player p) {
        playerConfig = configManager.getNewConfig("players/" + pid(p) + ".yml");
        if (playerConfig.getKeys().isEmpty()) {
            playerConfig.set("StatsArray", statsMap.get(pid(p)));
            playerConfig.saveConfig();
            playerConfig.reloadConfig();
        }
        // The unchecked cast assumes StatsArray holds nine integers in statsMap's index order.
        statsMap.put(pid(p), (ArrayList<Integer>) playerConfig.getList("StatsArray"));
    }

    /**
     * Overwrites StatsArray in the player's file with the current in-memory list.
     */
    public void savePlayerConfig(Player p) {
        playerConfig = configManager.getNewConfig("players/" + pid(p) + ".yml");
        playerConfig.set("StatsArray", statsMap.get(pid(p)));
        playerConfig.saveConfig();
    }

    // HANDLE EVENTS:

    @EventHandler
    public void onRespawn(PlayerRespawnEvent ev) {
        // Runs setSpeed on a later tick through the scheduler instead of inside the event, so walk
        // speed and jump are applied to the player after the respawn.
        getServer().getScheduler().runTask(this, () -> setSpeed(ev.getPlayer()));
    }

    // CLASS METHODS:

    String pid(Player p) {
        // This UUID string is both the statsMap key and the base name of the player's data file.
        return p.getUniqueId().toString();
    }

    /**
     * Maps a stat name to its index in the player's list. A name not listed returns 0, and the
     * player must already have a statsMap entry.
     */
    public Integer getStat(Player p, String stat) {
        Integer value = 0;
        if (stat.equals("experience")) {
            value = statsMap.get(pid(p)).get(0);
        } else if (stat.equals("level")) {
            value = statsMap.get(pid(p)).get(1);
        } else if (stat.equals("health")) {
            value = statsMap.get(pid(p)).get(2);
        } else if (stat.equals("defense")) {
            value = statsMap.get(pid(p)).get(3);
        } else if (stat.equals("melee")) {
            value = statsMap.get(pid(p)).get(4);
        } else if (stat.equals("ranged")) {
            value = statsMap.get(pid(p)).get(5);
        } else if (stat.equals("speed")) {
            value = statsMap.get(pid(p)).get(6);
        } else if (stat.equals("healing")) {
            value = statsMap.get(pid(p)).get(7);
        } else if (stat.equals("upgrades")) {
            value = statsMap.get(pid(p)).get(8);
        }
        return value;
    }

    /**
     * Same name lookup against the configured caps; a name not listed returns 0.
     */
    public Integer maxLevel(String stat) {
        Integer value = 0;
        if (stat.equals("nothing")) {
            value = maxLevels.get("nothing");
        } else if (stat.equals("level")) {
            value = maxLevels.get("level");
        } else if (stat.equals("health")) {
            value = maxLevels.get("health");
        } else if (stat.equals("defense")) {
            value = maxLevels.get("defense");
        } else if (stat.equals("melee")) {
            value = maxLevels.get("melee");
        } else if (stat.equals("ranged")) {
            value = maxLevels.get("ranged");
        } else if (stat.equals("speed")) {
            value = maxLevels.get("speed");
        } else if (stat.equals("healing")) {
            value = maxLevels.get("healing");
        } else if (stat.equals("nothingelse")) {
            value = maxLevels.get("nothingelse");
        }
        return value;
    }

    /**
     * Cost is expReqScale × trunc(level × 7 × √level); truncation happens before scaling. With
     * scale 4: level 1 gives 7 → 28, level 2 gives 19.79 → 19 → 76, and level 4 gives 56 → 224.
     */
    public Integer targetExp(Player p) {
        return expReqScale * (int) (getStat(p, "level") * (7.0 * Math.sqrt(getStat(p, "level"))));
    }

    // SETTER METHODS:

    public void setExperience(Player p, int value) {
        // Setters write by fixed index with no capping, and they don't refresh the player; call
        // updatePlayer afterwards for speed or health to take effect.
        statsMap.get(pid(p)).set(0, value);
    }

    public void setLevel(Player p, int value) {
        statsMap.get(pid(p)).set(1, value);
    }

    public void setHealth(Player p, int value) {
        statsMap.get(pid(p)).set(2, value);
    }

    public void setDefense(Player p, int value) {
        statsMap.get(pid(p)).set(3, value);
    }

    public void setMelee(Player p, int value) {
        statsMap.get(pid(p)).set(4, value);
    }

    public void setRanged(Player p, int value) {
        statsMap.get(pid(p)).set(5, value);
    }

    public void setSpeed(Player p, int value) {
        statsMap.get(pid(p)).set(6, value);
    }

    public void setHealing(Player p, int value) {
        statsMap.get(pid(p)).set(7, value);
    }

    public void setUpgrades(Player p, int value) {
        statsMap.get(pid(p)).set(8, value);
    }

    // ADD METHODS:

    public void addExperience(Player p, int value) {
        // Adders read through getStat and write back the sum. Caps are not checked here;
        // applyUpgrade and levelUp check them before calling.
        statsMap.get(pid(p)).set(0, (getStat(p, "experience") + value));
    }

    public void addLevel(Player p, int value) {
        statsMap.get(pid(p)).set(1, (getStat(p, "level") + value));
    }

    public void addHealth(Player p, int value) {
        statsMap.get(pid(p)).set(2, (getStat(p, "health") + value));
    }

    public void addDefense(Player p, int value) {
        statsMap.get(pid(p)).set(3, (getStat(p, "defense") + value));
    }

    public void addMelee(Player p, int value) {
        statsMap.get(pid(p)).set(4, (getStat(p, "melee") + value));
    }

    public void addRanged(Player p, int value) {
        statsMap.get(pid(p)).set(5, (getStat(p, "ranged") + value));
    }

    public void addSpeed(Player p, int value) {
        statsMap.get(pid(p)).set(6, (getStat(p, "speed") + value));
    }

    public void addHealing(Player p, int value) {
        statsMap.get(pid(p)).set(7, (getStat(p, "healing") + value));
    }

    public void addUpgrades(Player p, int value) {
        statsMap.get(pid(p)).set(8, (getStat(p, "upgrades") + value));
    }

    // REMOVE METHODS:

    public void removeExperience(Player p, int value) {
        // No lower bound is enforced here; levelUp only subtracts experience after checking the
        // bank covers the cost.
        statsMap.get(pid(p)).set(0, (getStat(p, "experience") - value));
    }

    public void removeLevel(Player p, int value) {
        statsMap.get(pid(p)).set(1, (getStat(p, "level") - value));
    }

    public void removeHealth(Player p, int value) {
        statsMap.get(pid(p)).set(2, (getStat(p, "health") - value));
    }

    public void removeDefense(Player p, int value) {
        statsMap.get(pid(p)).set(3, (getStat(p, "defense") - value));
    }

    public void removeMelee(Player p, int value) {
        statsMap.get(pid(p)).set(4, (getStat(p, "melee") - value));
    }

    public void removeRanged(Player p, int value) {
        statsMap.get(pid(p)).set(5, (getStat(p, "ranged") - value));
    }

    public void removeSpeed(Player p, int value) {
        statsMap.get(pid(p)).set(6, (getStat(p, "speed") - value));
    }

    public void removeHealing(Player p, int value) {
        statsMap.get(pid(p)).set(7, (getStat(p, "healing") - value));
    }

    public void removeUpgrades(Player p, int value) {
        statsMap.get(pid(p)).set(8, (getStat(p, "upgrades") - value));
    }

    // UPGRADE MENU:

    public ItemStack menuItem(Player p, String name) {
        // Starts as AIR, so an unknown name yields an empty item. Each branch sets the type before
        // reading meta so the meta fits that material, and the lore shows the current value and
        // the unspent upgrade count.
        ItemStack item = new ItemStack(Material.AIR);

        if (name.equals("health")) {
            item.setType(Material.APPLE);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.DARK_AQUA + "Health");
            meta.setLore(new ArrayList<String>(Arrays.asList(ChatColor.GRAY + "Current: " + getStat(p, "health"),
                    ChatColor.GREEN + "Apply Upgrade [" + getStat(p, "upgrades") + "]")));
            item.setItemMeta(meta);
        } else if (name.equals("defense")) {
            item.setType(Material.IRON_CHESTPLATE);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.DARK_AQUA + "Defense");
            meta.setLore(new ArrayList<String>(Arrays.asList(ChatColor.GRAY + "Current: " + getStat(p, "defense"),
                    ChatColor.GREEN + "Apply Upgrade [" + getStat(p, "upgrades") + "]")));
            item.setItemMeta(meta);
        } else if (name.equals("melee")) {
            item.setType(Material.ITEM_FRAME);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.DARK_AQUA + "Melee");
            meta.setLore(new ArrayList<String>(Arrays.asList(ChatColor.GRAY + "Current: " + getStat(p, "melee"),
                    ChatColor.GREEN + "Apply Upgrade [" + getStat(p, "upgrades") + "]")));
            item.setItemMeta(meta);
        } else if (name.equals("ranged")) {
            item.setType(Material.BOW);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.DARK_AQUA + "Ranged");
            meta.setLore(new ArrayList<String>(Arrays.asList(ChatColor.GRAY + "Current: " + getStat(p, "ranged"),
                    ChatColor.GREEN + "Apply Upgrade [" + getStat(p, "upgrades") + "]")));
            item.setItemMeta(meta);
        } else if (name.equals("speed")) {
            item.setType(Material.LEATHER_BOOTS);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.DARK_AQUA + "Speed");
            meta.setLore(new ArrayList<String>(Arrays.asList(ChatColor.GRAY + "Current: " + getStat(p, "speed"),
                    ChatColor.GREEN + "Apply Upgrade [" + getStat(p, "upgrades") + "]")));
            item.setItemMeta(meta);
        } else if (name.equals("healing")) {
            // Uses the configured medkit material so the icon matches the medkit item.
            item.setType(Material.getMaterial(medKitMat));
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.DARK_AQUA + "Healing");
            meta.setLore(new ArrayList<String>(Arrays.asList(ChatColor.GRAY + "Current: " + getStat(p, "healing"),
                    ChatColor.GREEN + "Apply Upgrade [" + getStat(p, "upgrades") + "]")));
            item.setItemMeta(meta);
        }

        return item;
    }
    public Inventory upgradeMenu(Player p) {
        // useMenu recognises this menu only by this exact title, so the two strings must stay
        // identical.
        Inventory inv = getServer().createInventory(p, 9, ChatColor.DARK_BLUE + "Apply Upgrades ... (no undo!)");

        // Filler for slots 1 and 8; the durability set below selects the pane's colour variant.
        ItemStack spacer = new ItemStack(Material.STAINED_GLASS_PANE);
        ItemMeta spacermeta = spacer.getItemMeta();
        spacermeta.setDisplayName("+");
        spacer.setItemMeta(spacermeta);
        spacer.setDurability((short) 15);

        ItemStack head = new ItemStack(Material.SKULL_ITEM);
        // The data value picks the skull variant before its meta is read; its lore shows the level
        // and the experience cost of the next level.
        head.setDurability((short) 3);
        SkullMeta skullmeta = (SkullMeta) head.getItemMeta();
        skullmeta.setOwner(p.getName());
        skullmeta.setDisplayName(ChatColor.DARK_GREEN + p.getDisplayName());
        skullmeta.setLore(new ArrayList<String>(Arrays.asList(ChatColor.GOLD + "L: " + getStat(p, "level"),
                ChatColor.GREEN + "Level Up [" + targetExp(p) + "xp]")));
        head.setItemMeta(skullmeta);

        // Slot layout is 0 head (level up), 1 and 8 spacers, and 2–7 stats; useMenu maps raw slots
        // to actions using these exact positions.
        inv.setItem(0, head);
        inv.setItem(1, spacer);
        inv.setItem(2, menuItem(p, "health")); // HP
        inv.setItem(3, menuItem(p, "defense")); // ARMOR
        inv.setItem(4, menuItem(p, "melee")); // MELEE
        inv.setItem(5, menuItem(p, "ranged")); // BOW
        inv.setItem(6, menuItem(p, "speed")); // SPEED
        inv.setItem(7, menuItem(p, "healing")); // HEALING+MEDKITS

        inv.setItem(8, spacer);
        return inv;
    }

    // PLUGIN ACTIONS:

    public void sendStats(Player p) {
        // Stat lines use %02d, so a value of 5 shows as "05".
        p.sendRawMessage(
                ChatColor.GREEN + "[ " + ChatColor.GOLD + p.getDisplayName() + ChatColor.GREEN + " ] --- [ " + ChatColor.GOLD + "L: " +
                        getStat(p, "level") + ChatColor.GREEN + " ]");
        p.sendRawMessage(
                ChatColor.RED + "[ " + ChatColor.GOLD + "ExpBank: " + getStat(p, "experience") + ChatColor.RED + "  |  " + ChatColor.GOLD + "ExpToLvl: " + targetExp(p) + ChatColor.RED + " ]");
        p.sendRawMessage(ChatColor.RED + "[" + ChatColor.GRAY + String.format("%02d", (getStat(p, "health"))) + ChatColor.RED + "] " + ChatColor.GRAY + "Health");
        p.sendRawMessage(ChatColor.RED + "[" + ChatColor.GRAY + String.format("%02d", (getStat(p, "defense"))) + ChatColor.RED + "] " + ChatColor.GRAY + "Defense");
        p.sendRawMessage(ChatColor.RED + "[" + ChatColor.GRAY + String.format("%02d", (getStat(p, "melee"))) + ChatColor.RED + "] " + ChatColor.GRAY + "Melee");
        p.sendRawMessage(ChatColor.RED + "[" + ChatColor.GRAY + String.format("%02d", (getStat(p, "ranged"))) + ChatColor.RED + "] " + ChatColor.GRAY + "Ranged");
        p.sendRawMessage(ChatColor.RED + "[" + ChatColor.GRAY + String.format("%02d", (getStat(p, "speed"))) + ChatColor.RED + "] " + ChatColor.GRAY + "Speed");
        p.sendRawMessage(ChatColor.RED + "[" + ChatColor.GRAY + String.format("%02d", (getStat(p, "healing"))) + ChatColor.RED + "] " + ChatColor.GRAY + "Healing");
        p.sendRawMessage(ChatColor.GRAY + "You have " + ChatColor.GOLD + getStat(p, "upgrades") + ChatColor.GRAY + " upgrades available.");
    }

    /**
     * Requires at least one unspent upgrade and a stat below its cap. stat must be a key of
     * maxLevels; "level" is a key but matches no branch here, so it spends nothing.
     */
    public void applyUpgrade(Player p, String stat) {
        if (getStat(p, "upgrades") > 0) {
            if (maxLevels.get(stat) > getStat(p, stat)) {
                if (stat.equals("health")) {
                    addHealth(p, 1);
                    removeUpgrades(p, 1);
                    // Max health is raised before healing by one. Bukkit's setHealth rejects
                    // values above the current max, so at full health (20/20) the max must become
                    // 21 before health can be set to 21.
                    updatePlayer(p);
                    p.setHealth(p.getHealth() + 1);
                } else if (stat.equals("defense")) {
                    addDefense(p, 1);
                    removeUpgrades(p, 1);
                } else if (stat.equals("melee")) {
                    addMelee(p, 1);
                    removeUpgrades(p, 1);
                } else if (stat.equals("ranged")) {
                    addRanged(p, 1);
                    removeUpgrades(p, 1);
                } else if (stat.equals("speed")) {
                    addSpeed(p, 1);
                    removeUpgrades(p, 1);

                } else if (stat.equals("healing")) {
                    addHealing(p, 1);
                    removeUpgrades(p, 1);
                }
                // Runs after every branch so a new speed point changes walk speed and jump at
                // once.
                updatePlayer(p);
            } else {
                p.sendRawMessage(ChatColor.RED + "Stat is maxed!");
            }
        } else {
            p.sendRawMessage(ChatColor.RED + "No upgrades available!");
        }
    }

    public void setSpeed(Player p) {
        // Base walk speed 0.2 plus 0.015 per speed point; 20 points gives 0.5. Bukkit accepts walk
        // speeds only up to 1, which this formula stays within up to 53 points.
        p.setWalkSpeed(0.2f + (getStat(p, "speed") * 0.015f));
        // Jump is always removed first so a lower tier never stacks with an old one.
        p.removePotionEffect(PotionEffectType.JUMP);
        // With a cap of 20, speed 8–15 gets amplifier 0 (15 passes both tests, and the first
        // wins), and 16 or more gets amplifier 1. Integer.MAX_VALUE duration keeps it on
        // indefinitely.
        if (getStat(p, "speed") >= 0.40 * maxLevels.get("speed") && getStat(p, "speed") <= 0.75 * maxLevels.get("speed")) {
            p.addPotionEffect(new PotionEffect(PotionEffectType.JUMP, Integer.MAX_VALUE, 0), true);
        } else if (getStat(p, "speed") >= 0.75 * maxLevels.get("speed")) {
            p.addPotionEffect(new PotionEffect(PotionEffectType.JUMP, Integer.MAX_VALUE, 1), true);
        }
    }

    // SOME VALUES ARE ONLY UPDATED HERE -- CALL DIRECTLY WHEN INCREASING SOMETHING
    public void updatePlayer(Player p) {
        setSpeed(p);
        // Max health is 20 plus one per health point, so 5 points gives 25.
        p.setMaxHealth(20 + getStat(p, "health")); // default 20 health + 1 per health point
    }

    /**
     * The cost is taken at the current level before the level rises. With scale 4 at level 1, a
     * bank of 30 pays 28 and leaves 2, the level becomes 2, and upgradesPerLevel upgrades are
     * added.
     */
    public void levelUp(Player p) {
        if (maxLevels.get("level") > getStat(p, "level")) {
            if (getStat(p, "experience") >= targetExp(p)) {
                removeExperience(p, targetExp(p));
                addLevel(p, 1);
                addUpgrades(p, upgradesPerLevel);
            } else {
                p.sendRawMessage(ChatColor.RED + "Not enough exp!");
            }
        } else {
            p.sendRawMessage(ChatColor.RED + "You are at the maximum level!");
        }
    }

    public void absorbExp(Player p) {
        int xp = getStat(p, "experience");
        // Converts a third of the bank into vanilla experience with integer division, and the
        // remainder is dropped: a bank of 10 gives 3. The whole bank is then zeroed.
        p.giveExp(xp / 3);
        setExperience(p, 0);
        p.sendRawMessage(ChatColor.GREEN + "Experience absorbed!");
    }

    /**
     * Amount is capped at one stack of 64. The gold name and bracket lore set here are what
     * isMedkit matches.
     */
    public ItemStack medKit(int amount) {
        if (amount > 64) amount = 64;
        ItemStack item = new ItemStack(Material.getMaterial(medKitMat), amount);

        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + "MedKit");
        meta.setLore(new ArrayList<String>(Arrays.asList(ChatColor.RESET + "" + ChatColor.WHITE + "[" + ChatColor.RED + "+" + ChatColor.WHITE + "]")));
        item.setItemMeta(meta);

        return item;
    }

    public boolean isMedkit(ItemStack item) {
        // Checks run in order and stop at the first failure, so meta, name and lore are confirmed
        // to exist before the first lore line is read.
        if (!item.equals(null) && !item.getType().equals(Material.AIR) && item.hasItemMeta()
                && item.getItemMeta().hasDisplayName() && item.getItemMeta().hasLore()
                && item.getItemMeta().getDisplayName().equals(ChatColor.GOLD + "MedKit")
                && item.getItemMeta().getLore().get(0).contains(ChatColor.WHITE + "[" + ChatColor.RED + "+" + ChatColor.WHITE + "]")) {
            return true;
        }
        return false;
    }

    // EVENT HANDLERS:

    @EventHandler
    public void useMenu(InventoryClickEvent ev) {
        // ev.getWhoClicked returns a HumanEntity; this cast assumes a player.
        Player p = (Player) ev.getWhoClicked();
        if (!ev.getInventory().equals(null) &&
                !ev.getInventory().getTitle().equals(null)
                        && ev.getInventory().getTitle().equals(ChatColor.DARK_BLUE + "Apply Upgrades ... (no undo!)")) {
            // Every click in this menu is cancelled so no icon can be taken. Clicks on spacers or
            // in the player's own inventory (raw slot 9 and up) only reopen the menu.
            ev.setCancelled(true);
            if (ev.getRawSlot() == 0) { // head
                levelUp(p);
            } else if (ev.getRawSlot() == 2) { // apple
                applyUpgrade(p, "health");
            } else if (ev.getRawSlot() == 3) { // armor
                applyUpgrade(p, "defense");
            } else if (ev.getRawSlot() == 4) { // item frame
                applyUpgrade(p, "melee");
            } else if (ev.getRawSlot() == 5) { // bow
                applyUpgrade(p, "ranged");
            } else if (ev.getRawSlot() == 6) { // speed boots
                applyUpgrade(p, "speed");
            } else if (ev.getRawSlot() == 7) { // medKit
                applyUpgrade(p, "healing");
            }
            // Reopened after any click so the lore shows the updated level, stats and upgrade
            // count.
            p.openInventory(upgradeMenu(p));
        }
    }

    @EventHandler
    public void onExpChange(PlayerExpChangeEvent ev) { // Update stored player exp when its exp is changed
        // Banks orb amount × expPerOrb without changing the event, so vanilla experience is still
        // gained: an orb of 3 with expPerOrb 2 banks 6.
        addExperience(ev.getPlayer(), ev.getAmount() * expPerOrb);
    }

    @EventHandler
    public void playerDamageMod(EntityDamageByEntityEvent ev) {
        Entity damager = ev.getDamager();
        if (ev.getDamager() instanceof Player) {
            Player p = (Player) ev.getDamager();
            double bonusDMG = getStat(p, "melee") * 0.5;
            ev.setDamage(ev.getDamage() + bonusDMG);
        } else if (damager.getType() == EntityType.ARROW) {
            Projectile arrow = (Projectile) damager;
            if (arrow.getShooter() instanceof Player) {
                Player shooter = (Player) arrow.getShooter();
                double newRanged = (ev.getDamage() + (0.75 * getStat(shooter, "ranged")));
                ev.setDamage(newRanged);
            }
        }
    }

    @EventHandler
    public void playerDefenseMod(EntityDamageEvent ev) {
        Entity e = ev.getEntity();
        if (e instanceof Player) {
            Player p = (Player) e;
            double dmg = ev.getDamage();
            double xDmg = (((double) getStat(p, "defense") / maxLevels.get("defense")) * dmg);
            ev.setDamage(dmg - (0.8 * xDmg));
        }
    }

    /**
     * Heals 5 plus the healer's healing stat, clamped to the target's max: health 10, healing 3
     * and max 20 gives 18. The message differs when a player heals themselves.
     */
    public void playerHealPlayer(Player p, Player target) {
        double newHealth = target.getHealth() + (5.0 + getStat(p, "healing"));
        double total = newHealth;
        double maxHealth = target.getMaxHealth();
        if (newHealth > maxHealth) total = maxHealth;
        target.setHealth(total);
        if (pid(target).equals(pid(p))) {
            p.sendRawMessage(ChatColor.GREEN + "Applied medkit. [" + total + "]");
        } else {
            p.sendRawMessage(ChatColor.GREEN + "Applied medkit to " + target.getDisplayName() + ". [" + total + "]");
            target.sendRawMessage(ChatColor.GREEN + "Healed by " + p.getDisplayName() + ". [" + total + "]");
        }
    }

    @EventHandler
    public void healPlayer(PlayerInteractEntityEvent ev) {
        Player p = ev.getPlayer();
        if (ev.getRightClicked() instanceof Player) {
            Player target = (Player) ev.getRightClicked();
            if (isMedkit(p.getItemInHand()) && p.isSneaking()) {
                double maxHealth = target.getMaxHealth();
                if (target.getHealth() >= maxHealth) {
                    p.sendRawMessage(ChatColor.GRAY + "They don't need that.");
                } else if (target.getHealth() + (5.0 + getStat(p, "healing")) < maxHealth) {
                    p.getItemInHand().setAmount(p.getItemInHand().getAmount() - 1);
                    // A stack reduced to zero is turned into AIR so no empty item is left in the
                    // hand.
                    if (p.getItemInHand().getAmount() <= 0) p.getItemInHand().setType(Material.AIR);
                    target.setHealth(target.getHealth() + (5.0 + getStat(p, "healing")));
                    p.sendRawMessage(ChatColor.GREEN + "Healed " + target.getDisplayName() + " by " + (5.0 + getStat(p, "healing")) + ".");
                    target.sendRawMessage(ChatColor.GREEN + "Healed by " + p.getDisplayName() + ". [" + (5.0 + getStat(p, "healing")) + "]");
                } else {
                    p.getItemInHand().setAmount(p.getItemInHand().getAmount() - 1);
                    if (p.getItemInHand().getAmount() <= 0) p.getItemInHand().setType(Material.AIR);
                    target.setHealth(target.getMaxHealth());
                    p.sendRawMessage(ChatColor.GREEN + "Fully healed " + target.getDisplayName() + ".");
                    target.sendRawMessage(ChatColor.GREEN + "Fully healed by " + p.getDisplayName() + ".");
                }
            }
        }
    }

    @EventHandler
    public void healSelf(PlayerInteractEvent ev) {
        if (ev.hasItem() && isMedkit(ev.getItem())) {
            Player p = ev.getPlayer();
            if (!p.isSneaking()) {
                double maxHealth = p.getMaxHealth();
                if (ev.getAction().equals(Action.RIGHT_CLICK_AIR) || ev.getAction().equals(Action.RIGHT_CLICK_BLOCK)) {
                    if (p.getHealth() >= maxHealth) {
                        p.sendRawMessage(ChatColor.GRAY + "You don't need that.");
                    } else if (p.getHealth() + 5.0 + getStat(p, "healing") < maxHealth) {
                        if (p.getItemInHand().getAmount() == 1) {
                            p.setItemInHand(null);
                        } else {
                            p.getItemInHand().setAmount(p.getItemInHand().getAmount() - 1);
                        }
                        p.setHealth(p.getHealth() + (5.0 + getStat(p, "healing")));
                        p.sendRawMessage(ChatColor.GREEN + "Healed yourself by " + (5.0 + getStat(p, "healing")));
                    } else {
                        if (p.getItemInHand().getAmount() == 1) {
                            p.setItemInHand(null);
                        } else {
                            p.getItemInHand().setAmount(p.getItemInHand().getAmount() - 1);
                        }
                        p.setHealth(p.getMaxHealth());
                        p.sendRawMessage(ChatColor.GREEN + "Fully healed yourself.");
                    }
                }
            }
            ev.setCancelled(true);
        }
    }

    // COMMAND EXECUTOR:

    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Only players are handled, and the method always returns true, so Bukkit never shows a
        // usage message.
        if (sender instanceof Player) {
            Player p = (Player) sender;
            if (cmd.getName().equalsIgnoreCase("cstats")) {
                if (args.length == 0) {
                    sendStats(p);
                } else if (args.length > 0) {
                    // reset stats
                    if (args[0].equalsIgnoreCase("reset")) {
                        // Reset replaces the list with the join defaults in memory only; the file
                        // changes at the next save.
                        statsMap.put(pid(p), new ArrayList<Integer>(Arrays.asList(0, 1, 0, 0, 0, 0, 0, 0, 0)));
                        p.sendRawMessage(ChatColor.GOLD + "[!] " + ChatColor.GRAY + "Your stats have been reset.");
                        updatePlayer(p);
                    } else if (args[0].equalsIgnoreCase("medkit") && p.hasPermission("cstats.admin")) {
                        if (args.length == 1) {
                            p.getInventory().addItem(medKit(1));
                        } else if (args.length == 2) {
                            try {
                                // A non-number falls into the catch and gets the usage message;
                                // amounts above 64 are capped by medKit.
                                int amount = Integer.parseInt(args[1]);
                                p.getInventory().addItem(medKit(amount));
                            } catch (Exception ex) {
                                p.sendRawMessage(ChatColor.RED + "Invalid! (/cstats medkit <optional amount>)");
                            }
                        }
                    }
                }
            } else if (cmd.getName().equalsIgnoreCase("levelstats")) {
                // Opens the upgrade menu, whose clicks are then handled by useMenu.
                p.openInventory(upgradeMenu(p));
            } else if (cmd.getName().equalsIgnoreCase("absorb")) {
                absorbExp(p);
            }
        }
        return true;
    }
}
