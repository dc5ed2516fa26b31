/*
 * Names the six equipment slots an NPC can hold an item in. It maps user text to a slot and writes
 * an item into the matching slot of a Bukkit EntityEquipment. asUserInputName produces lower-case
 * text that fromInput maps back to the same slot.
 */
package me.norrerio.foNPC.model;

import java.util.Locale;

import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

public enum NpcEquipmentSlot {
    HAND,
    OFF_HAND,
    HELMET,
    CHESTPLATE,
    LEGGINGS,
    BOOTS;

    /**
     * Null or blank input gives null, and so does unknown input. Input is upper-cased and hyphens
     * become underscores, so "main-hand" becomes "MAIN_HAND" and gives HAND. Spaces are not
     * trimmed.
     */
    public static NpcEquipmentSlot fromInput(String input) {
        if (input == null || input.isBlank()) {
            return null;
        }

        String normalized = input.toUpperCase(Locale.ROOT).replace('-', '_');
        return switch (normalized) {
            case "HAND", "MAINHAND", "MAIN_HAND" -> HAND;
            case "OFFHAND", "OFF_HAND" -> OFF_HAND;
            case "HELMET", "HEAD" -> HELMET;
            case "CHEST", "CHESTPLATE" -> CHESTPLATE;
            case "LEGS", "LEGGINGS" -> LEGGINGS;
            case "BOOTS", "FEET" -> BOOTS;
            default -> null;
        };
    }

    /**
     * Does nothing when equipment is null. Otherwise the item is passed as given to the setter for
     * this slot.
     */
    public void apply(EntityEquipment equipment, ItemStack itemStack) {
        if (equipment == null) {
            return;
        }

        switch (this) {
            case HAND -> equipment.setItemInMainHand(itemStack);
            case OFF_HAND -> equipment.setItemInOffHand(itemStack);
            case HELMET -> equipment.setHelmet(itemStack);
            case CHESTPLATE -> equipment.setChestplate(itemStack);
            case LEGGINGS -> equipment.setLeggings(itemStack);
            case BOOTS -> equipment.setBoots(itemStack);
        }
    }

    /**
     * Example: OFF_HAND gives "off_hand", which fromInput upper-cases back to OFF_HAND.
     */
    public String asUserInputName() {
        return this.name().toLowerCase(Locale.ROOT);
    }
}
