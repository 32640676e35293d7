// Stand-in for Bukkit's YamlConfiguration: loads and saves a YAML file through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends MemorySection {
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions(this);

    public YamlConfiguration() {
        super(new LinkedHashMap<>());
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(file);
        } catch (IOException missingOrBroken) {
            // Bukkit logs a failed load at SEVERE; this stub drops the error silently.
            configuration.map.clear();
        }
        return configuration;
    }

    public void load(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            Object root = new Yaml().load(reader);
            if (root != null && !(root instanceof Map)) throw new IOException(file.getName() + " is not a YAML map");
            map.clear();
            if (root != null) map.putAll(withStringKeys((Map<?, ?>) root));
        } catch (YAMLException broken) {
            // Bukkit throws InvalidConfigurationException for broken YAML or a root that is not a
            // map; this stub throws IOException for both.
            throw new IOException(broken.getMessage(), broken);
        }
    }

    private static Map<String, Object> withStringKeys(Map<?, ?> source) {
        Map<String, Object> result = new LinkedHashMap<>();
        source.forEach((key, value) -> result.put(String.valueOf(key),
                value instanceof Map<?, ?> section ? withStringKeys(section) : value));
        return result;
    }

    public void save(File file) throws IOException {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String header = options.header() == null ? "" : "# " + options.header().replace("\n", "\n# ") + "\n\n";
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        Files.writeString(file.toPath(), header + new Yaml(dumper).dump(map));
    }

    public void addDefault(String path, Object value) {
        defaults.put(path, value);
    }

    void copyDefaults() {
        defaults.forEach((path, value) -> {
            if (!isSet(path)) set(path, value);
        });
    }

    public YamlConfigurationOptions options() {
        return options;
    }
}
