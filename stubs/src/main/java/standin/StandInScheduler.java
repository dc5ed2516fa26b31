/*
 * A scheduler with no clock of its own: sync tasks wait in one map until a caller's tick()
 * advances the count and runs each due one, in order of due tick and then id, on that thread,
 * while async tasks start at once on a daemon pool and are counted under asyncLock so that
 * awaitAsync can wait for them.
 */
package standin;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Stand-in server (not Minecraft): sync tasks wait for the tick they are due and run on the tick
 * thread in due order (then in order of scheduling); async tasks run at once on a pool off it.
 */
public final class StandInScheduler implements BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private final Object asyncLock = new Object();
    private int asyncRunning;
    private volatile long currentTick;

    /** A task with its next due tick; period 0 means it runs once. */
    private final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin plugin;
        private final Runnable body;
        private final long period;
        private final boolean sync;
        private volatile long due;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Runnable body, long due, long period, boolean sync) {
            this.plugin = plugin;
            this.body = body;
            this.due = due;
            this.period = period;
            this.sync = sync;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(id);
        }

        private void runGuarded() {
            try {
                body.run();
            } catch (Throwable failure) {
                Out.line("[server] Task #" + id + " for " + plugin.getName() + " generated an exception: " + failure);
                failure.printStackTrace();
            }
        }
    }

    public long currentTick() {
        return currentTick;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    @Override
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period)).getTaskId();
    }

    /** Due on the next tick at the earliest, as on a server. */
    private Task schedule(Plugin plugin, Runnable body, long delay, long period) {
        check(plugin, body);
        Task task = new Task(plugin, body, currentTick + Math.max(1, delay), period, true);
        tasks.put(task.id, task);
        return task;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable body) {
        check(plugin, body);
        Task task = new Task(plugin, body, currentTick, 0, false);
        tasks.put(task.id, task);
        synchronized (asyncLock) {
            asyncRunning++;
        }
        async.execute(() -> {
            try {
                if (!task.cancelled) {
                    task.runGuarded();
                }
            } finally {
                tasks.remove(task.id);
                synchronized (asyncLock) {
                    asyncRunning--;
                    asyncLock.notifyAll();
                }
            }
        });
        return task;
    }

    private static void check(Plugin plugin, Runnable body) {
        if (plugin == null || body == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
    }

    @Override
    public void cancelTask(int taskId) {
        Task task = tasks.remove(taskId);
        if (task != null) {
            task.cancelled = true;
        }
    }

    public void cancelTasks(Plugin plugin) {
        for (Task task : List.copyOf(tasks.values())) {
            if (task.plugin == plugin) {
                task.cancel();
            }
        }
    }

    /** One server tick: runs the sync tasks that are due, on the calling (tick) thread. */
    public void tick() {
        // A Bukkit server ticks by itself about twenty times a second, but here time moves only
        // when tick() is called: a task scheduled with delay 3 at tick 10 is due at 13 and runs on
        // the third call after.
        long now = ++currentTick;
        List<Task> due = tasks.values().stream()
                .filter(task -> task.sync && task.due <= now)
                .sorted(Comparator.comparingLong((Task task) -> task.due).thenComparingInt(task -> task.id))
                .toList();
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            task.runGuarded();
            if (task.period > 0 && !task.cancelled) {
                task.due = now + task.period;
            } else {
                tasks.remove(task.id);
            }
        }
    }

    /** Waits until no async task is running, or the time is up; true when none is. */
    public boolean awaitAsync(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (asyncLock) {
            while (asyncRunning > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                asyncLock.wait(left);
            }
            return true;
        }
    }

    public void shutdown() {
        tasks.values().forEach(task -> task.cancelled = true);
        tasks.clear();
        async.shutdownNow();
    }
}
