/*
 * Keeps the server's state in lists and maps and does its work on the calling thread: join and
 * quit add and remove players and fire their events through the plug-in manager, and command lines
 * are looked up in the map that registerCommands fills.
 */
package standin;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Stand-in server (not Minecraft): worlds, online players with their op state and permissions,
 * the commands from plugin.yml, the scheduler, the plug-ins and the scoreboard.
 */
public final class StandInServer implements Server {
    private final File folder;
    private final List<StandInWorld> worlds = new CopyOnWriteArrayList<>();
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Map<String, Boolean>> permissions = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPluginManager pluginManager = new StandInPluginManager(scheduler);
    private final StandInScoreboard scoreboard = new StandInScoreboard();
    private final ConsoleCommandSender console = new Console();
    private Object handle;

    public StandInServer(File folder) {
        this.folder = folder;
    }

    /** The run folder; plug-in data folders are plugins/<name>/ under it. */
    public File getFolder() {
        return folder;
    }

    /** The world of that name, created (flat, empty) when there is none. */
    public StandInWorld world(String name) {
        synchronized (worlds) {
            StandInWorld world = (StandInWorld) getWorld(name);
            if (world == null) {
                world = new StandInWorld(this, name);
                worlds.add(world);
            }
            return world;
        }
    }

    @Override
    public World getWorld(String name) {
        // Names must match exactly here, unlike a Bukkit server, which finds a world by its name
        // in any case.
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        // This is a copy taken now, unlike a Bukkit server's unmodifiable view, which follows
        // later joins and quits.
        return List.copyOf(players);
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public StandInPlayer getPlayerExact(String name) {
        return players.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** A player comes online at the given place and PlayerJoinEvent is fired. */
    public StandInPlayer join(String name, boolean op, Location at) {
        StandInPlayer player = new StandInPlayer(this, name, at);
        if (op) {
            ops.add(player.getUniqueId());
        }
        players.add(player);
        Out.line("[server] " + name + " joined the game");
        scoreboard.sendAll(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** The player's inventory is closed, PlayerQuitEvent is fired, then the player is gone. */
    public void quit(StandInPlayer player) {
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player);
        player.setOnline(false);
        Out.line("[server] " + player.getName() + " left the game");
    }

    boolean isOp(UUID id) {
        return ops.contains(id);
    }

    void setOp(UUID id, boolean value) {
        if (value) {
            ops.add(id);
        } else {
            ops.remove(id);
        }
    }

    Boolean permission(UUID id, String permission) {
        Map<String, Boolean> set = permissions.get(id);
        return set == null || permission == null ? null : set.get(permission.toLowerCase(Locale.ROOT));
    }

    /** Sets a permission for a player, online or not. */
    public void setPermission(UUID id, String permission, boolean value) {
        permissions.computeIfAbsent(id, key -> new ConcurrentHashMap<>()).put(permission.toLowerCase(Locale.ROOT), value);
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return scoreboard;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Registers the commands plugin.yml declares, by name, alias and "plugin:name". */
    public void registerCommands(Plugin plugin) {
        PluginDescriptionFile description = plugin.getDescription();
        description.getCommands().forEach((name, settings) -> {
            Object usage = settings.get("usage");
            PluginCommand command = new PluginCommand(name, PluginDescriptionFile.strings(settings.get("aliases")),
                    usage == null ? null : String.valueOf(usage), plugin);
            commands.put(plugin.getName().toLowerCase(Locale.ROOT) + ":" + name.toLowerCase(Locale.ROOT), command);
            commands.putIfAbsent(name.toLowerCase(Locale.ROOT), command);
            for (String alias : command.getAliases()) {
                commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
            }
        });
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return name == null ? null : commands.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Runs a plug-in command by name or alias (nothing else is checked); any other command line
     * is printed as "[ran] line", standing for the server's own commands.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.strip();
        if (line.startsWith("/")) {
            line = line.substring(1);
        }
        String[] parts = line.split(" ");
        PluginCommand command = getPluginCommand(parts[0]);
        // An unknown command returns true here, where a Bukkit server's dispatchCommand returns
        // false for a command it does not know.
        if (command == null) {
            Out.line("[ran] " + line);
            return true;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable failure) {
            Out.line("[server] Unhandled exception executing '" + line + "' in " + command.getPlugin().getName() + ": " + failure);
            failure.printStackTrace();
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** Completions of the last word: command names for the first, else the command's tab completer. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        if (parts.length == 1) {
            String start = parts[0].toLowerCase(Locale.ROOT);
            return commands.keySet().stream().filter(name -> name.startsWith(start) && !name.contains(":")).sorted().toList();
        }
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            return List.of();
        }
        try {
            return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable failure) {
            Out.line("[server] Unhandled exception tab-completing '" + line + "': " + failure);
            failure.printStackTrace();
            return List.of();
        }
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new StandInInventory(holder, size, title);
    }

    @Override
    public PlayerProfile createPlayerProfile(UUID id, String name) {
        if (id == null && (name == null || name.isBlank())) {
            throw new IllegalArgumentException("Name and ID cannot both be blank");
        }
        return new StandInProfile(id, name);
    }

    /** The server object of the Minecraft internals, created on first use. */
    public synchronized Object getServer() {
        if (handle == null) {
            handle = NmsHandles.newServer();
        }
        return handle;
    }

    /** The console: it holds every permission and its messages print as "[to console] ...". */
    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            if (message != null) {
                for (String line : message.split("\n", -1)) {
                    Out.line("[to console] " + org.bukkit.ChatColor.stripColor(line));
                }
            }
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public Server getServer() {
            return StandInServer.this;
        }

        /**
         * Every permission is granted here, even one whose default is false, which a Bukkit server
         * denies to the console as to any operator.
         */
        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }

        /**
         * A Bukkit server's console throws UnsupportedOperationException here instead of ignoring
         * the call.
         */
        @Override
        public void setOp(boolean value) {
            // The console stays an operator.
        }
    }
}
