package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** Stand-in of the Paper API (not the server): an entity with an inventory that can open others. */
public interface HumanEntity extends LivingEntity {
    PlayerInventory getInventory();

    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    InventoryView getOpenInventory();
}
