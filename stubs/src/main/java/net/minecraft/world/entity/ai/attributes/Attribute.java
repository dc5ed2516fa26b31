package net.minecraft.world.entity.ai.attributes;

/**
 * Stand-in of the server internals reached by reflection (not the game's code): an attribute
 * with its default base value.
 */
public record Attribute(String name, double defaultValue) {
}
