package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in of the Paper API (not the server): runs tasks on the tick thread (delays and periods in
 * ticks) or off it.
 */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    /** Returns the task id, for cancelTask. */
    int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period);

    void cancelTask(int taskId);
}
