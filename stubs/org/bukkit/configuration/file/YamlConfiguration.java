// Stand-in for the Bukkit API, written here for the console server in stubs/standin.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** A YAML file read by SnakeYAML as UTF-8; a dotted path walks its nested maps. Also serves as a section of one. */
public class YamlConfiguration {
    private final Map<?, ?> values;

    private YamlConfiguration(Map<?, ?> values) {
        this.values = values;
    }

    /** An empty configuration where the file cannot be read or parsed, as Bukkit does. */
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            return new YamlConfiguration(new Yaml().load(reader) instanceof Map<?, ?> map ? map : Map.of());
        } catch (IOException | YAMLException e) {
            Bukkit.getConsoleSender().sendMessage("[SEVERE] Cannot load " + file + ": " + e.getMessage());
            return new YamlConfiguration(Map.of());
        }
    }

    private Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            // Keys stay as SnakeYAML parsed them, so a numeric key is not found by path; Bukkit
            // stores every key as a string.
            value = value instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return value;
    }

    public YamlConfiguration getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new YamlConfiguration(map) : null;
    }

    /** The keys at this level; the plugin asks for no deeper ones. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.keySet().forEach(key -> keys.add(String.valueOf(key)));
        return keys;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }
}
