package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.NamespacedKey;

/**
 * Stand-in of the Paper API (not the server): the entity types an NPC can take. PLAYER is not
 * spawnable (players join, they are not spawned) and UNKNOWN is neither spawnable nor a real type.
 */
public enum EntityType {
    PLAYER, UNKNOWN, ARMOR_STAND, ZOMBIE, SKELETON, VILLAGER, COW, PIG, CREEPER, IRON_GOLEM, WOLF;

    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));

    /** The registry name, e.g. minecraft:iron_golem. */
    public NamespacedKey getKey() {
        return key;
    }

    public boolean isSpawnable() {
        return this != PLAYER && this != UNKNOWN;
    }
}
