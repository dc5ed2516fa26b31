package org.bukkit.entity;

import org.bukkit.Location;

/** Stand-in of the Paper API (not the server): an entity with eyes. */
public interface LivingEntity extends Entity {
    Location getEyeLocation();
}
