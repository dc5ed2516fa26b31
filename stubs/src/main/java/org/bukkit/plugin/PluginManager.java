package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Stand-in of the Paper API (not the server): the loaded plug-ins and the event bus. */
public interface PluginManager {
    Plugin getPlugin(String name);

    boolean isPluginEnabled(String name);

    /** Registers the listener's @EventHandler methods. */
    void registerEvents(Listener listener, Plugin plugin);

    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                       EventExecutor executor, Plugin plugin, boolean ignoreCancelled);

    /** Runs the event's handlers on the calling thread. */
    void callEvent(Event event);
}
