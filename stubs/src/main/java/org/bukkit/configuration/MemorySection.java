// Stand-in for Bukkit's MemorySection: nested YAML values, reached by dotted paths.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map;

    protected MemorySection(Map<String, Object> map) {
        this.map = map;
    }

    private Object value(String path) {
        Object value = map;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> section)) return null;
            value = section.get(key);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    protected void set(String path, Object value) {
        Map<String, Object> section = map;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            section = (Map<String, Object>) section.computeIfAbsent(keys[i], key -> new LinkedHashMap<>());
        }
        section.put(keys[keys.length - 1], value);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (String key : map.keySet()) {
            keys.add(key);
            ConfigurationSection child = deep ? getConfigurationSection(key) : null;
            if (child != null) child.getKeys(true).forEach(sub -> keys.add(key + "." + sub));
        }
        return keys;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return value(path) instanceof Map<?, ?> section ? new MemorySection((Map<String, Object>) section) : null;
    }

    @Override
    public boolean isSet(String path) {
        return value(path) != null;
    }

    @Override
    public String getString(String path) {
        // Bukkit falls back here to a value added by addDefault; this stub ignores defaults and
        // gives null.
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = value(path);
        return value == null ? def : String.valueOf(value);
    }

    @Override
    public int getInt(String path, int def) {
        return value(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return value(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return value(path) instanceof Boolean flag ? flag : def;
    }
}
