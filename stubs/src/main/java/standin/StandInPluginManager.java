/*
 * Keeps plug-ins in a list, sets the enabled flag before calling onEnable or onDisable, and files
 * reflected @EventHandler methods in each event class's static HandlerList.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in server (not Minecraft): the loaded plug-ins, enabling and disabling them, and the event
 * bus over each event class's HandlerList.
 */
public final class StandInPluginManager implements PluginManager {
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final StandInScheduler scheduler;

    public StandInPluginManager(StandInScheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void add(Plugin plugin) {
        plugins.add(plugin);
    }

    public List<Plugin> getPlugins() {
        return List.copyOf(plugins);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /** Marks the plug-in enabled and runs onEnable; one that throws is disabled again. */
    public void enable(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        Out.line("[server] Enabling " + plugin.getDescription().getFullName());
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable failure) {
            Out.line("[server] Error occurred while enabling " + plugin.getName() + ": " + failure);
            failure.printStackTrace();
            disable(plugin);
        }
    }

    /** Marks the plug-in disabled, runs onDisable, then drops its tasks and handlers. */
    public void disable(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        Out.line("[server] Disabling " + plugin.getDescription().getFullName());
        plugin.setEnabled(false);
        try {
            plugin.onDisable();
        } catch (Throwable failure) {
            Out.line("[server] Error occurred while disabling " + plugin.getName() + ": " + failure);
            failure.printStackTrace();
        }
        scheduler.cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        checkEnabled(plugin);
        // Only public methods are scanned, whereas Bukkit also registers non-public handlers
        // declared in the listener's own class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                Out.line("[server] " + plugin.getName() + " has an invalid @EventHandler: " + method);
                continue;
            }
            Class<? extends Event> type = parameters[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                if (!type.isInstance(event)) {
                    return;
                }
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException failure) {
                    // The handler's exception is rethrown as is, whereas Bukkit wraps it in an
                    // EventException.
                    if (failure.getCause() instanceof Exception cause) {
                        throw cause;
                    }
                    throw (Error) failure.getCause();
                }
            };
            handlers(type).register(new HandlerList.Registration(listener, handler.priority(), executor, plugin,
                    handler.ignoreCancelled()));
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        checkEnabled(plugin);
        handlers(event).register(new HandlerList.Registration(listener, priority, executor, plugin, ignoreCancelled));
    }

    @Override
    public void callEvent(Event event) {
        // No thread check here, whereas Bukkit throws IllegalStateException when an asynchronous
        // event is fired on the main thread or a synchronous one off it.
        event.getHandlers().call(event);
    }

    private static void checkEnabled(Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register listeners while not enabled");
        }
    }

    /** The HandlerList from the static getHandlerList() of the class or the nearest superclass that has one. */
    private static HandlerList handlers(Class<?> type) {
        for (Class<?> current = type; current != null && Event.class.isAssignableFrom(current); current = current.getSuperclass()) {
            try {
                Method method = current.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException ignored) {
                // try the superclass
            } catch (ReflectiveOperationException failure) {
                throw new IllegalPluginAccessException("Cannot read the handler list of " + type.getName() + ": " + failure);
            }
        }
        throw new IllegalPluginAccessException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }
}
