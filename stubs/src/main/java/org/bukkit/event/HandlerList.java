package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

import standin.Out;

/**
 * Stand-in of the Paper API (not the server): the handlers of one event class, kept in priority
 * order (registration order within a priority).
 */
public final class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final List<Registration> handlers = new ArrayList<>();
    private volatile Registration[] baked = new Registration[0];

    public HandlerList() {
        ALL.add(this);
    }

    /** One handler: who registered it, at which priority, and how it is run. */
    public record Registration(Listener listener, EventPriority priority, EventExecutor executor,
                               Plugin plugin, boolean ignoreCancelled) {
    }

    public synchronized void register(Registration registration) {
        handlers.add(registration);
        handlers.sort(Comparator.comparing(Registration::priority));
        baked = handlers.toArray(new Registration[0]);
    }

    public synchronized void unregister(Listener listener) {
        if (handlers.removeIf(registration -> registration.listener() == listener)) {
            baked = handlers.toArray(new Registration[0]);
        }
    }

    public synchronized void unregister(Plugin plugin) {
        if (handlers.removeIf(registration -> registration.plugin() == plugin)) {
            baked = handlers.toArray(new Registration[0]);
        }
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : ALL) {
            list.unregister(listener);
        }
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL) {
            list.unregister(plugin);
        }
    }

    /** Drops every handler of every event, for a server that stops. */
    public static void unregisterAll() {
        for (HandlerList list : ALL) {
            synchronized (list) {
                list.handlers.clear();
                list.baked = new Registration[0];
            }
        }
    }

    /** Runs the handlers in order; one that throws is reported and the rest still run. */
    public void call(Event event) {
        for (Registration registration : baked) {
            if (registration.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            if (!registration.plugin().isEnabled()) {
                continue;
            }
            try {
                registration.executor().execute(registration.listener(), event);
            } catch (Throwable failure) {
                Out.line("[server] Could not pass event " + event.getEventName() + " to "
                        + registration.plugin().getName() + ": " + failure);
                failure.printStackTrace();
            }
        }
    }
}
