package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.Out;
import standin.PluginLoader;

/**
 * Stand-in of the Paper API (not the server): the base class of a plug-in. Only the stand-in
 * server's loader creates one: it hands over name, data folder and class loader before the
 * no-argument constructor runs.
 */
public abstract class JavaPlugin implements Plugin {
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final ClassLoader classLoader;
    private final Logger logger;
    private volatile boolean enabled;
    private FileConfiguration config;

    public JavaPlugin() {
        PluginLoader.Setup setup = PluginLoader.takeSetup();
        if (setup == null) {
            throw new IllegalStateException("A JavaPlugin is created by the server's plugin loader only");
        }
        this.description = setup.description();
        this.dataFolder = setup.dataFolder();
        this.classLoader = setup.classLoader();
        this.logger = createLogger(description.getName());
    }

    /** Lines print as "[name] LEVEL message". */
    private static Logger createLogger(String name) {
        Logger created = Logger.getAnonymousLogger();
        created.setUseParentHandlers(false);
        SimpleFormatter formatter = new SimpleFormatter();
        created.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                Throwable thrown = record.getThrown();
                Out.line("[" + name + "] " + record.getLevel() + " " + formatter.formatMessage(record)
                        + (thrown == null ? "" : ": " + thrown));
                if (thrown != null) {
                    thrown.printStackTrace();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return created;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final Server getServer() {
        return Bukkit.getServer();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Set by the stand-in server around onEnable and onDisable. */
    public final void setEnabled(boolean value) {
        enabled = value;
    }

    /** This plug-in's command of that name or alias from plugin.yml, else null. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = getServer().getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml from the data folder, with the bundled config.yml as its defaults. */
    public void reloadConfig() {
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream in = getResource("config.yml")) {
            if (in != null) {
                YamlConfiguration defaults = new YamlConfiguration();
                defaults.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                loaded.setDefaults(defaults);
            }
        } catch (Exception failure) {
            logger.log(Level.SEVERE, "Could not read the bundled config.yml", failure);
        }
        config = loaded;
    }

    /** Copies the bundled config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    /**
     * Copies a bundled resource into the data folder at the same path. A missing resource throws
     * IllegalArgumentException; an existing file is kept (with a warning) unless replace is set.
     */
    public void saveResource(String path, boolean replace) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        String resourcePath = path.replace('\\', '/');
        File target = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            }
            if (target.exists() && !replace) {
                logger.warning("Could not save " + target.getName() + " to " + target + " because "
                        + target.getName() + " already exists.");
                return;
            }
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException failure) {
            logger.log(Level.SEVERE, "Could not save " + target.getName() + " to " + target, failure);
        }
    }

    /** A bundled resource of the plug-in, or null. */
    public InputStream getResource(String name) {
        URL url = classLoader.getResource(name);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException failure) {
            return null;
        }
    }
}
