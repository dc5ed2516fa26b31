package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/** Stand-in of the Paper API (not the server): what a plug-in asks of the server; Bukkit's statics hand on to it. */
public interface Server {
    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    /** The online player of that name, ignoring case. */
    Player getPlayerExact(String name);

    World getWorld(String name);

    List<World> getWorlds();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ScoreboardManager getScoreboardManager();

    ConsoleCommandSender getConsoleSender();

    /** Runs a command line as the sender; true when a command ran. */
    boolean dispatchCommand(CommandSender sender, String commandLine);

    /** A command from a plug-in's plugin.yml, by name or alias. */
    PluginCommand getPluginCommand(String name);

    Inventory createInventory(InventoryHolder holder, int size, String title);

    /** A profile with that UUID and name (either may be null). */
    PlayerProfile createPlayerProfile(UUID id, String name);
}
