package net.minecraft.world.entity;

/**
 * Stand-in of the server internals reached by reflection (not the game's code): the poses the
 * plug-in looks up by name for its NPC poses.
 */
public enum Pose {
    STANDING,
    CROUCHING,
    SWIMMING,
    SLEEPING,
    SITTING
}
