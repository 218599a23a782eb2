/*
 * Keeps a YAML file's contents in memory: the constructor loads it, the getters and set work only
 * on that copy, and nothing reaches disk until saveConfig. Calling reloadConfig reads the file
 * again and drops any unsaved changes.
 */
package org.cydevik.charstats;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;

public class Config {
    File file;
    YamlConfiguration yaml;

    public Config(File file) {
        this.file = file;
        reloadConfig();
    }

    public Set<String> getKeys() {
        // False means only top-level keys come back, not nested paths.
        return yaml.getKeys(false);
    }

    public void set(String path, Object value) {
        yaml.set(path, value);
    }

    public int getInt(String path) {
        return yaml.getInt(path);
    }

    public String getString(String path) {
        return yaml.getString(path);
    }

    public List<?> getList(String path) {
        return yaml.getList(path);
    }

    // Also makes the missing folders (players/):
    public void saveConfig() {
        try {
            yaml.save(file);
        } catch (IOException ex) {
            // A failed save is only printed, so the caller never learns of it.
            System.out.println("[CStats] Could not save " + file.getName() + ": " + ex.getMessage());
        }
    }

    // A file that isn't there reads as empty:
    public void reloadConfig() {
        yaml = YamlConfiguration.loadConfiguration(file);
    }
}
