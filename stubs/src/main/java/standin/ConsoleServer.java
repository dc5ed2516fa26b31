package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import io.papermc.paper.event.player.PlayerUseUnknownEntityEvent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in server (not Minecraft): loads one plug-in as a server does, with the PlaceholderAPI
 * stand-in, one flat world "world" and an op player "Admin", and runs input lines on its tick
 * thread between ticks. From the command line (main) it ticks 20 times a second and reads lines
 * from standard input; in-process (start, for tests) the caller drives the ticks.
 */
public final class ConsoleServer {
    private final StandInServer server;
    private final ScheduledExecutorService tickThread;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final Consumer<String> recorder = output::add;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Object tickLock = new Object();
    private URLClassLoader jarLoader;
    private JavaPlugin plugin;
    private WebServices services;
    private StandInPlayer acting;
    private volatile boolean stopped;
    private volatile Thread thread;

    private ConsoleServer(File folder) {
        server = new StandInServer(folder);
        tickThread = Executors.newSingleThreadScheduledExecutor(runnable -> {
            thread = new Thread(runnable, "Server thread");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Runs the plug-in jar named by args[0]; "--no-placeholderapi" leaves the PlaceholderAPI stand-in out. */
    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length < 1) {
            System.err.println("usage: ConsoleServer <plugin jar> [--no-placeholderapi]");
            System.exit(2);
        }
        boolean placeholderApi = !List.of(args).contains("--no-placeholderapi");
        ConsoleServer console = start(new File("."), new File(args[0]), placeholderApi);
        // Ticks run every 50 ms, as on a real server, but only in this command-line path; a server
        // made through start never ticks unless the caller calls tick or sends a wait line.
        console.tickThread.scheduleAtFixedRate(console::tickOnce, 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !console.stopped; line = in.readLine()) {
            String[] words = line.strip().split("\\s+");
            if (words[0].equalsIgnoreCase("wait") && words.length == 2 && words[1].matches("\\d+")) {
                console.awaitTicks(Long.parseLong(words[1]));
            } else {
                console.run(line);
            }
        }
        console.stop();
        System.exit(0);
    }

    /** A server in the folder with the plug-in from the class path (plugin.yml and main class via the context class loader). */
    public static ConsoleServer start(File folder) {
        return start(folder, null, true);
    }

    /**
     * A server in the folder with the plug-in from the jar, or from the class path when jar is
     * null; the PlaceholderAPI stand-in is enabled first when placeholderApi is set. The op player
     * Admin joins after the plug-ins are enabled.
     */
    public static ConsoleServer start(File folder, File jar, boolean placeholderApi) {
        ClassLoader classPath = Thread.currentThread().getContextClassLoader();
        ConsoleServer console = new ConsoleServer(folder);
        Out.addListener(console.recorder);
        try {
            console.onThread(() -> console.boot(jar, classPath, placeholderApi));
        } catch (RuntimeException failure) {
            console.stop();
            throw failure;
        }
        return console;
    }

    private void boot(File jar, ClassLoader classPath, boolean placeholderApi) {
        HandlerList.unregisterAll();
        Bukkit.setServer(server);
        server.world("world");
        try {
            if (placeholderApi) {
                plugins.add(PluginLoader.createEmpty(new PluginDescriptionFile("PlaceholderAPI", "0.0",
                        "me.clip.placeholderapi.PlaceholderAPI"), server.getFolder()));
            }
            PluginDescriptionFile description;
            ClassLoader loader = classPath;
            if (jar != null) {
                description = PluginLoader.describeJar(jar);
                jarLoader = PluginLoader.jarLoader(jar);
                loader = jarLoader;
            } else {
                description = PluginLoader.describeClassPath(classPath);
            }
            plugin = PluginLoader.create(description, server.getFolder(), loader);
            plugins.add(plugin);
            services = WebServices.start(server.getFolder());
            services.pointAt(plugin);
        } catch (IOException | ReflectiveOperationException | RuntimeException failure) {
            throw new IllegalStateException("Could not load the plug-in: " + failure, failure);
        }
        for (JavaPlugin each : plugins) {
            server.getPluginManager().add(each);
            server.registerCommands(each);
        }
        plugins.forEach(server.getPluginManager()::enable);
        // A real server starts with nobody online; here the op player Admin has already joined, at
        // 0.5, 64, 0.5 in world, before the ready line prints.
        acting = server.join("Admin", true, new Location(server.world("world"), 0.5, 64, 0.5));
        Out.line("[server] ready");
    }

    /** Runs one input line on the tick thread and returns when it is done. */
    public void run(String line) {
        onThread(() -> handle(line));
    }

    /** Runs n ticks back to back on the tick thread. */
    public void tick(int n) {
        onThread(() -> {
            for (int i = 0; i < n && !stopped; i++) {
                tickOnce();
            }
        });
    }

    private void tickOnce() {
        server.getScheduler().tick();
        // Team changes on the main scoreboard reach players in one batch after each tick and each
        // input line, whereas a real server sends each team change to players as it is made.
        sendTeamChanges();
        synchronized (tickLock) {
            tickLock.notifyAll();
        }
    }

    /** Waits until the clock has run that many more ticks. */
    private void awaitTicks(long ticks) throws InterruptedException {
        long target = server.getScheduler().currentTick() + ticks;
        synchronized (tickLock) {
            while (server.getScheduler().currentTick() < target && !stopped) {
                tickLock.wait(100);
            }
        }
    }

    /**
     * Waits (up to ten seconds each) until no async task is running, neither the scheduler's nor
     * one on the JDK's common pool, where the plug-in looks skins up.
     */
    public void awaitAsync() throws InterruptedException {
        server.getScheduler().awaitAsync(10_000);
        ForkJoinPool.commonPool().awaitQuiescence(10, TimeUnit.SECONDS);
    }

    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    public void clearOutput() {
        output.clear();
    }

    public StandInPlayer player(String name) {
        return server.getPlayerExact(name);
    }

    public StandInWorld world() {
        return server.world("world");
    }

    public StandInServer server() {
        return server;
    }

    /** The plug-in that was loaded (not the PlaceholderAPI stand-in). */
    public JavaPlugin plugin() {
        return plugin;
    }

    /** Disables the plug-ins (last enabled first), prints "[server] stopped" and clears the static server. */
    public void stop() {
        if (stopped) {
            return;
        }
        onThread(() -> {
            for (int i = plugins.size() - 1; i >= 0; i--) {
                server.getPluginManager().disable(plugins.get(i));
            }
            Out.line("[server] stopped");
        });
        stopped = true;
        if (services != null) {
            services.stop();
        }
        tickThread.shutdown();
        server.getScheduler().shutdown();
        HandlerList.unregisterAll();
        Bukkit.setServer(null);
        Out.removeListener(recorder);
        synchronized (tickLock) {
            tickLock.notifyAll();
        }
        if (jarLoader != null) {
            try {
                jarLoader.close();
            } catch (IOException ignored) {
                // the jar stays open until exit
            }
        }
    }

    /** Runs the work on the tick thread (at once when already on it) and waits for it. */
    private void onThread(Runnable work) {
        if (Thread.currentThread() == thread) {
            work.run();
            return;
        }
        if (stopped) {
            throw new IllegalStateException("The server has stopped");
        }
        try {
            tickThread.submit(work).get();
        } catch (InterruptedException failure) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException failure) {
            if (failure.getCause() instanceof RuntimeException cause) {
                throw cause;
            }
            throw new IllegalStateException(failure.getCause());
        }
    }

