package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Stand-in of the Paper API (not the server): hands an event to a listener. */
public interface EventExecutor {
    void execute(Listener listener, Event event) throws Exception;
}
