package org.bukkit.inventory;

/**
 * Stand-in of the Paper API (not the server): a player's own inventory with the two hands.
 */
public interface PlayerInventory extends Inventory {
    /** The held item; an air stack when the hand is empty. */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    /** The off-hand item; an air stack when that hand is empty. */
    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);
}
