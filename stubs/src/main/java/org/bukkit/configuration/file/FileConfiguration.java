/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    private final FileConfigurationOptions options = new FileConfigurationOptions();

    public FileConfigurationOptions options() { return options; }

    /**
     * Takes only a FileConfiguration and accepts null, while Bukkit takes any Configuration and
     * rejects null.
     */
    public void setDefaults(FileConfiguration d) { defaults = d; }

    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws Exception;

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws Exception {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }
}
