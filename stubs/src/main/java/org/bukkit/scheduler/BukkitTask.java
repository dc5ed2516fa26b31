package org.bukkit.scheduler;

/** Stand-in of the Paper API (not the server): a scheduled task that can be cancelled. */
public interface BukkitTask {
    int getTaskId();

    boolean isCancelled();

    void cancel();
}
