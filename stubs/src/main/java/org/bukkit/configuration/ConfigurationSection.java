package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in of the Paper API (not the server): a tree of values read and written by dotted paths
 * such as "visibility.mode". A getter without a default falls back to the root's defaults; a
 * getter given a default returns that default when the value is missing or of another type.
 */
public interface ConfigurationSection {
    /** The keys in the order they were set or loaded; deep also gives the dotted paths below. */
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    Object get(String path);

    Object get(String path, Object def);

    /** Sets a value, creating the sections on the way; null removes it. */
    void set(String path, Object value);

    /** A new empty section at the path, replacing what was there. */
    ConfigurationSection createSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    /** Any scalar as text; null when missing. */
    String getString(String path);

    String getString(String path, String def);

    boolean isString(String path);

    /** Numbers, and text that reads as a number, are converted; anything else gives 0. */
    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    boolean isList(String path);

    List<?> getList(String path);

    /** The scalars of the list at the path as text; empty when there is no list. */
    List<String> getStringList(String path);

    /** The entries of the list at the path that read as numbers; empty when there is no list. */
    List<Integer> getIntegerList(String path);

    /** The maps in the list at the path; empty when there is no list. */
    List<Map<?, ?>> getMapList(String path);

    ItemStack getItemStack(String path);

    Location getLocation(String path);
}
