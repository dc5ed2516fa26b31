package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/** Stand-in of the Paper API (not the server): something with a place in a world. */
public interface Entity {
    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    UUID getUniqueId();
}
