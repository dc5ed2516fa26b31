package org.bukkit.inventory;

/**
 * Stand-in of the Paper API (not the server): a fixed number of item slots with an owner. An empty
 * slot holds null.
 */
public interface Inventory {
    int getSize();

    ItemStack getItem(int slot);

    /** Null or air empties the slot. */
    void setItem(int slot, ItemStack item);

    /** A copy of the slots, null where empty. */
    ItemStack[] getContents();

    void clear();

    InventoryHolder getHolder();
}
