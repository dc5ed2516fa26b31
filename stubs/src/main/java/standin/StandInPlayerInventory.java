package standin;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Stand-in server (not Minecraft): a player's inventory of 36 storage slots, four armour slots
 * and the off hand; the main hand is the first hotbar slot.
 */
public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private static final int MAIN_HAND_SLOT = 0;
    private static final int OFF_HAND_SLOT = 40;

    public StandInPlayerInventory() {
        super(null, 41, "Inventory");
    }

    @Override
    public ItemStack getItemInMainHand() {
        return orAir(getItem(MAIN_HAND_SLOT));
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(MAIN_HAND_SLOT, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return orAir(getItem(OFF_HAND_SLOT));
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND_SLOT, item);
    }

    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR) : item;
    }
}
