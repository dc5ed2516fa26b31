package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

/** Stand-in of the Paper API (not the server): a player's open inventory view is closing. */
public class InventoryCloseEvent extends InventoryEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final HumanEntity player;

    public InventoryCloseEvent(InventoryView view, HumanEntity player) {
        super(view);
        this.player = player;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
}
