package org.bukkit.inventory;

/**
 * Stand-in of the Paper API (not the server): what an entity wears and holds, one setter a slot,
 * as the plugin's equipment slots map onto them.
 */
public interface EntityEquipment {
    void setHelmet(ItemStack item);

    void setChestplate(ItemStack item);

    void setLeggings(ItemStack item);

    void setBoots(ItemStack item);

    void setItemInMainHand(ItemStack item);

    void setItemInOffHand(ItemStack item);
}
