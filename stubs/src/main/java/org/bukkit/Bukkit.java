/*
 * Each static call hands on to the server held in one volatile field, and with no server set
 * getServer throws IllegalStateException, where Bukkit's getServer returns null.
 */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Stand-in of the Paper API (not the server): static access to the one running server, which the
 * stand-in server sets when it starts and clears when it stops.
 */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    /** Set by the stand-in server; null clears it so that a new server can start. */
    public static void setServer(Server value) {
        // Null and a second server are both accepted here, while Bukkit's setServer throws once a
        // server has been set.
        server = value;
    }

    public static Server getServer() {
        Server current = server;
        if (current == null) {
            throw new IllegalStateException("No server is running");
        }
        return current;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return getServer().getOnlinePlayers();
    }

    public static Player getPlayer(UUID id) {
        return getServer().getPlayer(id);
    }

    public static Player getPlayerExact(String name) {
        return getServer().getPlayerExact(name);
    }

    public static World getWorld(String name) {
        return getServer().getWorld(name);
    }

    public static List<World> getWorlds() {
        return getServer().getWorlds();
    }

    public static PluginManager getPluginManager() {
        return getServer().getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return getServer().getScheduler();
    }

    public static ScoreboardManager getScoreboardManager() {
        return getServer().getScoreboardManager();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return getServer().getConsoleSender();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return getServer().dispatchCommand(sender, commandLine);
    }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        return getServer().createInventory(holder, size, title);
    }

    public static PlayerProfile createPlayerProfile(UUID id, String name) {
        return getServer().createPlayerProfile(id, name);
    }

    public static PlayerProfile createPlayerProfile(UUID id) {
        return getServer().createPlayerProfile(id, null);
    }

    public static PlayerProfile createPlayerProfile(String name) {
        return getServer().createPlayerProfile(null, name);
    }
}
