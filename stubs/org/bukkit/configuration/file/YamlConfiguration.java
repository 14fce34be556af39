// Stand-in for the Paper server's API, written for this project: a configuration read from and
// written to YAML through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    /** Reads the file; a missing or unreadable file gives an empty configuration, with a warning for the latter. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                // A root that is not a map is skipped without a word; Bukkit logs it as an invalid
                // configuration.
                if (new Yaml().load(reader) instanceof Map<?, ?> root) {
                    config.load(root);
                }
            } catch (IOException | YAMLException ex) {
                Logger.getLogger("Server").warning("Cannot load " + file + ": " + ex.getMessage());
            }
        }
        return config;
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(toMap());
    }
}
