package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/**
 * Stand-in of the Paper API (not the server): a configuration root that is read from and written
 * to UTF-8 text; the subclass chooses the text format.
 */
public abstract class FileConfiguration extends MemorySection implements Configuration {
    private Configuration defaults;

    protected FileConfiguration() {
    }

    @Override
    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    /** The whole tree as text, without the defaults. */
    public abstract String saveToString();

    /** Replaces the whole tree with what the text holds. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    /** Writes the tree to the file, creating its folders first. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    /** Reads the whole reader, then closes it. */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter text = new StringWriter();
        try (Reader in = reader) {
            in.transferTo(text);
        }
        loadFromString(text.toString());
    }
}