    private void handle(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#") || stopped) {
            return;
        }
        String[] words = line.split("\\s+");
        String rest = line.substring(words[0].length()).strip();
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "console" -> server.dispatchCommand(server.getConsoleSender(), rest);
                case "join" -> join(words);
                case "quit" -> server.quit(online(words[1]));
                case "as" -> acting = online(words[1]);
                case "tp" -> teleport(words);
                case "perm" -> server.setPermission(StandInPlayer.uuidOf(words[1]), words[2],
                        words.length < 4 || onOff(words[3]));
                case "hand" -> hand(words);
                case "click" -> server.getPluginManager().callEvent(new PlayerUseUnknownEntityEvent(actor(),
                        Integer.parseInt(words[1]), words.length > 2 && leftRight(words[2]), true));
                case "slot" -> click(words);
                case "close" -> actor().closeInventory();
                case "chat" -> chat(rest);
                case "dialog" -> dialog(rest);
                case "respawn" -> server.getPluginManager().callEvent(new PlayerRespawnEvent(actor()));
                // A trailing space is kept: it starts the empty word being completed.
                case "tab" -> Out.line("[tab] " + String.join(", ", server.tabComplete(actor(),
                        raw.stripLeading().substring(words[0].length()).stripLeading())));
                case "service" -> services.add(rest);
                case "wait" -> tick(Integer.parseInt(words[1]));
                case "stop" -> stop();
                default -> actor().performCommand(line);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException failure) {
            Out.line("[server] unknown input: " + line);
        } catch (IllegalStateException failure) {
            Out.line("[server] " + failure.getMessage());
        }
        sendTeamChanges();
    }

    /** The main scoreboard's team changes reach the players once the line or tick is done. */
    private void sendTeamChanges() {
        if (!stopped) {
            ((StandInScoreboard) server.getScoreboardManager()).sendChanges(server.getOnlinePlayers());
        }
    }

    private StandInPlayer actor() {
        if (acting == null || !acting.isOnline()) {
            acting = server.getOnlinePlayers().stream().findFirst().orElse(null);
        }
        if (acting == null) {
            throw new IllegalStateException("no player is online");
        }
        return acting;
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalStateException(name + " is not online");
        }
        return player;
    }

    private void join(String[] words) {
        if (words.length > 3 || (words.length == 3 && !words[2].equalsIgnoreCase("op"))) {
            throw new IllegalArgumentException();
        }
        if (server.getPlayerExact(words[1]) != null) {
            throw new IllegalStateException(words[1] + " is already online");
        }
        server.join(words[1], words.length == 3, new Location(server.world("world"), 0.5, 64, 0.5));
    }

    private void teleport(String[] words) {
        if (words.length < 4 || words.length > 5) {
            throw new IllegalArgumentException();
        }
        StandInPlayer player = actor();
        Location now = player.getLocation();
        StandInWorld world = words.length == 5 ? server.world(words[4]) : (StandInWorld) player.getWorld();
        player.teleport(new Location(world, Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                Double.parseDouble(words[3]), now.getYaw(), now.getPitch()));
    }

    private void hand(String[] words) {
        Material material = Material.matchMaterial(words[1]);
        if (material == null) {
            throw new IllegalArgumentException();
        }
        int amount = words.length > 2 ? Integer.parseInt(words[2]) : 1;
        ((StandInPlayerInventory) actor().getInventory()).setItemInMainHand(new ItemStack(material, amount));
    }

    private void click(String[] words) {
        int slot = Integer.parseInt(words[1]);
        String how = words.length > 2 ? words[2].toLowerCase(Locale.ROOT) : "left";
        if (!List.of("left", "right", "shift").contains(how)) {
            throw new IllegalArgumentException();
        }
        StandInPlayer player = actor();
        InventoryView view = player.openView();
        if (view == null) {
            throw new IllegalStateException("no inventory is open");
        }
        // Only left, right and shift-left clicks can be fired here; a real server also has other
        // click kinds, such as number keys, drops and double clicks.
        server.getPluginManager().callEvent(new InventoryClickEvent(view, player, slot, how.equals("right"), how.equals("shift")));
    }

    /** Fired off the tick thread as a server does; the tick thread waits for the handlers. */
    private void chat(String text) {
        StandInPlayer player = actor();
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, text);
        // A real server fires this event on a chat thread and goes on ticking; here the tick
        // thread blocks in join until every handler has returned, so all of a line's effects are
        // in before the next line runs.
        Thread chatThread = new Thread(() -> server.getPluginManager().callEvent(event), "Async Chat Thread");
        chatThread.start();
        try {
            chatThread.join();
        } catch (InterruptedException failure) {
            Thread.currentThread().interrupt();
        }
        if (!event.isCancelled()) {
            // The line is printed as name, colon and message, so the event's format string is not
            // applied as a real server would apply it.
            Out.line(player.getName() + ": " + event.getMessage());
        }
    }

    private void dialog(String text) {
        StandInPlayer player = actor();
        Object shown = player.shownDialog();
        if (shown == null) {
            throw new IllegalStateException("no dialog is shown to " + player.getName());
        }
        player.closeDialog();
        try {
            if (!Dialogs.answer(shown, player, text.equalsIgnoreCase("cancel") ? null : text)) {
                Out.line("[server] the dialog has nothing to answer");
            }
        } catch (RuntimeException failure) {
            Out.line("[server] the dialog's callback failed: " + failure);
            failure.printStackTrace();
        }
    }

    private static boolean onOff(String word) {
        return switch (word.toLowerCase(Locale.ROOT)) {
            case "on", "true" -> true;
            case "off", "false" -> false;
            default -> throw new IllegalArgumentException();
        };
    }

    /** True for left (an attack), false for right. */
    private static boolean leftRight(String word) {
        return switch (word.toLowerCase(Locale.ROOT)) {
            case "left" -> true;
            case "right" -> false;
            default -> throw new IllegalArgumentException();
        };
    }
}
