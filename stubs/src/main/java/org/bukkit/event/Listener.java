package org.bukkit.event;

/** Stand-in of the Paper API (not the server): marks a class whose @EventHandler methods take events. */
public interface Listener {
}
