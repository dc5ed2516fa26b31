package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

/** Stand-in of the Paper API (not the server): one block of a world, for the NPC movement's ground checks. */
public interface Block {
    Material getType();

    boolean isSolid();

    boolean isLiquid();

    boolean isPassable();

    World getWorld();

    int getX();

    int getY();

    int getZ();
}
