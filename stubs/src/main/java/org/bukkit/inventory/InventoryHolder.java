package org.bukkit.inventory;

/**
 * Stand-in of the Paper API (not the server): whatever owns an inventory. The plugin's menus
 * are holders, which is how it tells its own inventories apart.
 */
public interface InventoryHolder {
    Inventory getInventory();
}
