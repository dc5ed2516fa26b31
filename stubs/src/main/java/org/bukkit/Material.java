package org.bukkit;

import java.util.Locale;
import java.util.Objects;

/**
 * Stand-in of the Paper API (not the server): the materials the plugin names, the blocks of the
 * stand-in world, and a few items for equipment and tests. Each carries what the plugin asks of
 * it: air, item or not, solid block or not, and the stack size.
 */
public enum Material {
    AIR(Kind.AIR, 64),
    STONE(Kind.SOLID, 64),
    GRASS_BLOCK(Kind.SOLID, 64),
    DIRT(Kind.SOLID, 64),
    OAK_PLANKS(Kind.SOLID, 64),
    GLASS(Kind.SOLID, 64),
    BARRIER(Kind.SOLID, 64),
    COMMAND_BLOCK(Kind.SOLID, 64),
    DISPENSER(Kind.SOLID, 64),
    HOPPER(Kind.SOLID, 64),
    IRON_BARS(Kind.SOLID, 64),
    IRON_DOOR(Kind.SOLID, 64),
    LIGHT_GRAY_STAINED_GLASS_PANE(Kind.SOLID, 64),
    LIME_CONCRETE(Kind.SOLID, 64),
    RED_CONCRETE(Kind.SOLID, 64),
    NOTE_BLOCK(Kind.SOLID, 64),
    PLAYER_HEAD(Kind.SOLID, 64),
    ZOMBIE_HEAD(Kind.SOLID, 64),
    OAK_SIGN(Kind.BLOCK, 16),
    REDSTONE_TORCH(Kind.BLOCK, 64),
    WATER(Kind.FLUID, 64),
    LAVA(Kind.FLUID, 64),
    ARMOR_STAND(Kind.ITEM, 16),
    ARROW(Kind.ITEM, 64),
    CLOCK(Kind.ITEM, 64),
    COMPASS(Kind.ITEM, 64),
    EGG(Kind.ITEM, 16),
    ENDER_EYE(Kind.ITEM, 64),
    ENDER_PEARL(Kind.ITEM, 16),
    GLOW_INK_SAC(Kind.ITEM, 64),
    GRAY_DYE(Kind.ITEM, 64),
    LIME_DYE(Kind.ITEM, 64),
    LAVA_BUCKET(Kind.ITEM, 1),
    MINECART(Kind.ITEM, 1),
    NAME_TAG(Kind.ITEM, 64),
    PAPER(Kind.ITEM, 64),
    RABBIT_FOOT(Kind.ITEM, 64),
    SPYGLASS(Kind.ITEM, 1),
    WRITABLE_BOOK(Kind.ITEM, 1),
    DIAMOND_SWORD(Kind.ITEM, 1),
    IRON_HELMET(Kind.ITEM, 1),
    IRON_CHESTPLATE(Kind.ITEM, 1),
    IRON_LEGGINGS(Kind.ITEM, 1),
    IRON_BOOTS(Kind.ITEM, 1),
    SHIELD(Kind.ITEM, 1),
    // The type browser shows the spawn egg named after each entity type.
    ZOMBIE_SPAWN_EGG(Kind.ITEM, 64),
    SKELETON_SPAWN_EGG(Kind.ITEM, 64),
    VILLAGER_SPAWN_EGG(Kind.ITEM, 64),
    COW_SPAWN_EGG(Kind.ITEM, 64),
    PIG_SPAWN_EGG(Kind.ITEM, 64),
    CREEPER_SPAWN_EGG(Kind.ITEM, 64),
    IRON_GOLEM_SPAWN_EGG(Kind.ITEM, 64),
    WOLF_SPAWN_EGG(Kind.ITEM, 64);

    /** What a material is: air, a block that stops movement, another block, a fluid or an item only. */
    private enum Kind { AIR, SOLID, BLOCK, FLUID, ITEM }

    private final Kind kind;
    private final int maxStackSize;

    Material(Kind kind, int maxStackSize) {
        this.kind = kind;
        this.maxStackSize = maxStackSize;
    }

    public boolean isAir() {
        return kind == Kind.AIR;
    }

    /** Whether it can be held as an item; fluids cannot. */
    public boolean isItem() {
        return kind != Kind.FLUID;
    }

    public boolean isBlock() {
        return kind != Kind.ITEM;
    }

    /** Whether it is a block that stops movement. */
    public boolean isSolid() {
        return kind == Kind.SOLID;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /**
     * Finds a material by name, case-insensitively, with or without a "minecraft:" prefix and with
     * spaces or dashes for underscores; null when there is none.
     */
    public static Material matchMaterial(String name) {
        String normalized = Objects.requireNonNull(name, "name").trim().toUpperCase(Locale.ROOT);
        if (normalized.startsWith("MINECRAFT:")) {
            normalized = normalized.substring("MINECRAFT:".length());
        }
        normalized = normalized.replaceAll("[\\s-]+", "_");
        for (Material material : values()) {
            if (material.name().equals(normalized)) {
                return material;
            }
        }
        return null;
    }
}
