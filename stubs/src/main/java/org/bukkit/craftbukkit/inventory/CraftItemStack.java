package org.bukkit.craftbukkit.inventory;

import org.bukkit.inventory.ItemStack;

/**
 * Stand-in of the server internals reached by reflection (not the game's code): turns an API item
 * into the server-side copy that the equipment packet carries.
 */
public final class CraftItemStack {
    private CraftItemStack() {
    }

    public static net.minecraft.world.item.ItemStack asNMSCopy(ItemStack item) {
        return new net.minecraft.world.item.ItemStack(item.getType().name(), item.getAmount());
    }
}
