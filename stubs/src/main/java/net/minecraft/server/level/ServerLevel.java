package net.minecraft.server.level;

/**
 * Stand-in of the server internals reached by reflection (not the game's code): the level that
 * World.getHandle() hands out, which new entities and NPC players are built in.
 */
public record ServerLevel(String name) {
}
