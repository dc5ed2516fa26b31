package org.bukkit.event;

/** Stand-in of the Paper API (not the server): an event whose outcome a handler can stop. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
