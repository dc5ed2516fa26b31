/*
 * Provides the single admin command entry point for NPCs: it checks permission, dispatches the
 * first argument to a handler, and supplies tab completion. The constructor loads every saved NPC
 * and movement profile into three shared maps and spawns each NPC's visual. It then wires the
 * lifecycle, edit, movement, convert and editor-GUI handlers around those same maps, so a change
 * made through any handler is seen by all the others and by the periodic save. Per-option edit
 * logic and action-list editing live here and reach the edit handler through an EditSupport
 * adapter. The plugin drives the rest through the tick, click, disconnect, save and shutdown
 * methods.
 */
package me.norrerio.foNPC.command;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import me.norrerio.foNPC.input.DialogCompatibility;
import me.norrerio.foNPC.input.DialogTemplateStore;
import me.norrerio.foNPC.input.InputGuiService;
import me.norrerio.foNPC.input.InputGuiServices;
import me.norrerio.foNPC.model.NpcAction;
import me.norrerio.foNPC.model.NpcActionType;
import me.norrerio.foNPC.model.NpcClickType;
import me.norrerio.foNPC.model.NpcData;
import me.norrerio.foNPC.model.NpcEquipmentSlot;
import me.norrerio.foNPC.model.NpcPose;
import me.norrerio.foNPC.model.NpcVisibilityMode;
import me.norrerio.foNPC.movement.MovementProfile;
import me.norrerio.foNPC.movement.NpcMovementManager;
import me.norrerio.foNPC.movement.NpcMovementStorage;
import me.norrerio.foNPC.service.MessageService;
import me.norrerio.foNPC.service.ModrinthUpdateChecker;
import me.norrerio.foNPC.service.NpcActionExecutor;
import me.norrerio.foNPC.storage.NpcStorage;
import me.norrerio.foNPC.util.NpcNames;
import me.norrerio.foNPC.util.NpcParsers;
import me.norrerio.foNPC.util.NpcPlaceholderResolver;
import me.norrerio.foNPC.util.NpcStrings;
import me.norrerio.foNPC.visual.NpcVisualManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Implements both Bukkit interfaces, so one instance can be registered as the command's executor
 * and as its tab completer; both paths apply the same admin permission check.
 */
public final class NpcCommandManager implements CommandExecutor, TabCompleter {
    /**
     * 15 minutes × 60 seconds × 20 ticks per second = 18000 ticks. The value is a constant and is
     * not read from config.
     */
    private static final long FIFTEEN_MINUTES_TICKS = 15L * 60L * 20L;
    /**
     * Stored verbatim as the skin name when the user types it in any letter case. The stored value
     * is always this exact lowercase spelling, so it can be compared directly later.
     */
    private static final String MIRROR_SKIN_TOKEN = "@mirror";
    /**
     * Only a command keyword. It is never stored; when it is used, the texture URL that follows it
     * is stored as the skin name instead.
     */
    private static final String TEXTURE_SKIN_TOKEN = "@texturl";
    /**
     * Used here only to build the hint shown when a texture URL fails validation.
     */
    private static final String TEXTURE_URL_PREFIX = "https://textures.minecraft.net/texture/";

    /**
     * Handed to the tab completion handler as the list of first-argument suggestions. The switch
     * in onCommand is a separate list, so a new subcommand has to be added in both places.
     */
    private static final Set<String> ACTIONS = Set.of(
            "create",
            "copy",
            "teleport",
            "edit",
            "convert",
            "remove",
            "list",
            "info",
            "editor",
            "debug",
            "version",
            "reload",
            "resetcooldown",
            "movement",
            "start_movement",
            "stop_movement",
            "movement_status"
    );

    /**
     * Gates completeEditOptionValues and is passed to the edit handler. Every name except
     * "actions" has a case in applyEditOption. "actions" is reached through the separate
     * handleActionEdit entry in EditSupport, so the set and that switch must be kept in step.
     */
    private static final Set<String> EDIT_OPTIONS = Set.of(
            "move_here",
            "move_to",
            "rotate",
            "look_at_player",
            "look_range",
            "type",
            "displayname",
            "skin",
            "glow",
            "collidable",
            "visibility",
            "interaction_cooldown",
            "scale",
            "attribute",
            "equipment",
            "tablist",
            "actions"
    );

    /**
     * Used only to suggest the second token after a click type when completing action edits. The
     * switch in handleActionEdit is what actually accepts these words.
     */
    private static final Set<String> ACTION_EDIT_SUBCOMMANDS = Set.of(
            "list",
            "add",
            "add_before",
            "add_after",
            "set",
            "remove",
            "move_up",
            "move_down",
            "clear"
    );

    private final JavaPlugin plugin;
    private final MessageService messages;
    private final ModrinthUpdateChecker updateChecker;
    /**
     * Reloaded by handleReload before a new input GUI service is built from it, so the new service
     * sees the refreshed templates.
     */
    private final DialogTemplateStore dialogTemplates;
    /**
     * Not final, because handleReload replaces it and passes the new instance to editorGuiManager.
     * The edit handler and other handlers do not hold it.
     */
    private InputGuiService inputGuiService;
    private final NpcStorage storage;
    private final NpcMovementStorage movementStorage;
    private final NpcVisualManager visuals;
    private final NpcMovementManager movementManager;
    private final NpcActionExecutor actionExecutor;

    /**
     * npcMap and npcFileMap are keyed by NPC key, movementProfiles by normalized profile name. All
     * three are filled once in the constructor. After that, the handlers mutate them in place.
     */
    private final Map<String, NpcData> npcMap = new HashMap<>();
    private final Map<String, File> npcFileMap = new HashMap<>();
    /**
     * Also read through resolveMovementProfile, which the action executor calls. Profiles added to
     * this map by movement commands become usable by NPC actions without any re-wiring.
     */
    private final Map<String, MovementProfile> movementProfiles = new HashMap<>();

    /**
     * The handlers are built in the constructor in dependency order. The lifecycle handler must
     * come first, because the others take bound method references to it.
     */
    private final NpcLifecycleCommandHandler lifecycleHandler;
    private final NpcEditCommandHandler editHandler;
    private final NpcMovementCommandHandler movementHandler;
    private final NpcConvertCommandHandler convertHandler;
    private final NpcEditorGuiManager editorGuiManager;
    private final NpcTabCompletionHandler tabCompletionHandler;

