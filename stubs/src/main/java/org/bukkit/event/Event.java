package org.bukkit.event;

/**
 * Stand-in of the Paper API (not the server): something that happened. Each concrete event class
 * has a static getHandlerList() returning its one HandlerList, and getHandlers() returns it too.
 */
public abstract class Event {
    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean async) {
        this.async = async;
    }

    /** True when the event is fired off the tick thread. */
    public final boolean isAsynchronous() {
        return async;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public abstract HandlerList getHandlers();
}
