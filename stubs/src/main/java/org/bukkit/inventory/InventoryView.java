package org.bukkit.inventory;

/**
 * Stand-in of the Paper API (not the server): what a player has open, which the plugin reads to
 * find the menu behind a click.
 */
public interface InventoryView {
    Inventory getTopInventory();

    String getTitle();
}