    /**
     * Construction order matters. The fields that createInputGuiService reads are assigned before
     * it runs. Storage is loaded after every service exists. Handlers are built last, so each one
     * receives maps that are already filled.
     */
    public NpcCommandManager(JavaPlugin plugin, MessageService messages, ModrinthUpdateChecker updateChecker) {
        this.plugin = plugin;
        this.messages = messages;
        this.updateChecker = updateChecker;
        dialogTemplates = new DialogTemplateStore(plugin);
        // Reads plugin, messages and dialogTemplates, so it must stay after those three
        // assignments.
        inputGuiService = createInputGuiService();
        storage = new NpcStorage(plugin);
        movementStorage = new NpcMovementStorage(plugin);
        visuals = new NpcVisualManager(plugin);
        movementManager = new NpcMovementManager(visuals);
        // The profile lookup is passed as a method reference that reads movementProfiles at call
        // time. That is why it can be handed over here, before the profiles are loaded a few lines
        // below.
        actionExecutor = new NpcActionExecutor(
                plugin,
                messages,
                movementManager,
                this::resolveMovementProfile
        );

        // Copies the loaded entries into the long-lived maps rather than keeping the result's
        // maps. The handlers get references to these fields, so the maps must never be replaced,
        // only mutated.
        NpcStorage.LoadResult loadResult = storage.loadAll();
        npcMap.putAll(loadResult.npcMap());
        npcFileMap.putAll(loadResult.npcFileMap());
        movementProfiles.putAll(movementStorage.loadAll());
        // Spawns or updates a visual for every loaded NPC. The boolean result is not checked here;
        // an NPC that fails to spawn stays in npcMap and can be retried with the debug command.
        for (Map.Entry<String, NpcData> entry : npcMap.entrySet()) {
            visuals.spawnOrUpdateNpc(entry.getKey(), entry.getValue());
        }

        // Shared by the lifecycle handler and the editor GUI. Removing an NPC through either path
        // drops its executor state and its movement, so neither keeps acting on a key that no
        // longer exists.
        Consumer<String> onNpcRemoved = npcKey -> {
            actionExecutor.cleanupNpc(npcKey);
            movementManager.cleanupNpc(npcKey);
        };

        lifecycleHandler = new NpcLifecycleCommandHandler(
                plugin,
                messages,
                storage,
                visuals,
                npcMap,
                npcFileMap,
                onNpcRemoved
        );
        // The bound reference lifecycleHandler::resolveExistingNpcFromArgs evaluates
        // lifecycleHandler now. Building this handler before the lifecycle handler would throw a
        // NullPointerException.
        editHandler = new NpcEditCommandHandler(
                storage,
                visuals,
                npcFileMap,
                EDIT_OPTIONS,
                lifecycleHandler::resolveExistingNpcFromArgs,
                new NpcEditCommandHandler.EditSupport() {
                    // The adapter forwards each callback to a private method of this class. This
                    // lets the edit handler reuse the option logic, completion and message
                    // formatting without those methods becoming public.
                    @Override
                    public boolean applyEditOption(CommandSender sender, String option, String[] values, NpcData npcData) {
                        return NpcCommandManager.this.applyEditOption(sender, option, values, npcData);
                    }

                    @Override
                    public boolean handleActionEdit(CommandSender sender, ResolvedNpc resolvedNpc, String[] values) {
                        return NpcCommandManager.this.handleActionEdit(sender, resolvedNpc, values);
                    }

                    @Override
                    public List<String> completeEditOptionValues(String option, String[] values, ResolvedNpc resolvedNpc) {
                        return NpcCommandManager.this.completeEditOptionValues(option, values, resolvedNpc);
                    }

                    @Override
                    public void sendEditUsage(CommandSender sender) {
                        NpcCommandManager.this.sendEditUsage(sender);
                    }

                    @Override
                    public void send(CommandSender sender, String message) {
                        NpcCommandManager.this.send(sender, message);
                    }

                    @Override
                    public String keyword(String text) {
                        return NpcCommandManager.this.keyword(text);
                    }

                    @Override
                    public String[] slice(String[] input, int fromIndex) {
                        return NpcCommandManager.this.slice(input, fromIndex);
                    }
                }
        );
        // Receives the same movementProfiles map that resolveMovementProfile reads. Profiles
        // created or changed by movement commands are therefore seen at once by NPC actions and by
        // saveAllNpcs.
        movementHandler = new NpcMovementCommandHandler(
                messages,
                movementProfiles,
                movementStorage,
                movementManager,
                lifecycleHandler::resolveExistingNpcFromArgs,
                lifecycleHandler::completeNpcName
        );
        // Writes converted NPCs straight into the shared npcMap and npcFileMap, so they are
        // included in the next saveAll along with every other NPC.
        convertHandler = new NpcConvertCommandHandler(plugin, messages, storage, visuals, npcMap, npcFileMap);
        // Receives the input GUI service that exists at construction time. After a reload,
        // handleReload hands it the replacement through setInputGuiService.
        editorGuiManager = new NpcEditorGuiManager(
                plugin,
                messages,
                inputGuiService,
                storage,
                visuals,
                npcMap,
                npcFileMap,
                onNpcRemoved,
                lifecycleHandler::resolveExistingNpcFromArgs
        );
        editorGuiManager.register();
        // Built last because it needs every other handler for delegated completions. Permission
        // filtering is done in onTabComplete before this handler is consulted.
        tabCompletionHandler = new NpcTabCompletionHandler(
                plugin,
                lifecycleHandler,
                editHandler,
                movementHandler,
                convertHandler,
                ACTIONS
        );
    }

    public long getAutosaveIntervalTicks() {
        return FIFTEEN_MINUTES_TICKS;
    }

    /**
     * Passes the live npcMap and movementManager's active-movement test to the visual manager,
     * which performs the look-at update for each NPC.
     */
    public void tickLookAtPlayers() {
        visuals.tickLookAtPlayers(npcMap, movementManager::isMovementActive);
    }

    public void tickMovements() {
        movementManager.tick();
    }

    /**
     * Persists NPCs and movement profiles together from the shared maps. shutdown calls it as
     * well, so a final save happens even between autosaves.
     */
    public void saveAllNpcs() {
        storage.saveAll(npcMap, npcFileMap);
        movementStorage.saveAll(movementProfiles);
    }

    /**
     * Maps a clicked entity id back to an NPC key through the visual manager. Null arguments and
     * ids of 0 or below are rejected before the lookup. An unknown id, or a key whose data has
     * since been removed, is ignored without a message.
     */
    public void handleNpcClick(Player player, int entityId, NpcClickType clickType) {
        if (player == null || entityId <= 0 || clickType == null) {
            return;
        }

        String npcKey = visuals.findNpcKeyByEntityId(entityId);
        if (npcKey == null) {
            return;
        }

        NpcData npcData = npcMap.get(npcKey);
        if (npcData == null) {
            return;
        }

        actionExecutor.execute(player, npcKey, npcData, clickType);
    }

    public void shutdown() {
        // Movement is stopped before the save, the executor state is cleared after it, and the
        // visuals are removed last.
        movementManager.stopAll();
        saveAllNpcs();
        actionExecutor.clearState();
        editorGuiManager.shutdown();
        visuals.removeAll();
    }

    /**
     * Convenience overload that ignores a null player and forwards its UUID.
     */
    public void handlePlayerDisconnect(Player player) {
        if (player == null) {
            return;
        }
        handlePlayerDisconnect(player.getUniqueId());
    }

    /**
     * Clears only the action executor's per-player state, such as cooldowns. It takes a UUID so it
     * can be called when no Player object is available.
     */
    public void handlePlayerDisconnect(UUID playerId) {
        actionExecutor.cleanupPlayer(playerId);
    }

    /**
     * Ignores a null player; otherwise the visual manager redraws the NPCs for this viewer.
     */
    public void refreshViewer(Player player) {
        if (player == null) {
            return;
        }
        visuals.refreshViewer(player);
    }

