/*
 * Boots the NPC plugin: onEnable copies default resource files, builds the message service, update
 * checker and command manager in that order, wires the two commands and the packet interaction
 * listener to the manager, and starts three repeating main-thread tasks that call into the
 * manager. onDisable undoes this by cancelling those tasks, then shutting down the listener and
 * the manager. The manager is the shared hub that commands, packet interactions and scheduled
 * ticks all reach through this class.
 */
package me.norrerio.foNPC;

import java.io.File;

import me.norrerio.foNPC.command.NpcCommandManager;
import me.norrerio.foNPC.interaction.NpcPacketInteractionListener;
import me.norrerio.foNPC.service.MessageService;
import me.norrerio.foNPC.service.ModrinthUpdateChecker;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class FoNPC extends JavaPlugin {
    private static final String BUILD_MARKER = "type-entity-edit-fancynpcs-path-2026-02-28-1239";

    private MessageService messages;
    private ModrinthUpdateChecker updateChecker;
    private NpcCommandManager npcCommandManager;
    private NpcPacketInteractionListener packetInteractionListener;
    /**
     * Task ids start at -1 so onDisable can tell a task that was never scheduled (for example when
     * enabling failed early) from one that must be cancelled.
     */
    private int autosaveTaskId = -1;
    private int lookTaskId = -1;
    private int movementTaskId = -1;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Each resource is copied only when absent, so server-edited copies are never overwritten
        // on restart.
        saveResourceIfMissing("messages.yml");
        saveResourceIfMissing("guis/editor.yml");
        saveResourceIfMissing("dialogs/search.yml");
        saveResourceIfMissing("dialogs/editor-text-input.yml");
        saveResourceIfMissing("dialogs/editor-number-input.yml");

        // Messages must exist before registerCommand runs, because it logs through them when a
        // command is missing.
        messages = new MessageService(this);
        updateChecker = new ModrinthUpdateChecker(this, messages);
        npcCommandManager = new NpcCommandManager(this, messages, updateChecker);

        // The command manager acts as both executor and tab completer for both command names.
        registerCommand("fonpcadmin");
        registerCommand("fonpc");
        packetInteractionListener = new NpcPacketInteractionListener(this, npcCommandManager);
        packetInteractionListener.enable();
        getServer().getPluginManager().registerEvents(new AdminJoinUpdateListener(), this);
        updateChecker.checkOnStartup();

        // Autosave runs first after one interval and then every interval, both taken from the
        // manager's configured tick count.
        autosaveTaskId = getServer().getScheduler().scheduleSyncRepeatingTask(
            this,
            npcCommandManager::saveAllNpcs,
            npcCommandManager.getAutosaveIntervalTicks(),
            npcCommandManager.getAutosaveIntervalTicks()
        );

        // Look-at-player updates begin after 20 ticks and repeat every 10 ticks, half a second at
        // the normal 20 ticks per second.
        lookTaskId = getServer().getScheduler().scheduleSyncRepeatingTask(
            this,
            npcCommandManager::tickLookAtPlayers,
            20L,
            10L
        );

        // Movement is advanced every tick, starting on the next tick.
        movementTaskId = getServer().getScheduler().scheduleSyncRepeatingTask(
            this,
            npcCommandManager::tickMovements,
            1L,
            1L
        );
    }

    @Override
    public void onDisable() {
        // Tasks are cancelled before the manager shuts down, so no scheduled tick is left to call
        // into it afterwards.
        if (autosaveTaskId != -1) {
            getServer().getScheduler().cancelTask(autosaveTaskId);
        }
        if (lookTaskId != -1) {
            getServer().getScheduler().cancelTask(lookTaskId);
        }
        if (movementTaskId != -1) {
            getServer().getScheduler().cancelTask(movementTaskId);
        }
        // The null checks cover a disable after onEnable stopped before these objects were built.
        if (packetInteractionListener != null) {
            packetInteractionListener.shutdown();
            packetInteractionListener = null;
        }
        if (npcCommandManager != null) {
            npcCommandManager.shutdown();
        }
    }

    public static String buildMarker() {
        return BUILD_MARKER;
    }

    private void registerCommand(String name) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            messages.logWarning("Command '" + name + "' is not defined in plugin.yml.");
            return;
        }

        command.setExecutor(npcCommandManager);
        command.setTabCompleter(npcCommandManager);
    }

    private void saveResourceIfMissing(String path) {
        File file = new File(getDataFolder(), path);
        if (!file.exists()) {
            saveResource(path, false);
        }
    }

    /**
     * Forwards each player join to the update checker, which decides whether that player gets an
     * update notice.
     */
    private final class AdminJoinUpdateListener implements Listener {
        @EventHandler
        public void onPlayerJoin(PlayerJoinEvent event) {
            updateChecker.notifyAdminJoin(event.getPlayer());
        }
    }
}
