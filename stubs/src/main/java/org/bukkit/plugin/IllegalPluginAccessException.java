package org.bukkit.plugin;

/** Stand-in of the Paper API (not the server): thrown when a disabled plug-in schedules or registers. */
public class IllegalPluginAccessException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
