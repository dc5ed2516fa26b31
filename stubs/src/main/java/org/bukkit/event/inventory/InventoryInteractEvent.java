package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

/** Stand-in of the Paper API (not the server): a player acting in an open inventory. */
public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    private final HumanEntity who;
    private boolean cancelled;

    protected InventoryInteractEvent(InventoryView view, HumanEntity who) {
        super(view);
        this.who = who;
    }

    public HumanEntity getWhoClicked() {
        return who;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
