// Stand-in for Bukkit's YamlConfigurationOptions: the header of a saved file and the copying of defaults.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private final YamlConfiguration configuration;
    private String header;

    YamlConfigurationOptions(YamlConfiguration configuration) {
        this.configuration = configuration;
    }

    public String header() {
        return header;
    }

    public YamlConfigurationOptions header(String value) {
        header = value;
        return this;
    }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        if (value) configuration.copyDefaults();
        return this;
    }
}
