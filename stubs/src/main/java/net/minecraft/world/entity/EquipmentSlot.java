package net.minecraft.world.entity;

/**
 * Stand-in of the server internals reached by reflection (not the game's code): the equipment
 * slots the plug-in looks up by name for the equipment packet.
 */
public enum EquipmentSlot {
    MAINHAND,
    OFFHAND,
    HEAD,
    CHEST,
    LEGS,
    FEET
}
