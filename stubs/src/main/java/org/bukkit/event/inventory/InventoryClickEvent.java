package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Stand-in of the Paper API (not the server): a click on a raw slot of a view; raw slots below the
 * top inventory's size are in the top inventory, the rest in the player's own, negative ones
 * outside the window.
 */
public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final int rawSlot;
    private final boolean right;
    private final boolean shift;

    public InventoryClickEvent(InventoryView view, HumanEntity who, int rawSlot, boolean right, boolean shift) {
        super(view, who);
        this.rawSlot = rawSlot;
        this.right = right;
        this.shift = shift;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public Inventory getClickedInventory() {
        if (rawSlot < 0) {
            return null;
        }
        Inventory top = getView().getTopInventory();
        return rawSlot < top.getSize() ? top : getWhoClicked().getInventory();
    }

    public boolean isLeftClick() {
        return !right;
    }

    public boolean isRightClick() {
        return right;
    }

    public boolean isShiftClick() {
        return shift;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
}