    /**
     * Detects dialog compatibility on every call, so a reload re-runs detection and builds the
     * service from the current messages and templates.
     */
    private InputGuiService createInputGuiService() {
        return InputGuiServices.create(plugin, messages, dialogTemplates, DialogCompatibility.detect(plugin, messages));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        try {
            if (!sender.hasPermission(MessageService.ADMIN_PERMISSION)) {
                messages.sendKey(sender, "general.no-permission", "{bad}No permission{muted}.");
                return true;
            }

            if (args.length == 0) {
                sendUsage(sender);
                return true;
            }

            String action = args[0].toLowerCase(Locale.ROOT);
            switch (action) {
                case "create" -> lifecycleHandler.handleCreate(sender, args);
                case "copy" -> lifecycleHandler.handleCopy(sender, args);
                case "teleport" -> lifecycleHandler.handleTeleport(sender, args);
                case "edit" -> editHandler.handleEdit(sender, args);
                case "convert" -> convertHandler.handleConvert(sender, args);
                case "remove" -> lifecycleHandler.handleRemove(sender, args);
                case "list" -> lifecycleHandler.handleList(sender);
                case "info" -> lifecycleHandler.handleInfo(sender, args);
                case "editor" -> editorGuiManager.handleEditorCommand(sender, args);
                case "debug" -> handleDebug(sender, args);
                case "version" -> sendVersionInfo(sender);
                case "reload" -> handleReload(sender);
                case "resetcooldown" -> handleResetCooldown(sender, args);
                case "movement" -> movementHandler.handleMovement(sender, args);
                case "start_movement" -> movementHandler.handleStartMovement(sender, args);
                case "stop_movement" -> movementHandler.handleStopMovement(sender, args);
                case "movement_status" -> movementHandler.handleMovementStatus(sender, args);
                // An unknown action word falls back to the general usage line instead of an error.
                default -> sendUsage(sender);
            }
        } catch (Exception exception) {
            // The label is the alias the sender typed, so the log shows the exact command form
            // that failed.
            messages.logWarning("Command /" + label + " failed: " + exception.getMessage(), exception);
            send(sender, "Unexpected command error. Check console logs.");
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders without the admin permission get no suggestions at all, so subcommand and NPC
        // names are not revealed to them.
        if (!sender.hasPermission(MessageService.ADMIN_PERMISSION)) {
            return Collections.emptyList();
        }
        return tabCompletionHandler.onTabComplete(args);
    }

    /**
     * Mutates npcData in place and returns true only when it changed something. Every false path
     * first sends the sender a usage line or an error. "actions" has no case here and falls to the
     * default branch; action edits go through handleActionEdit instead.
     */
    private boolean applyEditOption(CommandSender sender, String option, String[] values, NpcData npcData) {
        switch (option) {
            case "move_here" -> {
                if (!(sender instanceof Player player)) {
                    send(sender, "Only " + keyword("players") + " can use " + keyword("move_here") + ".");
                    return false;
                }

                // The position comes from the body location, and yaw and pitch from the eye
                // location. They are set explicitly after setLocation so the NPC faces exactly
                // where the player was looking.
                Location bodyLocation = player.getLocation();
                Location eyeLocation = player.getEyeLocation();
                npcData.setLocation(bodyLocation);
                npcData.setYaw(eyeLocation.getYaw());
                npcData.setPitch(eyeLocation.getPitch());
                return true;
            }
            case "move_to" -> {
                if (values.length < 3) {
                    send(sender, "Usage: " + keyword("move_to <x> <y> <z> [world] [yaw] [pitch]"));
                    return false;
                }

                // The first three values are required and parsed before any optional token, so a
                // bad coordinate fails before world or rotation handling starts.
                Double x = NpcParsers.parseDouble(values[0]);
                Double y = NpcParsers.parseDouble(values[1]);
                Double z = NpcParsers.parseDouble(values[2]);
                if (x == null || y == null || z == null) {
                    send(sender, "Coordinates must be valid numbers.");
                    return false;
                }

                // The fourth token is taken as a world only if Bukkit knows a loaded world by that
                // name; otherwise it is parsed as yaw. For example, "10 64 -5 90" gives yaw 90 in
                // the current world. "10 64 -5 world_nether 90 15" gives that world, yaw 90 and
                // pitch 15. An unknown world name ends up in the yaw parse and is reported as an
                // invalid yaw.
                int index = 3;
                String worldName = npcData.getWorld();
                if (values.length > index) {
                    World maybeWorld = Bukkit.getWorld(values[index]);
                    if (maybeWorld != null) {
                        worldName = maybeWorld.getName();
                        index++;
                    }
                }

                float yaw = npcData.getYaw();
                float pitch = npcData.getPitch();
                if (values.length > index) {
                    Double parsedYaw = NpcParsers.parseDouble(values[index]);
                    if (parsedYaw == null) {
                        send(sender, "Yaw must be a valid number.");
                        return false;
                    }
                    yaw = parsedYaw.floatValue();
                    index++;
                }
                if (values.length > index) {
                    Double parsedPitch = NpcParsers.parseDouble(values[index]);
                    if (parsedPitch == null) {
                        send(sender, "Pitch must be a valid number.");
                        return false;
                    }
                    pitch = parsedPitch.floatValue();
                }

                // All fields are written only after every token has parsed, so a rejected yaw or
                // pitch leaves the NPC where it was.
                npcData.setWorld(worldName);
                npcData.setX(x);
                npcData.setY(y);
                npcData.setZ(z);
                npcData.setYaw(yaw);
                npcData.setPitch(pitch);
                return true;
            }
            case "rotate" -> {
                if (values.length < 2) {
                    send(sender, "Usage: " + keyword("rotate <yaw> <pitch>"));
                    return false;
                }

                Double yaw = NpcParsers.parseDouble(values[0]);
                Double pitch = NpcParsers.parseDouble(values[1]);
                if (yaw == null || pitch == null) {
                    send(sender, "Yaw and pitch must be valid numbers.");
                    return false;
                }

                npcData.setYaw(yaw.floatValue());
                npcData.setPitch(pitch.floatValue());
                // Look-at-player is turned off whenever it is active, because it would keep
                // overwriting the manual yaw and pitch just set.
                if (npcData.isLookAtPlayer()) {
                    npcData.setLookAtPlayer(false);
                    send(sender, keyword("look_at_player") + " was set to " + keyword("off")
                            + " so manual " + keyword("rotate") + " values stay applied.");
                }
                return true;
            }
            case "look_at_player" -> {
                if (values.length < 1) {
                    send(sender, "Usage: " + keyword("look_at_player <on|off> [range]"));
                    return false;
                }

                Boolean enabled = NpcParsers.parseBoolean(values[0]);
                if (enabled == null) {
                    send(sender, "Use " + keyword("on") + " or " + keyword("off") + ".");
                    return false;
                }

                // The range is optional. When it is omitted, the stored look range is kept and
                // only the on/off flag changes.
                Double range = null;
                if (values.length >= 2) {
                    range = NpcParsers.parseDouble(values[1]);
                    if (range == null || range <= 0) {
                        send(sender, "Range must be a positive number.");
                        return false;
                    }
                }

                npcData.setLookAtPlayer(enabled);
                if (range != null) {
                    npcData.setLookRange(range);
                }
                return true;
            }
            case "look_range" -> {
                if (values.length < 1) {
                    send(sender, "Usage: " + keyword("look_range <value>"));
                    return false;
                }

                Double range = NpcParsers.parseDouble(values[0]);
                // Infinite values are rejected along with zero and negatives, so for example
                // "Infinity" is not accepted as a range.
                if (range == null || !Double.isFinite(range) || range <= 0) {
                    send(sender, "Look range must be a positive number.");
                    return false;
                }

                npcData.setLookRange(range);
                return true;
            }
            case "type" -> {
                if (values.length < 1) {
                    send(sender, "Usage: " + keyword("type <entity>"));
                    return false;
                }

                // Normalized by parseEntityType, so "armor-stand" and "armor stand" both become
                // ARMOR_STAND. UNKNOWN is rejected explicitly, even though it is a valid enum
                // name.
                EntityType parsedType = parseEntityType(values[0]);
                if (parsedType == null || parsedType == EntityType.UNKNOWN) {
                    send(sender, "Invalid entity type.");
                    return false;
                }
                // PLAYER is exempt from the spawnable check; every other type must be spawnable
                // and supported by the visual manager.
                if (parsedType != EntityType.PLAYER && !parsedType.isSpawnable()) {
                    send(sender, "Entity type " + keyword(parsedType.name().toLowerCase(Locale.ROOT))
                            + " is not spawnable.");
                    return false;
                }
                if (parsedType != EntityType.PLAYER && !visuals.supportsNonPlayerEntityTypes()) {
                    send(sender, "This server version does not support non-player NPC " + keyword("type")
                            + " yet. Requires " + keyword("1.21.5+") + ".");
                    return false;
                }

                // Stored as the enum name, which parseEntityType turns back into the same type
                // when read.
                npcData.setType(parsedType.name());
                // Tab-list display is turned off automatically when switching to a non-player
                // type, so the combination the tablist option refuses can never be stored.
                if (parsedType != EntityType.PLAYER && npcData.isShowInTab()) {
                    npcData.setShowInTab(false);
                    send(sender, "Disabled " + keyword("tablist")
                            + " because non-player entity types cannot appear in tab.");
                }
                return true;
            }
            case "displayname" -> {
                if (values.length == 0) {
                    send(sender, "Usage: " + keyword("displayname <text|%placeholder%|@none|reset>"));
                    return false;
                }

                // All values are joined, so multi-word names keep their spaces. The special words
                // are matched against the whole joined text, case-insensitively: "@none" clears
                // the name, and "reset" copies the NPC name back. Anything else is stored after
                // translating '&' color codes, so "&aShop Keeper" becomes a green "Shop Keeper".
                String joined = String.join(" ", values).trim();
                if (joined.equalsIgnoreCase("@none")) {
                    npcData.setDisplayName(null);
                } else if (joined.equalsIgnoreCase("reset")) {
                    npcData.setDisplayName(npcData.getName());
                } else {
                    npcData.setDisplayName(ChatColor.translateAlternateColorCodes('&', joined));
                }
                return true;
            }
            case "skin" -> {
                if (values.length < 1) {
                    send(sender, "Usage: " + keyword("skin <playerName|uuid|%placeholder%|@mirror|@texturl <url>|reset>"));
                    return false;
                }

                // Wrapping quotes are removed from the first token before the special words are
                // compared. A quoted "reset" therefore still resets, which leaves the skin name
                // null.
                String rawSkin = NpcStrings.stripWrappingQuotes(values[0]);
                if (rawSkin.equalsIgnoreCase("reset")) {
                    npcData.setSkinName(null);
                } else if (rawSkin.equalsIgnoreCase(MIRROR_SKIN_TOKEN)) {
                    npcData.setSkinName(MIRROR_SKIN_TOKEN);
                } else if (rawSkin.equalsIgnoreCase(TEXTURE_SKIN_TOKEN)) {
                    if (values.length < 2) {
                        send(sender, "Usage: " + keyword("skin @texturl <textures.minecraft.net url>"));
                        return false;
                    }
                    // The second token is unquoted and normalized, and then must pass
                    // isTextureUrl. Only the normalized URL is stored, never the @texturl keyword.
                    String textureUrl = NpcStrings.normalizeTextureUrl(
                            NpcStrings.stripWrappingQuotes(values[1])
                    );
                    if (!NpcStrings.isTextureUrl(textureUrl)) {
                        send(sender, "Invalid texture URL. Use "
                                + keyword(TEXTURE_URL_PREFIX + "<hash>") + ".");
                        return false;
                    }
                    npcData.setSkinName(textureUrl);
                } else {
                    // Any other input, whether a player name, a UUID or a placeholder, is stored
                    // as typed. A placeholder only triggers a warning that it must resolve to a
                    // name or UUID.
                    npcData.setSkinName(rawSkin);
                    if (NpcPlaceholderResolver.containsPlaceholder(rawSkin)) {
                        send(sender, "Stored placeholder skin " + keyword(rawSkin)
                                + ". It can be any PlaceholderAPI placeholder, but must resolve to a player name/uuid for direct skin lookup.");
                    }
                }

                // Runs after every successful skin change. The skin stays stored even for
                // non-player types; the sender is only told it has no effect until the type is a
                // player again.
                EntityType currentType = parseEntityType(npcData.getType());
                if (currentType != null && currentType != EntityType.PLAYER) {
                    send(sender, "Skin is saved but currently ignored because NPC " + keyword("type")
                            + " is " + keyword(currentType.name().toLowerCase(Locale.ROOT)) + ".");
                }
                return true;
            }
            case "glow" -> {
                if (values.length < 1) {
                    send(sender, "Usage: " + keyword("glow <on|off> [color]"));
                    return false;
                }

                Boolean enabled = NpcParsers.parseBoolean(values[0]);
                if (enabled == null) {
                    send(sender, "Use " + keyword("on") + " or " + keyword("off") + ".");
                    return false;
                }

                // The color is optional and only replaced when given. Turning glow off keeps the
                // last color for the next time it is turned on.
                ChatColor color = null;
                if (values.length >= 2) {
                    color = NpcParsers.parseGlowColorOrNull(values[1]);
                    if (color == null) {
                        send(sender, "Invalid glow color. Example: " + keyword("green")
                                + ", " + keyword("aqua") + ", " + keyword("red") + ".");
                        return false;
                    }
                }

                npcData.setGlowing(enabled);
                if (color != null) {
                    npcData.setGlowColor(color);
                }
                return true;
            }
            case "collidable" -> {
                // A null result means parseToggleArg has already sent the usage or error message.
                Boolean toggle = parseToggleArg(sender, values, "collidable");
                if (toggle == null) {
                    return false;
                }
                npcData.setCollidable(toggle);
                return true;
            }
            case "visibility" -> {
                if (values.length < 1) {
                    send(sender, "Usage: " + keyword("visibility <all|permission_required> [permission]"));
                    return false;
                }

                // When fromInput returns ALL but the input was not literally "all", the input is
                // treated as unrecognized rather than silently making the NPC visible to everyone.
                NpcVisibilityMode mode = NpcVisibilityMode.fromInput(values[0]);
                if (mode == NpcVisibilityMode.ALL) {
                    if (!values[0].equalsIgnoreCase("all")) {
                        send(sender, "Use " + keyword("all") + " or " + keyword("permission_required") + ".");
                        return false;
                    }
                    npcData.setVisibilityMode(NpcVisibilityMode.ALL);
                    npcData.setVisibilityPermission(null);
                    return true;
                }

                // The permission comes from all remaining tokens joined. If none are given, the
                // stored permission is kept. If that is also blank, a default permission is built
                // from the NPC name. Switching back to "all" clears it.
                String permission = values.length >= 2 ? joinFrom(values, 1) : npcData.getVisibilityPermission();
                if (permission == null || permission.isBlank()) {
                    permission = NpcNames.buildDefaultVisibilityPermission(npcData.getName());
                }

                npcData.setVisibilityMode(NpcVisibilityMode.PERMISSION_REQUIRED);
                npcData.setVisibilityPermission(permission);
                return true;
            }
            case "interaction_cooldown" -> {
                if (values.length < 1) {
                    send(sender, "Usage: " + keyword("interaction_cooldown <milliseconds>"));
                    return false;
                }

                Long cooldownMs = NpcParsers.parseLong(values[0]);
                // Zero is accepted; negative values and non-numbers are rejected.
                if (cooldownMs == null || cooldownMs < 0L) {
                    send(sender, "Cooldown must be a number in milliseconds (" + keyword("0+") + ").");
                    return false;
                }

                npcData.setInteractionCooldownMs(cooldownMs);
                return true;
            }
            case "scale" -> {
                if (values.length < 1) {
                    send(sender, "Usage: " + keyword("scale <value>"));
                    return false;
                }

                Double scale = NpcParsers.parseDouble(values[0]);
                // Must be finite and strictly positive; 0, negative values and infinities are
                // rejected.
                if (scale == null || !Double.isFinite(scale) || scale <= 0) {
                    send(sender, "Scale must be a positive number.");
                    return false;
                }

                npcData.setScale(scale);
                return true;
            }
            case "attribute" -> {
                return handleAttributeEdit(sender, values, npcData);
            }
            case "equipment" -> {
                if (values.length < 2) {
                    send(sender, "Usage: " + keyword("equipment <slot> <material|clear|hand|offhand> [amount]"));
                    return false;
                }

                // The slot is resolved first, so "clear" on an invalid slot is reported as a slot
                // error.
                NpcEquipmentSlot slot = NpcEquipmentSlot.fromInput(values[0]);
                if (slot == null) {
                    send(sender, "Invalid slot. Use " + keyword("hand, off_hand, helmet, chestplate, leggings, boots") + ".");
                    return false;
                }

                String itemArg = values[1].toLowerCase(Locale.ROOT);
                // Removing the slot entry makes the NPC show nothing in that slot.
                if (itemArg.equals("clear")) {
                    npcData.getEquipment().remove(slot);
                    return true;
                }

                ItemStack item;
                // Copies the sender's held item from the main hand or the off hand. Console
                // senders are refused because they have no inventory.
                if (itemArg.equals("hand") || itemArg.equals("offhand")) {
                    if (!(sender instanceof Player player)) {
                        send(sender, "Only " + keyword("players") + " can copy held items.");
                        return false;
                    }
                    if (itemArg.equals("offhand")) {
                        item = player.getInventory().getItemInOffHand();
                    } else {
                        item = player.getInventory().getItemInMainHand();
                    }
                    if (item == null || item.getType().isAir()) {
                        send(sender, "Your selected hand has no item.");
                        return false;
                    }
                    // Cloned before setAmount so that forcing the amount to 1 changes the copy,
                    // not the stack the player is holding.
                    item = item.clone();
                    item.setAmount(1);
                } else {
                    // Matched by Bukkit material name. The optional amount must lie between 1 and
                    // that material's max stack size; for a material stacking to 16, "17" is
                    // rejected.
                    Material material = Material.matchMaterial(values[1]);
                    if (material == null || material.isAir()) {
                        send(sender, "Material not found: " + keyword(values[1]));
                        return false;
                    }

                    int amount = 1;
                    if (values.length >= 3) {
                        Integer parsedAmount = NpcParsers.parseInt(values[2]);
                        if (parsedAmount == null || parsedAmount <= 0 || parsedAmount > material.getMaxStackSize()) {
                            send(sender, "Amount must be between " + keyword("1") + " and "
                                    + keyword(String.valueOf(material.getMaxStackSize())) + ".");
                            return false;
                        }
                        amount = parsedAmount;
                    }
                    item = new ItemStack(material, amount);
                }

                npcData.getEquipment().put(slot, item);
                return true;
            }
            case "tablist" -> {
                Boolean toggle = parseToggleArg(sender, values, "tablist");
                if (toggle == null) {
                    return false;
                }

                // Only turning the tab list on is blocked for non-player types; turning it off is
                // always allowed. A type string that does not parse is not blocked.
                EntityType currentType = parseEntityType(npcData.getType());
                if (toggle && currentType != null && currentType != EntityType.PLAYER) {
                    send(sender, "Only " + keyword("player") + " NPC types can use " + keyword("tablist") + ".");
                    return false;
                }

                npcData.setShowInTab(toggle);
                return true;
            }
            default -> {
                sendEditUsage(sender);
                return false;
            }
        }
    }

    /**
     * The values are the tokens after the option name, and the last one is the partial token being
     * typed. Each branch suggests only at specific positions and returns an empty list elsewhere.
     * Options outside EDIT_OPTIONS return nothing.
     */
    private List<String> completeEditOptionValues(String option, String[] values, ResolvedNpc resolvedNpc) {
        if (!EDIT_OPTIONS.contains(option)) {
            return Collections.emptyList();
        }

        if (option.equals("actions")) {
            return completeActionEditValues(values, resolvedNpc);
        }

        if (option.equals("look_at_player") || option.equals("tablist") || option.equals("collidable")) {
            // A length of 0 or 1 means the first value is being typed. An empty array uses the
            // prefix "", so every choice is offered.
            if (values.length <= 1) {
                String prefix = values.length == 0 ? "" : values[0].toLowerCase(Locale.ROOT);
                return Arrays.asList("on", "off").stream()
                        .filter(value -> value.startsWith(prefix))
                        .collect(Collectors.toList());
            }
            return Collections.emptyList();
        }

        if (option.equals("visibility")) {
            if (values.length <= 1) {
                String prefix = values.length == 0 ? "" : values[0].toLowerCase(Locale.ROOT);
                return Arrays.asList("all", "permission_required").stream()
                        .filter(value -> value.startsWith(prefix))
                        .collect(Collectors.toList());
            }
            return Collections.emptyList();
        }

        if (option.equals("interaction_cooldown")) {
            if (values.length <= 1) {
                String prefix = values.length == 0 ? "" : values[0].toLowerCase(Locale.ROOT);
                return Arrays.asList("0", "250", "500", "1000", "2000").stream()
                        .filter(value -> value.startsWith(prefix))
                        .collect(Collectors.toList());
            }
            return Collections.emptyList();
        }

        if (option.equals("scale")) {
            if (values.length <= 1) {
                String prefix = values.length == 0 ? "" : values[0].toLowerCase(Locale.ROOT);
                return Arrays.asList("0.5", "1.0", "1.5", "2.0").stream()
                        .filter(value -> value.startsWith(prefix))
                        .collect(Collectors.toList());
            }
            return Collections.emptyList();
        }

        if (option.equals("look_range")) {
            if (values.length <= 1) {
                String prefix = values.length == 0 ? "" : values[0].toLowerCase(Locale.ROOT);
                return Arrays.asList("4", "8", "12", "16").stream()
                        .filter(value -> value.startsWith(prefix))
                        .collect(Collectors.toList());
            }
            return Collections.emptyList();
        }

        if (option.equals("attribute")) {
            return completeAttributeEditValues(values);
        }

        if (option.equals("type")) {
            // Uses the same filter as the type validation in applyEditOption, so only PLAYER or
            // spawnable types other than UNKNOWN are offered. Suggestions are lowercased and
            // sorted.
            if (values.length <= 1) {
                String prefix = values.length == 0 ? "" : values[0].toLowerCase(Locale.ROOT);
                return Arrays.stream(EntityType.values())
                        .filter(type -> type == EntityType.PLAYER || type.isSpawnable())
                        .filter(type -> type != EntityType.UNKNOWN)
                        .map(type -> type.name().toLowerCase(Locale.ROOT))
                        .filter(name -> name.startsWith(prefix))
                        .sorted()
                        .collect(Collectors.toList());
            }
            return Collections.emptyList();
        }

        if (option.equals("displayname")) {
            if (values.length <= 1) {
                String prefix = values.length == 0 ? "" : values[0].toLowerCase(Locale.ROOT);
                return Arrays.asList("@none", "reset", "%placeholder%").stream()
                        .filter(value -> value.startsWith(prefix))
                        .collect(Collectors.toList());
            }
            return Collections.emptyList();
        }

        if (option.equals("glow")) {
            if (values.length <= 1) {
                String prefix = values.length == 0 ? "" : values[0].toLowerCase(Locale.ROOT);
                return Arrays.asList("on", "off").stream()
                        .filter(value -> value.startsWith(prefix))
                        .collect(Collectors.toList());
            }
            // For the second token, only real colors are listed; isColor excludes formatting codes
            // such as bold.
            if (values.length == 2) {
                String prefix = values[1].toLowerCase(Locale.ROOT);
                return Arrays.stream(ChatColor.values())
                        .filter(ChatColor::isColor)
                        .map(color -> color.name().toLowerCase(Locale.ROOT))
                        .filter(name -> name.startsWith(prefix))
                        .collect(Collectors.toList());
            }
            return Collections.emptyList();
        }

        if (option.equals("equipment")) {
            if (values.length <= 1) {
                String prefix = values.length == 0 ? "" : values[0].toLowerCase(Locale.ROOT);
                return Arrays.stream(NpcEquipmentSlot.values())
                        .map(NpcEquipmentSlot::asUserInputName)
                        .filter(slot -> slot.startsWith(prefix))
                        .collect(Collectors.toList());
            }
            if (values.length == 2) {
                String prefix = values[1].toLowerCase(Locale.ROOT);
                // Merges the keywords with every non-air item material in a set, which removes
                // duplicates. The matches are sorted and capped at 80 so a short prefix like "s"
                // doesn't flood the client.
                Set<String> suggestions = new HashSet<>();
                suggestions.add("clear");
                suggestions.add("hand");
                suggestions.add("offhand");
                suggestions.addAll(Arrays.stream(Material.values())
                        .filter(material -> material.isItem() && !material.isAir())
                        .map(material -> material.name().toLowerCase(Locale.ROOT))
                        .collect(Collectors.toSet()));
                return suggestions.stream()
                        .filter(value -> value.startsWith(prefix))
                        .sorted()
                        .limit(80)
                        .collect(Collectors.toList());
            }
            return Collections.emptyList();
        }

        // Completes only the fourth token, the optional world slot. The prefix is compared
        // case-insensitively, but world names are returned in their own case.
        if (option.equals("move_to") && values.length == 4) {
            String prefix = values[3].toLowerCase(Locale.ROOT);
            return Bukkit.getWorlds().stream()
                    .map(WorldInfo::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                    .collect(Collectors.toList());
        }

        // Suggests the special tokens plus the names of online players. Matching and sorting
        // ignore case, so "al" also matches a player named "Alex".
        if (option.equals("skin")) {
            String prefix = values.length == 0 ? "" : values[0].toLowerCase(Locale.ROOT);
            Set<String> suggestions = new HashSet<>();
            suggestions.add("reset");
            suggestions.add(MIRROR_SKIN_TOKEN);
            suggestions.add(TEXTURE_SKIN_TOKEN);
            suggestions.add("%placeholder%");
            Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .forEach(suggestions::add);
            // Only the first token is completed; nothing is suggested after it, such as the URL
            // after @texturl.
            if (values.length >= 2) {
                return Collections.emptyList();
            }
            return suggestions.stream()
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .collect(Collectors.toList());
        }

        return Collections.emptyList();
    }

    /**
     * Accepts "list <attr>" and "set <attr> <value>" with exact token counts. "list" only reports
     * the current value and returns false because nothing changed. Attribute names go through
     * normalizeAttributeName, so "on-fire" and "onfire" both work.
     */
    private boolean handleAttributeEdit(CommandSender sender, String[] values, NpcData npcData) {
        if (values.length == 0) {
            sendAttributeUsage(sender);
            return false;
        }

        String mode = values[0].toLowerCase(Locale.ROOT);
        if (mode.equals("list")) {
            if (values.length != 2) {
                send(sender, "Usage: " + keyword("attribute list <invisible|shaking|pose|on_fire>"));
                return false;
            }

            String attribute = normalizeAttributeName(values[1]);
            if (attribute == null) {
                send(sender, "Invalid attribute. Use "
                        + keyword("invisible") + ", "
                        + keyword("shaking") + ", "
                        + keyword("pose") + ", "
                        + keyword("on_fire") + ".");
                return false;
            }

            send(sender, "Attribute " + keyword(attribute) + " is "
                    + keyword(describeAttributeValue(attribute, npcData)) + ".");
            return false;
        }

        if (!mode.equals("set")) {
            sendAttributeUsage(sender);
            return false;
        }

        if (values.length != 3) {
            sendAttributeUsage(sender);
            return false;
        }

        String attribute = normalizeAttributeName(values[1]);
        if (attribute == null) {
            send(sender, "Invalid attribute. Use "
                    + keyword("invisible") + ", "
                    + keyword("shaking") + ", "
                    + keyword("pose") + ", "
                    + keyword("on_fire") + ".");
            return false;
        }

        // The pose takes a pose name instead of on/off, so it is handled before the on/off parse
        // that the three flag attributes share.
        if (attribute.equals("pose")) {
            NpcPose pose = parsePose(values[2]);
            if (pose == null) {
                send(sender, "Pose must be "
                        + keyword("crouching")
                        + ", " + keyword("sitting")
                        + ", " + keyword("sleeping")
                        + ", " + keyword("standing")
                        + ", or " + keyword("swimming") + ".");
                return false;
            }
            npcData.setAttributePose(pose);
            send(sender, "Set " + keyword("pose") + " to " + keyword(pose.key()) + ".");
            return true;
        }

        // Only the words on and off are accepted here, in any case.
        Boolean toggle = parseOnOff(values[2]);
        if (toggle == null) {
            send(sender, "Use " + keyword("on") + " or " + keyword("off") + ".");
            return false;
        }

        switch (attribute) {
            case "invisible" -> npcData.setAttributeInvisible(toggle);
            case "shaking" -> npcData.setAttributeShaking(toggle);
            case "on_fire" -> npcData.setAttributeOnFire(toggle);
            default -> {
                sendAttributeUsage(sender);
                return false;
            }
        }
        send(sender, "Set " + keyword(attribute) + " to " + keyword(toggle ? "on" : "off") + ".");
        return true;
    }

    /**
     * Follows the same token positions as handleAttributeEdit: the mode first, then the attribute,
     * then a value for "set" only. For a pose the values are pose names; for the other attributes
     * they are on and off.
     */
    private List<String> completeAttributeEditValues(String[] values) {
        if (values.length <= 1) {
            String prefix = values.length == 0 ? "" : values[0].toLowerCase(Locale.ROOT);
            return Arrays.asList("set", "list").stream()
                    .filter(value -> value.startsWith(prefix))
                    .collect(Collectors.toList());
        }

        String mode = values[0].toLowerCase(Locale.ROOT);
        if (mode.equals("list")) {
            if (values.length == 2) {
                String prefix = values[1].toLowerCase(Locale.ROOT);
                return Arrays.asList("invisible", "shaking", "pose", "on_fire").stream()
                        .filter(value -> value.startsWith(prefix))
                        .collect(Collectors.toList());
            }
            return Collections.emptyList();
        }

        if (!mode.equals("set")) {
            return Collections.emptyList();
        }

        if (values.length == 2) {
            String prefix = values[1].toLowerCase(Locale.ROOT);
            return Arrays.asList("invisible", "shaking", "pose", "on_fire").stream()
                    .filter(value -> value.startsWith(prefix))
                    .collect(Collectors.toList());
        }

        if (values.length == 3) {
            String attribute = normalizeAttributeName(values[1]);
            if (attribute == null) {
                return Collections.emptyList();
            }
            String prefix = values[2].toLowerCase(Locale.ROOT);
            if (attribute.equals("pose")) {
                return Arrays.asList("crouching", "sitting", "sleeping", "standing", "swimming").stream()
                        .filter(value -> value.startsWith(prefix))
                        .collect(Collectors.toList());
            }
            if (attribute.equals("invisible") || attribute.equals("shaking") || attribute.equals("on_fire")) {
                return Arrays.asList("on", "off").stream()
                        .filter(value -> value.startsWith(prefix))
                        .collect(Collectors.toList());
            }
            return Collections.emptyList();
        }

        return Collections.emptyList();
    }

    /**
     * Trims, lowercases and turns '-' into '_'. For example, " On-Fire " becomes "on_fire" and
     * "onfire" is accepted as an alias. Any other name gives null, which callers report as an
     * invalid attribute.
     */
    private String normalizeAttributeName(String input) {
        if (input == null) {
            return null;
        }
        String normalized = input.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        return switch (normalized) {
            case "invisible" -> "invisible";
            case "shaking" -> "shaking";
            case "pose" -> "pose";
            case "on_fire", "onfire" -> "on_fire";
            default -> null;
        };
    }

    /**
     * Formats the stored value the same way users enter it: on/off for flags and the pose key for
     * the pose.
     */
    private String describeAttributeValue(String attribute, NpcData npcData) {
        return switch (attribute) {
            case "invisible" -> npcData.isAttributeInvisible() ? "on" : "off";
            case "shaking" -> npcData.isAttributeShaking() ? "on" : "off";
            case "pose" -> npcData.getAttributePose().key();
            case "on_fire" -> npcData.isAttributeOnFire() ? "on" : "off";
            default -> "<unknown>";
        };
    }

    /**
     * Uses the same normalization as attribute names, so " Sleeping " maps to SLEEPING. Anything
     * outside the five poses gives null.
     */
    private NpcPose parsePose(String input) {
        if (input == null) {
            return null;
        }
        String normalized = input.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        return switch (normalized) {
            case "crouching" -> NpcPose.CROUCHING;
            case "sitting" -> NpcPose.SITTING;
            case "sleeping" -> NpcPose.SLEEPING;
            case "standing" -> NpcPose.STANDING;
            case "swimming" -> NpcPose.SWIMMING;
            default -> null;
        };
    }

    private Boolean parseOnOff(String input) {
        if (input == null) {
            return null;
        }
        if (input.equalsIgnoreCase("on")) {
            return true;
        }
        if (input.equalsIgnoreCase("off")) {
            return false;
        }
        return null;
    }

    private void sendAttributeUsage(CommandSender sender) {
        send(sender, "Usage: "
                + keyword("attribute set <invisible|shaking|pose|on_fire> <on|off>")
                + " or "
                + keyword("attribute set pose <crouching|sitting|sleeping|standing|swimming>")
                + " or "
                + keyword("attribute list <invisible|shaking|pose|on_fire>") + ".");
    }

    /**
     * Accepts "list [click]" or "<click> <subcommand> ...". Line numbers are 1-based for the user
     * and converted to list indexes here. Changes go directly into the list returned by
     * npcData.getActions, and only a subcommand that changed it returns true.
     */
    private boolean handleActionEdit(CommandSender sender, ResolvedNpc resolvedNpc, String[] values) {
        NpcData npcData = resolvedNpc.npcData();
        if (values.length == 0) {
            sendActionUsage(sender);
            return false;
        }

        String firstToken = values[0].toLowerCase(Locale.ROOT);
        if (firstToken.equals("list")) {
            if (values.length == 1) {
                sendAllActionLists(sender, npcData);
                return false;
            }

            // "list" with a click type shows just that trigger; without one, every click type is
            // listed in enum order.
            NpcClickType listedClickType = NpcClickType.fromInput(values[1]);
            if (listedClickType == null) {
                send(sender, "Invalid click type. Use "
                        + keyword("left_click") + ", "
                        + keyword("right_click") + ", or "
                        + keyword("any_click") + ".");
                return false;
            }

            sendActionList(sender, npcData.getName(), listedClickType, npcData.getActions(listedClickType));
            return false;
        }

        // Any first token other than "list" must be a click type. A bad one gets the general
        // actions usage, and a bare click type gets that trigger's subcommand list.
        NpcClickType clickType = NpcClickType.fromInput(firstToken);
        if (clickType == null) {
            sendActionUsage(sender);
            return false;
        }
        if (values.length == 1) {
            sendActionTriggerUsage(sender, clickType);
            return false;
        }

        List<NpcAction> actionList = npcData.getActions(clickType);
        String subcommand = values[1].toLowerCase(Locale.ROOT);
        switch (subcommand) {
            case "list" -> {
                sendActionList(sender, npcData.getName(), clickType, actionList);
                return false;
            }
            case "clear" -> {
                actionList.clear();
                send(sender, "Cleared actions for " + keyword(clickType.key()) + ".");
                return true;
            }
            case "add" -> {
                if (values.length < 3) {
                    send(sender, "Usage: " + keyword("actions <click> add <type> [value]"));
                    return false;
                }

                NpcActionType actionType = NpcActionType.fromInput(values[2]);
                if (actionType == null) {
                    sendActionTypes(sender);
                    return false;
                }

                // The value is every token after the type, joined with spaces, or "" when there
                // are none. The confirmation reports the new size, which is the 1-based number of
                // the appended line.
                String actionValue = values.length >= 4 ? joinFrom(values, 3) : "";
                actionList.add(new NpcAction(actionType, actionValue));
                send(sender, "Added line " + keyword(String.valueOf(actionList.size())) + " ("
                        + keyword(actionType.key()) + ") to " + keyword(clickType.key()) + ".");
                return true;
            }
            case "add_before" -> {
                if (values.length < 4) {
                    send(sender, "Usage: " + keyword("actions <click> add_before <line> <type> [value]"));
                    return false;
                }

                int maxLine = Math.max(1, actionList.size() + 1);
                Integer line = parseActionLine(values[2], 1, maxLine);
                if (line == null) {
                    send(sender, "Line must be between " + keyword("1") + " and "
                            + keyword(String.valueOf(maxLine)) + ".");
                    return false;
                }

                NpcActionType actionType = NpcActionType.fromInput(values[3]);
                if (actionType == null) {
                    sendActionTypes(sender);
                    return false;
                }

                String actionValue = values.length >= 5 ? joinFrom(values, 4) : "";
                int index = Math.max(0, Math.min(actionList.size(), line - 1));
                actionList.add(index, new NpcAction(actionType, actionValue));
                send(sender, "Inserted line " + keyword(String.valueOf(index + 1)) + " ("
                        + keyword(actionType.key()) + ") in " + keyword(clickType.key()) + ".");
                return true;
            }
            case "add_after" -> {
                if (values.length < 4) {
                    send(sender, "Usage: " + keyword("actions <click> add_after <line> <type> [value]"));
                    return false;
                }

                int maxLine = Math.max(1, actionList.size());
                Integer line = parseActionLine(values[2], 1, maxLine);
                if (line == null) {
                    send(sender, "Line must be between " + keyword("1") + " and "
                            + keyword(String.valueOf(maxLine)) + ".");
                    return false;
                }

                NpcActionType actionType = NpcActionType.fromInput(values[3]);
                if (actionType == null) {
                    sendActionTypes(sender);
                    return false;
                }

                String actionValue = values.length >= 5 ? joinFrom(values, 4) : "";
                int index = Math.max(0, Math.min(actionList.size(), line));
                actionList.add(index, new NpcAction(actionType, actionValue));
                send(sender, "Inserted line " + keyword(String.valueOf(index + 1)) + " ("
                        + keyword(actionType.key()) + ") in " + keyword(clickType.key()) + ".");
                return true;
            }
            case "set" -> {
                if (values.length < 4) {
                    send(sender, "Usage: " + keyword("actions <click> set <line> <type> [value]"));
                    return false;
                }

                // An empty list is rejected up front, because the range 1..0 would otherwise
                // produce the confusing message "between 1 and 0".
                if (actionList.isEmpty()) {
                    send(sender, "No actions to set for " + keyword(clickType.key()) + ".");
                    return false;
                }

                Integer line = parseActionLine(values[2], 1, actionList.size());
                if (line == null) {
                    send(sender, "Line must be between " + keyword("1") + " and "
                            + keyword(String.valueOf(actionList.size())) + ".");
                    return false;
                }

                NpcActionType actionType = NpcActionType.fromInput(values[3]);
                if (actionType == null) {
                    sendActionTypes(sender);
                    return false;
                }

                String actionValue = values.length >= 5 ? joinFrom(values, 4) : "";
                // Replaces both the type and the value of the line, since NpcAction is rebuilt
                // rather than edited.
                actionList.set(line - 1, new NpcAction(actionType, actionValue));
                send(sender, "Updated line " + keyword(String.valueOf(line)) + " to "
                        + keyword(actionType.key()) + " on " + keyword(clickType.key()) + ".");
                return true;
            }
            case "remove" -> {
                if (values.length < 3) {
                    send(sender, "Usage: " + keyword("actions <click> remove <line>"));
                    return false;
                }

                if (actionList.isEmpty()) {
                    send(sender, "No actions to remove for " + keyword(clickType.key()) + ".");
                    return false;
                }

                Integer line = parseActionLine(values[2], 1, actionList.size());
                if (line == null) {
                    send(sender, "Line must be between " + keyword("1") + " and "
                            + keyword(String.valueOf(actionList.size())) + ".");
                    return false;
                }

                // The removed action is returned so its type can be named in the confirmation;
                // later lines shift up by one.
                NpcAction removed = actionList.remove(line - 1);
                send(sender, "Removed line " + keyword(String.valueOf(line)) + " ("
                        + keyword(removed.getType().key()) + ") from " + keyword(clickType.key()) + ".");
                return true;
            }
            case "move_up" -> {
                if (values.length < 3) {
                    send(sender, "Usage: " + keyword("actions <click> move_up <line>"));
                    return false;
                }

                if (actionList.size() < 2) {
                    send(sender, "Need at least " + keyword("2") + " actions to move lines.");
                    return false;
                }

                Integer line = parseActionLine(values[2], 2, actionList.size());
                if (line == null) {
                    send(sender, "Line must be between " + keyword("2") + " and "
                            + keyword(String.valueOf(actionList.size())) + ".");
                    return false;
                }

                Collections.swap(actionList, line - 1, line - 2);
                send(sender, "Moved line " + keyword(String.valueOf(line)) + " up.");
                return true;
            }
            case "move_down" -> {
                if (values.length < 3) {
                    send(sender, "Usage: " + keyword("actions <click> move_down <line>"));
                    return false;
                }

                if (actionList.size() < 2) {
                    send(sender, "Need at least " + keyword("2") + " actions to move lines.");
                    return false;
                }

                Integer line = parseActionLine(values[2], 1, actionList.size() - 1);
                if (line == null) {
                    send(sender, "Line must be between " + keyword("1") + " and "
                            + keyword(String.valueOf(actionList.size() - 1)) + ".");
                    return false;
                }

                Collections.swap(actionList, line - 1, line);
                send(sender, "Moved line " + keyword(String.valueOf(line)) + " down.");
                return true;
            }
            default -> {
                sendActionTriggerUsage(sender, clickType);
                return false;
            }
        }
    }

    private List<String> completeActionEditValues(String[] values, ResolvedNpc resolvedNpc) {
        if (values.length <= 1) {
            String prefix = values.length == 0 ? "" : values[0].toLowerCase(Locale.ROOT);
            Set<String> suggestions = new HashSet<>();
            suggestions.add("list");
            suggestions.addAll(collectClickTypeKeys());
            return filterAndSort(suggestions, prefix);
        }

        String firstToken = values[0].toLowerCase(Locale.ROOT);
        if (firstToken.equals("list")) {
            if (values.length == 2) {
                return filterAndSort(collectClickTypeKeys(), values[1].toLowerCase(Locale.ROOT));
            }
            return Collections.emptyList();
        }

        NpcClickType clickType = NpcClickType.fromInput(firstToken);
        if (clickType == null) {
            return Collections.emptyList();
        }

        if (values.length == 2) {
            String prefix = values[1].toLowerCase(Locale.ROOT);
            return filterAndSort(ACTION_EDIT_SUBCOMMANDS, prefix);
        }

        List<NpcAction> actionList = resolvedNpc == null
                ? Collections.emptyList()
                : resolvedNpc.npcData().getActions(clickType);
        int size = actionList.size();
        String subcommand = values[1].toLowerCase(Locale.ROOT);
        switch (subcommand) {
            case "add" -> {
                if (values.length == 3) {
                    return completeActionType(values[2].toLowerCase(Locale.ROOT));
                }
                return Collections.emptyList();
            }
            case "add_before" -> {
                if (values.length == 3) {
                    return completeLineNumbers(values[2].toLowerCase(Locale.ROOT), 1, Math.max(1, size + 1));
                }
                if (values.length == 4) {
                    return completeActionType(values[3].toLowerCase(Locale.ROOT));
                }
                return Collections.emptyList();
            }
            case "add_after" -> {
                if (values.length == 3) {
                    return completeLineNumbers(values[2].toLowerCase(Locale.ROOT), 1, Math.max(1, size));
                }
                if (values.length == 4) {
                    return completeActionType(values[3].toLowerCase(Locale.ROOT));
                }
                return Collections.emptyList();
            }
            case "set" -> {
                if (values.length == 3) {
                    return completeLineNumbers(values[2].toLowerCase(Locale.ROOT), 1, size);
                }
                if (values.length == 4) {
                    return completeActionType(values[3].toLowerCase(Locale.ROOT));
                }
                return Collections.emptyList();
            }
            case "remove" -> {
                if (values.length == 3) {
                    return completeLineNumbers(values[2].toLowerCase(Locale.ROOT), 1, size);
                }
                return Collections.emptyList();
            }
            case "move_up" -> {
                if (values.length == 3) {
                    return completeLineNumbers(values[2].toLowerCase(Locale.ROOT), 2, size);
                }
                return Collections.emptyList();
            }
            case "move_down" -> {
                if (values.length == 3) {
                    return completeLineNumbers(values[2].toLowerCase(Locale.ROOT), 1, Math.max(0, size - 1));
                }
                return Collections.emptyList();
            }
            default -> {
                return Collections.emptyList();
            }
        }
    }

    /**
     * Collects each click type's key, the form users type and the form shown in messages.
     */
    private Set<String> collectClickTypeKeys() {
        Set<String> keys = new HashSet<>();
        for (NpcClickType clickType : NpcClickType.values()) {
            keys.add(clickType.key());
        }
        return keys;
    }

    /**
     * Generates every number in the range and keeps those starting with the prefix. For 1..12 with
     * the prefix "1", that gives 1, 10, 11 and 12. An empty range, such as set on an empty list,
     * gives no suggestions.
     */
    private List<String> completeLineNumbers(String prefix, int minInclusive, int maxInclusive) {
        if (maxInclusive < minInclusive) {
            return Collections.emptyList();
        }
        List<String> suggestions = new ArrayList<>();
        for (int i = minInclusive; i <= maxInclusive; i++) {
            suggestions.add(String.valueOf(i));
        }
        return suggestions.stream()
                .filter(value -> value.startsWith(prefix))
                .collect(Collectors.toList());
    }

    private List<String> completeActionType(String prefix) {
        Set<String> suggestions = new HashSet<>();
        for (NpcActionType actionType : NpcActionType.values()) {
            suggestions.add(actionType.key());
        }
        return filterAndSort(suggestions, prefix);
    }

    /**
     * The prefix match is case-sensitive, so callers pass lowercased prefixes. The sort ignores
     * case.
     */
    private List<String> filterAndSort(Set<String> values, String prefix) {
        return values.stream()
                .filter(value -> value.startsWith(prefix))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .collect(Collectors.toList());
    }

    /**
     * Returns null both for non-numbers and for values outside the inclusive range, so callers
     * send one range message for either problem.
     */
    private Integer parseActionLine(String raw, int minInclusive, int maxInclusive) {
        Integer line = NpcParsers.parseInt(raw);
        if (line == null || line < minInclusive || line > maxInclusive) {
            return null;
        }
        return line;
    }

    /**
     * Returns "" when no tokens remain, so optional action values and permissions default to empty
     * without an index check.
     */
    private String joinFrom(String[] values, int fromIndex) {
        if (fromIndex >= values.length) {
            return "";
        }
        return String.join(" ", Arrays.copyOfRange(values, fromIndex, values.length)).trim();
    }

    /**
     * Keys are sorted alphabetically and separated by the themed separator from messages.guiText.
     */
    private void sendActionTypes(CommandSender sender) {
        String joined = Arrays.stream(NpcActionType.values())
                .map(NpcActionType::key)
                .sorted(Comparator.naturalOrder())
                .map(this::keyword)
                .collect(Collectors.joining(messages.guiText("{muted}, ")));
        send(sender, "Action types: " + joined);
    }

    private void sendAllActionLists(CommandSender sender, NpcData npcData) {
        for (NpcClickType clickType : NpcClickType.values()) {
            sendActionList(sender, npcData.getName(), clickType, npcData.getActions(clickType));
        }
    }

    /**
     * Entries with no action or no type are skipped, but numbering still uses the list index, so
     * the shown numbers match the lines that set, remove and move refer to.
     */
    private void sendActionList(CommandSender sender, String npcName, NpcClickType clickType, List<NpcAction> actionList) {
        if (actionList.isEmpty()) {
            send(sender, "Actions for " + keyword(npcName) + " on " + keyword(clickType.key())
                    + ": " + keyword("<empty>"));
            return;
        }

        send(sender, "Actions for " + keyword(npcName) + " on " + keyword(clickType.key()) + ":");
        for (int i = 0; i < actionList.size(); i++) {
            NpcAction action = actionList.get(i);
            if (action == null || action.getType() == null) {
                continue;
            }

            String value = action.getValue() == null || action.getValue().isBlank()
                    ? keyword("<empty>")
                    : action.getValue();
            send(sender, keyword(String.valueOf(i + 1)) + ". "
                    + keyword(action.getType().key()) + " " + value);
        }
    }

    private void sendActionUsage(CommandSender sender) {
        send(sender, "Usage: " + keyword("actions <left_click|right_click|any_click> <list|add|add_before|add_after|set|remove|move_up|move_down|clear> ...")
                + " or " + keyword("actions list [click_type]"));
    }

    private void sendActionTriggerUsage(CommandSender sender, NpcClickType clickType) {
        send(sender, "Actions for " + keyword(clickType.key()) + ": "
                + keyword("list") + ", "
                + keyword("add") + ", "
                + keyword("add_before") + ", "
                + keyword("add_after") + ", "
                + keyword("set") + ", "
                + keyword("remove") + ", "
                + keyword("move_up") + ", "
                + keyword("move_down") + ", "
                + keyword("clear") + ".");
    }

    private void sendUsage(CommandSender sender) {
        send(sender, "Use "
                + keyword("/fonpc create <name>") + ", "
                + keyword("/fonpc copy <npc to copy> <name of new npc>") + ", "
                + keyword("/fonpc teleport <name>") + ", "
                + keyword("/fonpc edit <name> <option> ...") + ", "
                + keyword("/fonpc convert <plugin>") + ", "
                + keyword("/fonpc editor [name]") + ", "
                + keyword("/fonpc remove <name>") + ", "
                + keyword("/fonpc list") + ", "
                + keyword("/fonpc info <name>") + ", "
                + keyword("/fonpc movement ...") + ", "
                + keyword("/fonpc start_movement <npc> <movement>") + ", "
                + keyword("/fonpc stop_movement <npc>") + ", "
                + keyword("/fonpc movement_status <npc>") + ", "
                + keyword("/fonpc debug <name>") + ", "
                + keyword("/fonpc version") + ".");
    }

    /**
     * The NPC name is resolved from the arguments starting at index 1. The visual is removed and
     * spawned again from the stored data, with no save and no data change. The spawn result
     * decides which message is sent.
     */
    private void handleDebug(CommandSender sender, String[] args) {
        if (args.length < 2) {
            send(sender, "Usage: " + keyword("/fonpc debug <npc name>"));
            return;
        }

        ResolvedNpc resolvedNpc = lifecycleHandler.resolveExistingNpcFromArgs(args, 1);
        if (resolvedNpc == null) {
            // Echoes every token after "debug", so a multi-word name is shown in full.
            String attemptedName = String.join(" ", slice(args, 1)).trim();
            send(sender, "NPC " + keyword(attemptedName) + " was not found.");
            return;
        }

        visuals.removeNpc(resolvedNpc.npcKey());
        boolean reloaded = visuals.spawnOrUpdateNpc(resolvedNpc.npcKey(), resolvedNpc.npcData());
        if (reloaded) {
            send(sender, "Reloaded NPC " + keyword(resolvedNpc.npcData().getName()) + ".");
        } else {
            send(sender, "Attempted to reload " + keyword(resolvedNpc.npcData().getName())
                    + ", but it failed to spawn. Check console logs.");
        }
    }

    /**
     * Config, messages and templates are reloaded first, because the new input GUI service is
     * built from them and then handed to the editor before its own reload. NPC and movement files
     * are not re-read; the in-memory maps stay as they are. A RuntimeException is logged and
     * reported to the sender.
     */
    private void handleReload(CommandSender sender) {
        try {
            plugin.reloadConfig();
            messages.reload();
            dialogTemplates.reload();
            inputGuiService = createInputGuiService();
            editorGuiManager.setInputGuiService(inputGuiService);
            visuals.reloadSettings();
            editorGuiManager.reload();
            send(sender, messages.message("general.reload-success", "{good}Reloaded{muted} config, messages, and GUI files."));
        } catch (RuntimeException exception) {
            messages.logWarning("Reload failed: " + exception.getMessage(), exception);
            send(sender, messages.message("general.reload-failed", "{bad}Reload failed{muted}. Check console."));
        }
    }

    /**
     * Requires exactly one argument. The word "all" is checked first and clears every cooldown;
     * anything else must be the exact name of an online player, because cooldowns are kept only in
     * memory. The cleared count is reported in both cases.
     */
    private void handleResetCooldown(CommandSender sender, String[] args) {
        if (args.length != 2) {
            messages.sendKey(sender, "cooldowns.usage", "{muted}Usage: {theme}/fonpcadmin resetcooldown <player|all>");
            return;
        }

        if (args[1].equalsIgnoreCase("all")) {
            int count = actionExecutor.clearAllCooldowns();
            messages.sendKey(sender, "cooldowns.cleared-all",
                    "{good}Cleared{muted} all NPC interaction cooldowns ({theme}{count}{muted}).",
                    Map.of("count", String.valueOf(count)));
            return;
        }

        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            messages.sendKey(sender, "cooldowns.player-not-found",
                    "{bad}Player not found{muted}. Target must be online because cooldowns are memory-only.");
            return;
        }

        int count = actionExecutor.clearCooldownsForPlayer(target.getUniqueId());
        messages.sendKey(sender, "cooldowns.cleared-player",
                "{good}Cleared{muted} NPC interaction cooldowns for {theme}{player}{muted} ({theme}{count}{muted}).",
                Map.of(
                        "player", target.getName(),
                        "count", String.valueOf(count)
                ));
    }

    /**
     * Version output and any update notice come entirely from the update checker.
     */
    private void sendVersionInfo(CommandSender sender) {
        updateChecker.sendVersion(sender);
    }

    private void sendEditUsage(CommandSender sender) {
        send(sender, "Edit options: "
                + keyword("move_here") + ", " + keyword("move_to") + ", "
                + keyword("rotate") + ", " + keyword("look_at_player") + ", "
                + keyword("look_range") + ", " + keyword("type") + ", "
                + keyword("displayname") + ", " + keyword("skin") + ", "
                + keyword("glow") + ", " + keyword("collidable") + ", "
                + keyword("visibility") + ", " + keyword("interaction_cooldown") + ", "
                + keyword("scale") + ", " + keyword("attribute") + ", "
                + keyword("equipment") + ", " + keyword("tablist") + ", "
                + keyword("actions") + ".");
    }

    /**
     * Every plain message goes through the message service, so prefixes and color styling are
     * applied in one place.
     */
    private void send(CommandSender sender, String message) {
        messages.send(sender, message);
    }

    /**
     * Highlights a token with the theme the message service defines.
     */
    private String keyword(String text) {
        return messages.keyword(text);
    }

    /**
     * Returns an empty array instead of throwing when fromIndex is past the end, for example when
     * "debug" is given no further arguments.
     */
    private String[] slice(String[] input, int fromIndex) {
        if (fromIndex >= input.length) {
            return new String[0];
        }
        return Arrays.copyOfRange(input, fromIndex, input.length);
    }

    /**
     * Returns null after it has already sent the usage or error message, so callers can simply
     * return false.
     */
    private Boolean parseToggleArg(CommandSender sender, String[] values, String option) {
        if (values.length < 1) {
            send(sender, "Usage: " + keyword(option + " <on|off>"));
            return null;
        }
        Boolean parsed = NpcParsers.parseBoolean(values[0]);
        if (parsed == null) {
            send(sender, "Use " + keyword("on") + " or " + keyword("off") + ".");
            return null;
        }
        return parsed;
    }

    /**
     * Trims, uppercases with Locale.ROOT and turns '-' and ' ' into '_' before valueOf. For
     * example, "glow squid" becomes GLOW_SQUID. Blank input and unknown names give null instead of
     * throwing.
     */
    private EntityType parseEntityType(String input) {
        if (input == null || input.isBlank()) {
            return null;
        }
        String normalized = input.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        try {
            return EntityType.valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Normalizes with the storage's own key function, so lookups match the keys the profiles were
     * loaded and saved under. Input that normalizes to null finds no profile.
     */
    private MovementProfile resolveMovementProfile(String input) {
        String key = NpcMovementStorage.normalizeKey(input);
        if (key == null) {
            return null;
        }
        return movementProfiles.get(key);
    }

    /**
     * Formats with two decimals and Locale.US, so the decimal point is always '.'; for example,
     * 3.14159 becomes "3.14".
     */
    private String fmt(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

}
