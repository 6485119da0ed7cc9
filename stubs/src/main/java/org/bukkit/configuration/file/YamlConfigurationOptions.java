// Stand-in for the server's API (see README); not the real API.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private final YamlConfiguration config;

    YamlConfigurationOptions(YamlConfiguration config) {
        this.config = config;
    }

    /** The comment written above the settings on save. */
    public YamlConfigurationOptions header(String header) {
        config.header = header.replaceAll("(?m)^", "# ") + "\n";
        return this;
    }

    /** Copies in every default that is not set yet. */
    public YamlConfigurationOptions copyDefaults(boolean copyDefaults) {
        if (copyDefaults) {
            config.defaults.forEach((path, value) -> {
                if (!config.isSet(path)) {
                    config.set(path, value);
                }
            });
        }
        return this;
    }
}
