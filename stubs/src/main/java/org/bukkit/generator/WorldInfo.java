package org.bukkit.generator;

/** Stand-in of the Paper API (not the server): a world's name and height range. */
public interface WorldInfo {
    String getName();

    int getMinHeight();

    int getMaxHeight();
}
