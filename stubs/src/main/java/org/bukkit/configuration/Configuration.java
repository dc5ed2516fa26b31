package org.bukkit.configuration;

/**
 * Stand-in of the Paper API (not the server): the root of a configuration tree, which may have a
 * second tree of defaults (a plugin's bundled config.yml) that getters fall back to.
 */
public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);

    Configuration getDefaults();
}
