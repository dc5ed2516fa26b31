/*
 * Keeps items in an array fixed at construction; air is stored as null, so empty slots read back
 * null.
 */
package standin;

import java.util.Arrays;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in server (not Minecraft): an inventory of plain slots with a holder and a title, as
 * Bukkit.createInventory makes it and as the console server prints it.
 */
public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final String title;

    public StandInInventory(InventoryHolder holder, int size, String title) {
        if (size < 0) {
            throw new IllegalArgumentException("Inventory size must not be negative: " + size);
        }
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType().isAir() ? null : item;
    }

    @Override
    public ItemStack[] getContents() {
        return Arrays.copyOf(slots, slots.length);
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
