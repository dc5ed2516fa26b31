/*
 * Drives a set of chest-inventory menus for browsing, creating, editing and deleting NPCs and
 * their click actions. Each menu is tagged with its own InventoryHolder class that carries the NPC
 * key, page and content slots, and onInventoryClick routes clicks by holder type to one handler
 * per menu. Handlers change the shared NpcData in npcMap, save it through storage, respawn it
 * through visuals and then reopen a menu. Typed values come from InputGuiService dialogs or, when
 * a dialog cannot open, from a chat prompt parked in pendingInputByPlayer; both paths end in
 * applyChatInput. Per-player maps hold the last browser page, search filters, pending prompts and
 * a flag that keeps menu-to-menu switches from counting as a real close.
 */
package me.norrerio.foNPC.command;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import me.norrerio.foNPC.input.DialogPrompt;
import me.norrerio.foNPC.input.InputGuiService;
import me.norrerio.foNPC.model.NpcAction;
import me.norrerio.foNPC.model.NpcActionType;
import me.norrerio.foNPC.model.NpcClickType;
import me.norrerio.foNPC.model.NpcData;
import me.norrerio.foNPC.model.NpcPose;
import me.norrerio.foNPC.model.NpcVisibilityMode;
import me.norrerio.foNPC.service.MessageService;
import me.norrerio.foNPC.service.NpcActionExecutor;
import me.norrerio.foNPC.storage.NpcStorage;
import me.norrerio.foNPC.util.NpcNames;
import me.norrerio.foNPC.util.NpcParsers;
import me.norrerio.foNPC.util.NpcPlaceholderResolver;
import me.norrerio.foNPC.visual.NpcVisualManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds no NPC data of its own. npcMap and npcFileMap come from the caller and are changed in
 * place, so an NPC added or deleted here is seen by every other holder of those maps. Per-player
 * state lives in the UUID-keyed maps below and is dropped on quit or shutdown.
 */
final class NpcEditorGuiManager implements Listener {
    /**
     * Count of default content slots, 0 through 35, which are the first four rows of a nine-column
     * inventory; each browser filters this list against its reserved slots when no usable
     * content-slots list is configured.
     */
    private static final int LIST_PAGE_SIZE = 36;

    /**
     * Fallback slots for editor items; NpcEditorGuiConfig may move any of them. With the default
     * six rows, slots 10 to 16, 19 to 25 and 28 to 33 lie inside the border that fillBorder
     * paints.
     */
    private static final int SLOT_MOVE_HERE = 10;
    private static final int SLOT_ROTATE = 11;
    private static final int SLOT_LOOK_AT = 12;
    private static final int SLOT_TYPE = 13;
    private static final int SLOT_SKIN = 14;
    private static final int SLOT_DISPLAY_NAME = 15;
    private static final int SLOT_TABLIST = 16;

    private static final int SLOT_GLOW = 19;
    private static final int SLOT_GLOW_COLOR = 20;
    private static final int SLOT_COLLIDABLE = 21;
    private static final int SLOT_VISIBILITY = 22;
    private static final int SLOT_VISIBILITY_PERMISSION = 23;
    private static final int SLOT_COOLDOWN = 24;
    private static final int SLOT_SCALE = 25;

    private static final int SLOT_POSE = 28;
    private static final int SLOT_ATTR_INVISIBLE = 29;
    private static final int SLOT_ATTR_SHAKING = 30;
    private static final int SLOT_ATTR_FIRE = 31;
    private static final int SLOT_LOOK_RANGE = 32;
    private static final int SLOT_ACTIONS = 33;

    /**
     * These three fall in the bottom border row of a six-row editor; they still show because items
     * are placed after fillBorder and overwrite the pane in that slot.
     */
    private static final int SLOT_BACK = 48;
    private static final int SLOT_REFRESH = 49;
    private static final int SLOT_DELETE = 50;

    /**
     * Maps each editor action key to its config path and fallback slot. editorActionKey scans it
     * on every editor click to turn the clicked slot back into a key, so a new entry also needs a
     * case in handleEditorClick and an item in openEditor.
     */
    private static final Map<String, ActionSlot> EDITOR_ACTIONS = Map.ofEntries(
            Map.entry("move-here", new ActionSlot("editor.items.move-here", SLOT_MOVE_HERE)),
            Map.entry("rotate", new ActionSlot("editor.items.rotate", SLOT_ROTATE)),
            Map.entry("look-at", new ActionSlot("editor.items.look-at", SLOT_LOOK_AT)),
            Map.entry("type", new ActionSlot("editor.items.type", SLOT_TYPE)),
            Map.entry("skin", new ActionSlot("editor.items.skin", SLOT_SKIN)),
            Map.entry("display-name", new ActionSlot("editor.items.display-name", SLOT_DISPLAY_NAME)),
            Map.entry("tablist", new ActionSlot("editor.items.tablist", SLOT_TABLIST)),
            Map.entry("glow", new ActionSlot("editor.items.glow", SLOT_GLOW)),
            Map.entry("glow-color", new ActionSlot("editor.items.glow-color", SLOT_GLOW_COLOR)),
            Map.entry("collidable", new ActionSlot("editor.items.collidable", SLOT_COLLIDABLE)),
            Map.entry("visibility", new ActionSlot("editor.items.visibility", SLOT_VISIBILITY)),
            Map.entry("visibility-permission", new ActionSlot("editor.items.visibility-permission", SLOT_VISIBILITY_PERMISSION)),
            Map.entry("cooldown", new ActionSlot("editor.items.cooldown", SLOT_COOLDOWN)),
            Map.entry("scale", new ActionSlot("editor.items.scale", SLOT_SCALE)),
            Map.entry("pose", new ActionSlot("editor.items.pose", SLOT_POSE)),
            Map.entry("invisible", new ActionSlot("editor.items.invisible", SLOT_ATTR_INVISIBLE)),
            Map.entry("shaking", new ActionSlot("editor.items.shaking", SLOT_ATTR_SHAKING)),
            Map.entry("on-fire", new ActionSlot("editor.items.on-fire", SLOT_ATTR_FIRE)),
            Map.entry("look-range", new ActionSlot("editor.items.look-range", SLOT_LOOK_RANGE)),
            Map.entry("actions", new ActionSlot("editor.items.actions", SLOT_ACTIONS)),
            Map.entry("back", new ActionSlot("editor.items.back", SLOT_BACK)),
            Map.entry("refresh", new ActionSlot("editor.items.refresh", SLOT_REFRESH)),
            Map.entry("delete", new ActionSlot("editor.items.delete", SLOT_DELETE))
    );

    private final JavaPlugin plugin;
    private final MessageService messages;
    private final NpcEditorGuiConfig guiConfig;
    /**
     * Not final: setInputGuiService may replace it, and every begin...Input method reads whatever
     * value is current at call time.
     */
    private InputGuiService inputGuiService;
    private final NpcStorage storage;
    private final NpcVisualManager visuals;
    /**
     * Live NPC registry; menus look NPCs up here on every open and click, so an NPC removed
     * elsewhere shows as not found instead of stale data. New NPCs are put under the
     * NpcNames.normalizeName form of the typed name.
     */
    private final Map<String, NpcData> npcMap;
    /**
     * NPC key to its storage file; passed to storage.saveNpc on every save, and the key is removed
     * before the file itself is deleted.
     */
    private final Map<String, File> npcFileMap;
    /**
     * Called with the NPC key after a deletion; never null, because the constructor substitutes a
     * no-op.
     */
    private final Consumer<String> onNpcRemoved;
    /**
     * Turns command arguments, read from the given start index, into a ResolvedNpc; a null result
     * is reported as not found.
     */
    private final BiFunction<String[], Integer, ResolvedNpc> npcResolver;

    /**
     * Browser page to return to from other menus; written on each openNpcBrowser and read with 0
     * as the default.
     */
    private final Map<UUID, Integer> lastListPageByPlayer = new HashMap<>();
    /**
     * One pending chat prompt per player. It is a ConcurrentHashMap because onPlayerChat removes
     * entries on the asynchronous chat thread while menu clicks add them on the main thread.
     */
    private final Map<UUID, PendingInput> pendingInputByPlayer = new ConcurrentHashMap<>();
    /**
     * Lower-cased NPC name filter per player; absent or blank means all NPCs are listed.
     */
    private final Map<UUID, String> browserSearchByPlayer = new HashMap<>();
    /**
     * Lower-cased entity-type filter for the type browser; removed when a type is picked, when the
     * type browser really closes, or on quit.
     */
    private final Map<UUID, String> typeSearchByPlayer = new HashMap<>();
    // Players whose next inventory close comes from switching menus or opening an input dialog.
    private final Set<UUID> suppressNextClose = ConcurrentHashMap.newKeySet();
    /**
     * Order of the glow-color cycle; cycleGlowColor steps through this list and wraps at both
     * ends, so reordering it changes what a click selects.
     */
    private static final List<ChatColor> GLOW_COLORS = Arrays.asList(
            ChatColor.WHITE,
            ChatColor.YELLOW,
            ChatColor.GOLD,
            ChatColor.AQUA,
            ChatColor.BLUE,
            ChatColor.GREEN,
            ChatColor.RED,
            ChatColor.LIGHT_PURPLE
    );

    /**
     * Builds its own NpcEditorGuiConfig from the plugin and messages; nothing listens for events
     * until register is called.
     */
    NpcEditorGuiManager(
            JavaPlugin plugin,
            MessageService messages,
            InputGuiService inputGuiService,
            NpcStorage storage,
            NpcVisualManager visuals,
            Map<String, NpcData> npcMap,
            Map<String, File> npcFileMap,
            Consumer<String> onNpcRemoved,
            BiFunction<String[], Integer, ResolvedNpc> npcResolver
    ) {
        this.plugin = plugin;
        this.messages = messages;
        this.guiConfig = new NpcEditorGuiConfig(plugin, messages);
        this.inputGuiService = inputGuiService;
        this.storage = storage;
        this.visuals = visuals;
        this.npcMap = npcMap;
        this.npcFileMap = npcFileMap;
        this.onNpcRemoved = onNpcRemoved == null ? ignored -> {
        } : onNpcRemoved;
        this.npcResolver = npcResolver;
    }

    void register() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Unregisters this listener from the four handler lists it uses and forgets all per-player
     * state; a chat prompt still pending is dropped, so a later chat message from that player is
     * sent normally.
     */
    void shutdown() {
        InventoryClickEvent.getHandlerList().unregister(this);
        InventoryCloseEvent.getHandlerList().unregister(this);
        AsyncPlayerChatEvent.getHandlerList().unregister(this);
        PlayerQuitEvent.getHandlerList().unregister(this);
        pendingInputByPlayer.clear();
        lastListPageByPlayer.clear();
        browserSearchByPlayer.clear();
        typeSearchByPlayer.clear();
        suppressNextClose.clear();
    }

    /**
     * Re-reads layout and item definitions; menus already open keep their current items until
     * their next rebuild.
     */
    void reload() {
        guiConfig.reload();
    }

    void setInputGuiService(InputGuiService inputGuiService) {
        this.inputGuiService = inputGuiService;
    }

    /**
     * Players only, because every menu is opened on a Player. With an NPC argument the resolver
     * gets the args from index 1 and the editor opens directly; without one the browser opens at
     * page 0 rather than the remembered page.
     */
    void handleEditorCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.sendKey(sender, "general.players-only", "{bad}Players only{muted}.");
            return;
        }

        if (args.length >= 2) {
            ResolvedNpc resolved = npcResolver.apply(args, 1);
            if (resolved == null) {
                messages.sendKey(sender, "editor.not-found", "{bad}NPC not found{muted}.");
                return;
            }
            openEditor(player, resolved.npcKey());
            return;
        }

        openNpcBrowser(player, 0);
        messages.sendKey(player, "editor.opened", "{muted}Opened NPC editor.");
    }

    /**
     * Completes only the second argument, matching NPC names by case-insensitive prefix; for
     * example "gu" matches "Guard" and "guide" but not "Big Guard".
     */
    List<String> completeEditor(String[] args) {
        if (args.length != 2) {
            return List.of();
        }
        String prefix = args[1].toLowerCase(Locale.ROOT);
        return sortedNpcEntries().stream()
                .map(entry -> entry.data.getName())
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /**
     * Builds one page of the NPC list. The content slots and the player's current filter decide
     * the page count, the requested page is clamped into range, and the page actually shown is
     * remembered for back buttons.
     */
    private void openNpcBrowser(Player player, int requestedPage) {
        int rows = guiConfig.rows("browser.rows", 5);
        int size = rows * 9;
        List<Integer> contentSlots = browserContentSlots(size);
        List<NpcEntry> npcs = filteredNpcEntries(player);
        int pageSize = Math.max(1, contentSlots.size());
        // Example: 80 NPCs over 36 content slots gives ceil(80 / 36) = 3 pages; an empty list
        // still counts as one page so the clamp below stays valid.
        int totalPages = Math.max(1, (int) Math.ceil((double) npcs.size() / pageSize));
        // A request for page 5 of 3 becomes page 2, and a negative request becomes page 0, so
        // callers may pass page + 1 or page - 1 without checking bounds.
        int page = Math.max(0, Math.min(totalPages - 1, requestedPage));

        NpcListHolder holder = new NpcListHolder(page, totalPages, contentSlots);
        Inventory inventory = Bukkit.createInventory(holder, size, title(guiConfig.title("browser.title", "NPC Browser")));

        Material fillerMaterial = guiConfig.material("browser.filler.material", Material.LIGHT_GRAY_STAINED_GLASS_PANE);
        // Filler is placed before the buttons, so a button configured on a filler slot replaces
        // the pane there.
        for (int slot : guiConfig.slots("browser.filler.slots", defaultBottomRowSlots(size), size)) {
            inventory.setItem(slot, pane(fillerMaterial, guiConfig.title("browser.filler.name", " ")));
        }

        // Example: page 2 with 36 slots starts at entry 72, so 80 NPCs fill only the first 8
        // content slots and the loop stops early.
        int offset = page * pageSize;
        for (int contentIndex = 0; contentIndex < contentSlots.size(); contentIndex++) {
            int index = offset + contentIndex;
            if (index >= npcs.size()) {
                break;
            }
            NpcEntry entry = npcs.get(index);
            inventory.setItem(contentSlots.get(contentIndex), npcListItem(entry));
        }

        // Previous and next are only drawn when a page exists in that direction; handleListClick
        // checks the same bounds, so clicking the filler left in that slot does nothing.
        if (page > 0) {
            // Pages are zero-based internally, so the previous page's one-based number equals
            // page, while next shows page + 2.
            setConfiguredItem(inventory, "browser.items.previous", def(36, Material.ARROW, "{theme}Previous Page", List.of("{white}Go to page {page}.")), tokens("page", page));
        }
        setConfiguredItem(inventory, "browser.items.add", def(37, Material.LIME_DYE, "{good}Add NPC", List.of("{white}Create NPC at your location.")), Map.of());
        setConfiguredItem(inventory, "browser.items.search", def(39, Material.OAK_SIGN, "{theme}Search", List.of("{white}Current: {search}", "{white}Click to filter NPCs.")), tokens("search", currentSearchLabel(player)));
        setConfiguredItem(inventory, "browser.items.refresh", def(40, Material.COMPASS, "{theme}Refresh", List.of("{white}Reload this page.", "{white}Page: {page}/{total_pages}")), tokens("page", page + 1, "total_pages", totalPages));
        setConfiguredItem(inventory, "browser.items.clear-search", def(41, Material.HOPPER, "{theme}Clear Search", List.of("{white}Show all NPCs.")), Map.of());
        if (page < totalPages - 1) {
            setConfiguredItem(inventory, "browser.items.next", def(44, Material.ARROW, "{theme}Next Page", List.of("{white}Go to page {page}.")), tokens("page", page + 2));
        }

        // Slot 22 is a content slot by default, and it is free here because no entry was placed.
        if (npcs.isEmpty()) {
            setConfiguredItem(inventory, "browser.items.empty", def(22, Material.BARRIER, "{bad}No NPCs", List.of("{white}Use Add NPC or /fonpcadmin create <name>.")), Map.of());
        }

        // Stored before opening, so a later back button returns to the clamped page, not the
        // requested one.
        lastListPageByPlayer.put(player.getUniqueId(), page);
        openManagedInventory(player, inventory);
    }

    /**
     * Rebuilds the whole editor from the NPC's current data; handlers call this after each change
     * rather than updating single items.
     */
    private void openEditor(Player player, String npcKey) {
        NpcData npcData = npcMap.get(npcKey);
        // The NPC may have been deleted while another menu or prompt was open, so a missing key
        // sends the player back to the browser.
        if (npcData == null) {
            messages.sendKey(player, "editor.not-found", "{bad}NPC not found{muted}.");
            openNpcBrowser(player, lastListPageByPlayer.getOrDefault(player.getUniqueId(), 0));
            return;
        }

        int rows = guiConfig.rows("editor.rows", 6);
        Inventory inventory = Bukkit.createInventory(new NpcEditorHolder(npcKey), rows * 9, title(guiConfig.title("editor.title", "NPC Editor")));
        // Border first, so the items placed afterwards overwrite it wherever they share a slot.
        fillBorder(inventory, guiConfig.material("editor.filler.material", Material.LIGHT_GRAY_STAINED_GLASS_PANE));

        setEditorItem(inventory, "move-here", def(SLOT_MOVE_HERE, Material.ENDER_PEARL, "{theme}Move Here", List.of("{white}Teleport this NPC to your location.", "{white}Yaw/pitch follows your view.")), Map.of());
        setEditorItem(inventory, "rotate", def(SLOT_ROTATE, Material.COMPASS, "{theme}Rotate To View", List.of("{white}Apply your yaw/pitch.", "{white}NPC location stays unchanged.")), Map.of());
        setEditorItem(inventory, "look-at", def(SLOT_LOOK_AT, stateMaterial(npcData.isLookAtPlayer()), "{theme}Look At Player", List.of("{white}Current: {state}", "{white}Click to toggle.")), stateTokens(npcData.isLookAtPlayer()));
        setEditorItem(inventory, "type", def(SLOT_TYPE, Material.ZOMBIE_HEAD, "{theme}Type", List.of("{white}Current: {current}", "{white}Click to browse entity types.")), tokens("current", npcData.getType()));
        // The skin item goes through setSkinEditorItem so its head can show the NPC's skin owner
        // for this viewer.
        setSkinEditorItem(player, inventory, npcData, def(SLOT_SKIN, Material.PLAYER_HEAD, "{theme}Skin", List.of("{white}Current: {current}", "{white}Click to type new skin.", "{white}Use clear to remove override.")), tokens("current", npcData.getSkinName() == null ? "none" : npcData.getSkinName()));
        setEditorItem(inventory, "display-name", def(SLOT_DISPLAY_NAME, Material.NAME_TAG, "{theme}Display Name", List.of("{white}Current: {current}", "{white}Click to set from chat.", "{white}Use clear to reset.")), tokens("current", npcData.hasDisplayName() ? npcData.getDisplayName() : "none"));
        setEditorItem(inventory, "tablist", def(SLOT_TABLIST, stateMaterial(npcData.isShowInTab()), "{theme}Show In Tab", List.of("{white}Current: {state}", "{white}Player NPC tab visibility.", "{white}Click to toggle.")), stateTokens(npcData.isShowInTab()));
        setEditorItem(inventory, "glow", def(SLOT_GLOW, stateMaterial(npcData.isGlowing()), "{theme}Glow", List.of("{white}Current: {state}", "{white}Click to toggle.")), stateTokens(npcData.isGlowing()));
        setEditorItem(inventory, "glow-color", def(SLOT_GLOW_COLOR, Material.GLOW_INK_SAC, "{theme}Glow Color", List.of("{white}Current: {current}", "{white}Left: next color.", "{white}Right: previous color.")), tokens("current", npcData.getGlowColor().name()));
        setEditorItem(inventory, "collidable", def(SLOT_COLLIDABLE, stateMaterial(npcData.isCollidable()), "{theme}Collidable", List.of("{white}Current: {state}", "{white}Click to toggle.")), stateTokens(npcData.isCollidable()));
        setEditorItem(inventory, "visibility", def(SLOT_VISIBILITY, Material.ENDER_EYE, "{theme}Visibility", List.of("{white}Current: {current}", "{white}Click to cycle mode.")), tokens("current", npcData.getVisibilityMode().key()));
        setEditorItem(inventory, "visibility-permission", def(SLOT_VISIBILITY_PERMISSION, Material.PAPER, "{theme}Visibility Permission", List.of("{white}Current: {current}", "{white}Click to set from chat.", "{white}Use clear to reset.")), tokens("current", npcData.getVisibilityPermission() == null ? "none" : npcData.getVisibilityPermission()));
        setEditorItem(inventory, "cooldown", def(SLOT_COOLDOWN, Material.CLOCK, "{theme}Interaction Cooldown", List.of("{white}Current: {current} ms", "{white}Click to type exact ms.", "{white}Use clear for 0.")), tokens("current", npcData.getInteractionCooldownMs()));
        setEditorItem(inventory, "scale", def(SLOT_SCALE, Material.RABBIT_FOOT, "{theme}Scale", List.of("{white}Current: {current}", "{white}Click to type exact value.", "{white}Use clear for 1.0.")), tokens("current", fmt(npcData.getScale())));
        setEditorItem(inventory, "pose", def(SLOT_POSE, Material.ARMOR_STAND, "{theme}Pose", List.of("{white}Current: {current}", "{white}Left: next pose.", "{white}Right: previous pose.")), tokens("current", npcData.getAttributePose().key()));
        setEditorItem(inventory, "invisible", def(SLOT_ATTR_INVISIBLE, stateMaterial(npcData.isAttributeInvisible()), "{theme}Invisible", List.of("{white}Current: {state}", "{white}Click to toggle.")), stateTokens(npcData.isAttributeInvisible()));
        setEditorItem(inventory, "shaking", def(SLOT_ATTR_SHAKING, stateMaterial(npcData.isAttributeShaking()), "{theme}Shaking", List.of("{white}Current: {state}", "{white}Click to toggle.")), stateTokens(npcData.isAttributeShaking()));
        setEditorItem(inventory, "on-fire", def(SLOT_ATTR_FIRE, stateMaterial(npcData.isAttributeOnFire()), "{theme}On Fire", List.of("{white}Current: {state}", "{white}Click to toggle.")), stateTokens(npcData.isAttributeOnFire()));
        setEditorItem(inventory, "look-range", def(SLOT_LOOK_RANGE, Material.SPYGLASS, "{theme}Look Range", List.of("{white}Current: {current}", "{white}Click to type exact range.")), tokens("current", fmt(npcData.getLookRange())));
        // Counts per click type are read from the live action lists, so they change as soon as
        // actions are added in the action browser.
        setEditorItem(inventory, "actions", def(SLOT_ACTIONS, Material.WRITABLE_BOOK, "{theme}Actions", List.of("{white}Any: {any}", "{white}Right: {right}", "{white}Left: {left}", "", "{white}Click to edit click actions.")),
                tokens(
                        "any", npcData.getActions(NpcClickType.ANY_CLICK).size(),
                        "right", npcData.getActions(NpcClickType.RIGHT_CLICK).size(),
                        "left", npcData.getActions(NpcClickType.LEFT_CLICK).size()
                ));
        setEditorItem(inventory, "back", def(SLOT_BACK, Material.ARROW, "{theme}Back", List.of("{white}Return to NPC browser.")), Map.of());
        setEditorItem(inventory, "refresh", def(SLOT_REFRESH, Material.COMPASS, "{theme}Refresh", List.of("{white}Reload current editor state.")), Map.of());
        setEditorItem(inventory, "delete", def(SLOT_DELETE, Material.LAVA_BUCKET, "{bad}Delete NPC", List.of("{white}Delete this NPC permanently.", "{white}Opens confirmation.")), Map.of());

        openManagedInventory(player, inventory);
    }

    /**
     * Unlike the other menus, a missing NPC here returns to the browser without a message.
     */
    private void openDeleteConfirm(Player player, String npcKey) {
        NpcData npcData = npcMap.get(npcKey);
        if (npcData == null) {
            openNpcBrowser(player, lastListPageByPlayer.getOrDefault(player.getUniqueId(), 0));
            return;
        }

        int rows = guiConfig.rows("confirm-delete.rows", 3);
        Inventory inventory = Bukkit.createInventory(new NpcDeleteConfirmHolder(npcKey), rows * 9, title(guiConfig.title("confirm-delete.title", "Confirm Delete")));
        fillBorder(inventory, guiConfig.material("confirm-delete.filler.material", Material.LIGHT_GRAY_STAINED_GLASS_PANE));

        setConfiguredItem(inventory, "confirm-delete.items.confirm", def(11, Material.LIME_CONCRETE, "{good}Confirm", List.of("{white}Delete NPC: {npc}", "{white}This cannot be undone.")), tokens("npc", npcData.getName()));
        setConfiguredItem(inventory, "confirm-delete.items.cancel", def(15, Material.RED_CONCRETE, "{bad}Cancel", List.of("{white}Go back to editor.")), Map.of());

        openManagedInventory(player, inventory);
    }

    /**
     * Builds one page of entity types for the NPC. The list is filtered by the player's type
     * search on every open, and handleTypeBrowserClick rebuilds the same list to map a clicked
     * slot back to a type.
     */
    private void openTypeBrowser(Player player, String npcKey, int requestedPage) {
        NpcData npcData = npcMap.get(npcKey);
        if (npcData == null) {
            messages.sendKey(player, "editor.not-found", "{bad}NPC not found{muted}.");
            openNpcBrowser(player, lastListPageByPlayer.getOrDefault(player.getUniqueId(), 0));
            return;
        }

        int rows = guiConfig.rows("type-browser.rows", 5);
        int size = rows * 9;
        List<Integer> contentSlots = typeContentSlots(size);
        List<EntityType> entityTypes = filteredEntityTypes(player);
        int pageSize = Math.max(1, contentSlots.size());
        // Pages are counted exactly as in the NPC browser; a search with no match still yields one
        // empty page.
        int totalPages = Math.max(1, (int) Math.ceil((double) entityTypes.size() / pageSize));
        int page = Math.max(0, Math.min(totalPages - 1, requestedPage));

        Inventory inventory = Bukkit.createInventory(new NpcTypeBrowserHolder(npcKey, page, totalPages, contentSlots), size, title(guiConfig.title("type-browser.title", "Entity Type")));
        Material fillerMaterial = guiConfig.material("type-browser.filler.material", Material.LIGHT_GRAY_STAINED_GLASS_PANE);
        for (int slot : guiConfig.slots("type-browser.filler.slots", defaultBottomRowSlots(size), size)) {
            inventory.setItem(slot, pane(fillerMaterial, guiConfig.title("type-browser.filler.name", " ")));
        }

        int offset = page * pageSize;
        for (int contentIndex = 0; contentIndex < contentSlots.size(); contentIndex++) {
            int index = offset + contentIndex;
            if (index >= entityTypes.size()) {
                break;
            }
            EntityType entityType = entityTypes.get(index);
            inventory.setItem(contentSlots.get(contentIndex), entityTypeItem(npcData, entityType));
        }

        if (page > 0) {
            setConfiguredItem(inventory, "type-browser.items.previous", def(36, Material.ARROW, "{theme}Previous Page", List.of("{white}Go to page {page}.")), tokens("page", page));
        }
        setConfiguredItem(inventory, "type-browser.items.search", def(39, Material.OAK_SIGN, "{theme}Search", List.of("{white}Current: {search}", "{white}Click to filter entity types.")), tokens("search", currentTypeSearchLabel(player)));
        setConfiguredItem(inventory, "type-browser.items.refresh", def(40, Material.COMPASS, "{theme}Refresh", List.of("{white}Reload this page.", "{white}Page: {page}/{total_pages}")), tokens("page", page + 1, "total_pages", totalPages));
        setConfiguredItem(inventory, "type-browser.items.clear-search", def(41, Material.HOPPER, "{theme}Clear Search", List.of("{white}Show all entity types.")), Map.of());
        setConfiguredItem(inventory, "type-browser.items.back", def(43, Material.ARROW, "{theme}Back", List.of("{white}Return to the NPC editor.")), Map.of());
        if (page < totalPages - 1) {
            setConfiguredItem(inventory, "type-browser.items.next", def(44, Material.ARROW, "{theme}Next Page", List.of("{white}Go to page {page}.")), tokens("page", page + 2));
        }

        if (entityTypes.isEmpty()) {
            setConfiguredItem(inventory, "type-browser.items.empty", def(22, Material.BARRIER, "{bad}No Entity Types", List.of("{white}No types match this search.")), Map.of());
        }

        openManagedInventory(player, inventory);
    }

    /**
     * Lists the actions of one click type, with ANY_CLICK when none is given. The holder stores
     * the click type so paging, tabs and edits stay on the same list.
     */
    private void openActionBrowser(Player player, String npcKey, NpcClickType clickType, int requestedPage) {
        NpcData npcData = npcMap.get(npcKey);
        if (npcData == null) {
            messages.sendKey(player, "editor.not-found", "{bad}NPC not found{muted}.");
            openNpcBrowser(player, lastListPageByPlayer.getOrDefault(player.getUniqueId(), 0));
            return;
        }

        NpcClickType selectedClick = clickType == null ? NpcClickType.ANY_CLICK : clickType;
        List<NpcAction> actions = npcData.getActions(selectedClick);
        int rows = guiConfig.rows("actions-browser.rows", 5);
        int size = rows * 9;
        List<Integer> contentSlots = actionContentSlots(size);
        int pageSize = Math.max(1, contentSlots.size());
        int totalPages = Math.max(1, (int) Math.ceil((double) actions.size() / pageSize));
        int page = Math.max(0, Math.min(totalPages - 1, requestedPage));

        Inventory inventory = Bukkit.createInventory(
                new NpcActionBrowserHolder(npcKey, selectedClick, page, totalPages, contentSlots),
                size,
                title(guiConfig.title("actions-browser.title", "NPC Actions"))
        );
        Material fillerMaterial = guiConfig.material("actions-browser.filler.material", Material.LIGHT_GRAY_STAINED_GLASS_PANE);
        for (int slot : guiConfig.slots("actions-browser.filler.slots", defaultBottomRowSlots(size), size)) {
            inventory.setItem(slot, pane(fillerMaterial, guiConfig.title("actions-browser.filler.name", " ")));
        }

        int offset = page * pageSize;
        for (int contentIndex = 0; contentIndex < contentSlots.size(); contentIndex++) {
            int index = offset + contentIndex;
            if (index >= actions.size()) {
                break;
            }
            inventory.setItem(contentSlots.get(contentIndex), actionListItem(selectedClick, index, actions.get(index)));
        }

        if (page > 0) {
            setConfiguredItem(inventory, "actions-browser.items.previous", def(36, Material.ARROW, "{theme}Previous Page", List.of("{white}Go to page {page}.")), tokens("page", page));
        }
        setConfiguredItem(inventory, "actions-browser.items.add", def(37, Material.LIME_DYE, "{good}Add Action", List.of("{white}Add a new action to {click}.")), tokens("click", selectedClick.key()));
        setActionClickTab(inventory, "any-click", NpcClickType.ANY_CLICK, selectedClick, 38);
        setActionClickTab(inventory, "right-click", NpcClickType.RIGHT_CLICK, selectedClick, 39);
        setActionClickTab(inventory, "left-click", NpcClickType.LEFT_CLICK, selectedClick, 40);
        setConfiguredItem(inventory, "actions-browser.items.refresh", def(41, Material.COMPASS, "{theme}Refresh", List.of("{white}Reload this page.", "{white}Page: {page}/{total_pages}")), tokens("page", page + 1, "total_pages", totalPages));
        setConfiguredItem(inventory, "actions-browser.items.back", def(43, Material.ARROW, "{theme}Back", List.of("{white}Return to the NPC editor.")), Map.of());
        if (page < totalPages - 1) {
            setConfiguredItem(inventory, "actions-browser.items.next", def(44, Material.ARROW, "{theme}Next Page", List.of("{white}Go to page {page}.")), tokens("page", page + 2));
        }

        if (actions.isEmpty()) {
            setConfiguredItem(inventory, "actions-browser.items.empty", def(22, Material.BARRIER, "{bad}No Actions", List.of("{white}Use Add Action to create one.")), Map.of());
        }

        openManagedInventory(player, inventory);
    }

    /**
     * Lays NpcActionType.values() over the content slots in order, so the i-th slot shows the i-th
     * type; handleActionTypeClick maps back with the same index, and types beyond the number of
     * content slots are not shown.
     */
    private void openActionTypeSelector(Player player, String npcKey, NpcClickType clickType) {
        if (!npcMap.containsKey(npcKey)) {
            messages.sendKey(player, "editor.not-found", "{bad}NPC not found{muted}.");
            openNpcBrowser(player, lastListPageByPlayer.getOrDefault(player.getUniqueId(), 0));
            return;
        }

        int rows = guiConfig.rows("action-type.rows", 5);
        int size = rows * 9;
        List<Integer> contentSlots = actionTypeContentSlots(size);
        Inventory inventory = Bukkit.createInventory(new NpcActionTypeHolder(npcKey, clickType, contentSlots), size, title(guiConfig.title("action-type.title", "Action Type")));
        Material fillerMaterial = guiConfig.material("action-type.filler.material", Material.LIGHT_GRAY_STAINED_GLASS_PANE);
        for (int slot : guiConfig.slots("action-type.filler.slots", defaultBottomRowSlots(size), size)) {
            inventory.setItem(slot, pane(fillerMaterial, guiConfig.title("action-type.filler.name", " ")));
        }

        NpcActionType[] types = NpcActionType.values();
        // Stops at whichever runs out first, the types or the slots.
        for (int i = 0; i < types.length && i < contentSlots.size(); i++) {
            inventory.setItem(contentSlots.get(i), actionTypeItem(types[i]));
        }
        setConfiguredItem(inventory, "action-type.items.back", def(40, Material.ARROW, "{theme}Back", List.of("{white}Return to action browser.")), Map.of());

        openManagedInventory(player, inventory);
    }

    /**
     * Managed menus are recognised only by their holder type. Every click while one is open is
     * cancelled, since a shift or double click in the player's own lower inventory would move
     * items into the menu; only clicks in the menu itself are handled. A negative raw slot is a
     * click outside the window.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        Inventory top = event.getView().getTopInventory();
        if (top == null) {
            return;
        }

        InventoryHolder holder = top.getHolder();
        if (!isManagedHolder(holder)) {
            return;
        }

        event.setCancelled(true);
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(top)) {
            return;
        }

        int slot = event.getRawSlot();
        if (slot < 0) {
            return;
        }

        // Each holder type has its own handler, and each handler trusts the state stored in the
        // holder when the menu was built.
        if (holder instanceof NpcListHolder listHolder) {
            handleListClick(player, listHolder, slot);
        } else if (holder instanceof NpcEditorHolder editorHolder) {
            // Only the editor uses the click flags: right click reverses the glow-color and pose
            // cycles.
            handleEditorClick(player, editorHolder, slot, event.isLeftClick(), event.isRightClick(), event.isShiftClick());
        } else if (holder instanceof NpcDeleteConfirmHolder confirmHolder) {
            handleDeleteConfirmClick(player, confirmHolder, slot);
        } else if (holder instanceof NpcTypeBrowserHolder typeHolder) {
            handleTypeBrowserClick(player, typeHolder, slot);
        } else if (holder instanceof NpcActionBrowserHolder actionHolder) {
            handleActionBrowserClick(player, actionHolder, slot);
        } else if (holder instanceof NpcActionTypeHolder actionTypeHolder) {
            handleActionTypeClick(player, actionTypeHolder, slot);
        }
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // Removing while reading makes each prompt consume a single message, even if the player
        // sends two quickly.
        PendingInput pending = pendingInputByPlayer.remove(player.getUniqueId());
        if (pending == null) {
            return;
        }

        // The message is cancelled so the typed value never reaches public chat.
        event.setCancelled(true);
        String input = event.getMessage();
        // Chat events arrive off the main thread, so the menu and NPC work is handed to the main
        // thread with runTask.
        Bukkit.getScheduler().runTask(plugin, () -> applyChatInput(player, pending, input));
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // A close that is not flagged in suppressNextClose means the player really left the menu.
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }

        UUID playerId = player.getUniqueId();
        // remove both tests and consumes the flag, so one flag swallows at most one close.
        if (suppressNextClose.remove(playerId)) {
            return;
        }

        InventoryHolder holder = event.getInventory().getHolder();
        // Closing the delete confirmation counts as cancelling it; the editor is reopened in a
        // later task rather than inside the close event, and only if the player is still online.
        if (holder instanceof NpcDeleteConfirmHolder confirmHolder) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    openEditor(player, confirmHolder.npcKey);
                }
            });
            return;
        }

        // Any real close of a managed menu drops the NPC filter, so a search only lasts while the
        // player moves between these menus.
        if (isManagedHolder(holder)) {
            browserSearchByPlayer.remove(playerId);
        }
        if (holder instanceof NpcTypeBrowserHolder) {
            typeSearchByPlayer.remove(playerId);
        }
    }

    /**
     * Drops every per-player entry so nothing is kept for a player who is gone.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        pendingInputByPlayer.remove(playerId);
        lastListPageByPlayer.remove(playerId);
        browserSearchByPlayer.remove(playerId);
        typeSearchByPlayer.remove(playerId);
        suppressNextClose.remove(playerId);
    }

    /**
     * Buttons are checked before content slots, so a button configured on a content slot takes
     * precedence.
     */
    private void handleListClick(Player player, NpcListHolder holder, int slot) {
        // The page guard matters because the slot shows filler, not an arrow, on the first page.
        if (slot == guiSlot("browser.items.previous", 36) && holder.page > 0) {
            openNpcBrowser(player, holder.page - 1);
            return;
        }

        if (slot == guiSlot("browser.items.next", 44) && holder.page < holder.totalPages - 1) {
            openNpcBrowser(player, holder.page + 1);
            return;
        }

        // A new NPC has no key yet, so the pending input carries null.
        if (slot == guiSlot("browser.items.add", 37)) {
            beginTextInput(
                    player,
                    null,
                    InputType.ADD_NPC,
                    DialogPrompt.text("Add NPC", "Type a new NPC name.", "NPC Name", ""),
                    "Type a new NPC name. Expected: letters, numbers, spaces, _ or -. Type 'cancel'."
            );
            return;
        }

        if (slot == guiSlot("browser.items.search", 39)) {
            beginSearchInput(player);
            return;
        }

        if (slot == guiSlot("browser.items.clear-search", 41)) {
            browserSearchByPlayer.remove(player.getUniqueId());
            messages.sendKey(player, "editor.search-cleared", "{good}Search cleared{muted}.");
            openNpcBrowser(player, 0);
            return;
        }

        if (slot == guiSlot("browser.items.refresh", 40)) {
            openNpcBrowser(player, holder.page);
            return;
        }

        // indexOf returns -1 for filler and unused slots, which are ignored.
        int contentIndex = holder.contentSlots.indexOf(slot);
        if (contentIndex < 0) {
            return;
        }

        // The filtered list is rebuilt on click, so the index matches what was shown as long as
        // the NPCs and search have not changed meanwhile.
        List<NpcEntry> entries = filteredNpcEntries(player);
        // Example: page 1 with 36 content slots and the sixth slot clicked gives entry 36 + 5 =
        // 41.
        int index = holder.page * Math.max(1, holder.contentSlots.size()) + contentIndex;
        if (index >= entries.size()) {
            return;
        }

        openEditor(player, entries.get(index).key);
    }

    /**
     * Toggles and cycles change the NPC and then save and rebuild the editor; text and number
     * settings open an input instead and return. hardRefresh removes the visual before respawning
     * it, and transformOnly tries to move the existing visual first.
     */
    private void handleEditorClick(
            Player player,
            NpcEditorHolder holder,
            int slot,
            boolean leftClick,
            boolean rightClick,
            boolean shiftClick
    ) {
        NpcData npcData = npcMap.get(holder.npcKey);
        if (npcData == null) {
            openNpcBrowser(player, lastListPageByPlayer.getOrDefault(player.getUniqueId(), 0));
            return;
        }

        // A null key means the slot holds no editor action, such as a border pane.
        String actionKey = editorActionKey(slot);
        if (actionKey == null) {
            return;
        }

        boolean changed = false;
        boolean hardRefresh = false;
        boolean transformOnly = false;

        switch (actionKey) {
            case "move-here" -> {
                // Position comes from the body location, while yaw and pitch come from the eye
                // location.
                Location body = player.getLocation();
                Location eye = player.getEyeLocation();
                npcData.setLocation(body);
                npcData.setYaw(eye.getYaw());
                npcData.setPitch(eye.getPitch());
                changed = true;
                transformOnly = true;
            }
            case "rotate" -> {
                Location eye = player.getEyeLocation();
                npcData.setYaw(eye.getYaw());
                npcData.setPitch(eye.getPitch());
                // Look-at is switched off as well, so the NPC keeps the fixed facing just applied.
                if (npcData.isLookAtPlayer()) {
                    npcData.setLookAtPlayer(false);
                }
                changed = true;
                transformOnly = true;
            }
            case "look-at" -> {
                npcData.setLookAtPlayer(!npcData.isLookAtPlayer());
                changed = true;
            }
            case "type" -> {
                openTypeBrowser(player, holder.npcKey, 0);
                return;
            }
            case "skin" -> {
                beginTextInput(
                        player,
                        holder.npcKey,
                        InputType.SKIN,
                        DialogPrompt.text("Skin", "Type a skin player, UUID, placeholder, or clear.", "Skin", npcData.getSkinName() == null ? "" : npcData.getSkinName()),
                        "Type a new skin value in chat. Type 'clear' or 'cancel'."
                );
                return;
            }
            case "display-name" -> {
                beginTextInput(
                        player,
                        holder.npcKey,
                        InputType.DISPLAY_NAME,
                        DialogPrompt.text("Display Name", "Type a display name or clear.", "Display Name", npcData.hasDisplayName() ? npcData.getDisplayName() : ""),
                        "Type a new display name in chat. Type 'clear' or 'cancel'."
                );
                return;
            }
            case "tablist" -> {
                npcData.setShowInTab(!npcData.isShowInTab());
                changed = true;
            }
            case "glow" -> {
                npcData.setGlowing(!npcData.isGlowing());
                changed = true;
                hardRefresh = true;
            }
            case "glow-color" -> {
                // Right click steps backwards through GLOW_COLORS, any other click forwards.
                npcData.setGlowColor(cycleGlowColor(npcData.getGlowColor(), rightClick));
                changed = true;
                hardRefresh = true;
            }
            case "collidable" -> {
                npcData.setCollidable(!npcData.isCollidable());
                changed = true;
            }
            case "visibility" -> {
                // Alternates between ALL and PERMISSION_REQUIRED; any other mode moves to ALL.
                NpcVisibilityMode next = npcData.getVisibilityMode() == NpcVisibilityMode.ALL
                        ? NpcVisibilityMode.PERMISSION_REQUIRED
                        : NpcVisibilityMode.ALL;
                npcData.setVisibilityMode(next);
                // Switching to PERMISSION_REQUIRED with no permission set fills in a default built
                // from the NPC name, so the mode always has a node to check.
                if (next == NpcVisibilityMode.PERMISSION_REQUIRED &&
                        (npcData.getVisibilityPermission() == null || npcData.getVisibilityPermission().isBlank())) {
                    npcData.setVisibilityPermission(NpcNames.buildDefaultVisibilityPermission(npcData.getName()));
                }
                changed = true;
            }
            case "visibility-permission" -> {
                beginTextInput(
                        player,
                        holder.npcKey,
                        InputType.VISIBILITY_PERMISSION,
                        DialogPrompt.text("Visibility Permission", "Type a permission node or clear.", "Permission", npcData.getVisibilityPermission() == null ? "" : npcData.getVisibilityPermission()),
                        "Type a permission in chat. Type 'clear' or 'cancel'."
                );
                return;
            }
            case "cooldown" -> {
                beginNumberInput(
                        player,
                        holder.npcKey,
                        InputType.INTERACTION_COOLDOWN,
                        DialogPrompt.number("Interaction Cooldown", "Type cooldown in milliseconds.", "Milliseconds", String.valueOf(npcData.getInteractionCooldownMs()), "0", String.valueOf(Long.MAX_VALUE)),
                        "Type cooldown in milliseconds (>= 0), or 'cancel'."
                );
                return;
            }
            case "scale" -> {
                beginNumberInput(
                        player,
                        holder.npcKey,
                        InputType.SCALE,
                        DialogPrompt.number("Scale", "Type a positive scale value.", "Scale", fmt(npcData.getScale()), "0.01", "1024"),
                        "Type scale as a positive number (e.g. 1.0), or 'cancel'."
                );
                return;
            }
            case "pose" -> {
                npcData.setAttributePose(cyclePose(npcData.getAttributePose(), rightClick));
                changed = true;
            }
            case "invisible" -> {
                npcData.setAttributeInvisible(!npcData.isAttributeInvisible());
                changed = true;
                hardRefresh = true;
            }
            case "shaking" -> {
                npcData.setAttributeShaking(!npcData.isAttributeShaking());
                changed = true;
                hardRefresh = true;
            }
            case "on-fire" -> {
                npcData.setAttributeOnFire(!npcData.isAttributeOnFire());
                changed = true;
                hardRefresh = true;
            }
            case "look-range" -> {
                beginNumberInput(
                        player,
                        holder.npcKey,
                        InputType.LOOK_RANGE,
                        DialogPrompt.number("Look Range", "Type the range in blocks.", "Blocks", fmt(npcData.getLookRange()), "0.01", "1024"),
                        "Type look range in blocks as a positive number (e.g. 8.0), or 'cancel'."
                );
                return;
            }
            case "actions" -> {
                openActionBrowser(player, holder.npcKey, NpcClickType.ANY_CLICK, 0);
                return;
            }
            case "back" -> {
                openNpcBrowser(player, lastListPageByPlayer.getOrDefault(player.getUniqueId(), 0));
                return;
            }
            case "refresh" -> {
                openEditor(player, holder.npcKey);
                return;
            }
            case "delete" -> {
                openDeleteConfirm(player, holder.npcKey);
                return;
            }
            default -> {
                return;
            }
        }

        if (!changed) {
            openEditor(player, holder.npcKey);
            return;
        }

        // The NPC is saved before the editor is rebuilt, so the new items reflect stored data.
        saveAndRespawn(holder.npcKey, npcData, hardRefresh, transformOnly);
        openEditor(player, holder.npcKey);
    }

    private void handleDeleteConfirmClick(Player player, NpcDeleteConfirmHolder holder, int slot) {
        // Cancel is tested first; any slot other than confirm or cancel does nothing.
        if (slot == guiSlot("confirm-delete.items.cancel", 15)) {
            openEditor(player, holder.npcKey);
            return;
        }
        if (slot != guiSlot("confirm-delete.items.confirm", 11)) {
            return;
        }

        // Removing from the map first marks the NPC as gone; a null result means it was already
        // deleted, for example from a second open confirmation.
        NpcData removed = npcMap.remove(holder.npcKey);
        if (removed == null) {
            openNpcBrowser(player, lastListPageByPlayer.getOrDefault(player.getUniqueId(), 0));
            return;
        }

        // Visual, callback and file are cleaned up in that order after the map entry is gone.
        visuals.removeNpc(holder.npcKey);
        onNpcRemoved.accept(holder.npcKey);
        File file = npcFileMap.remove(holder.npcKey);
        // A failed file delete is only logged; the NPC is already out of the map and the world.
        if (file != null && file.exists() && !file.delete()) {
            messages.logWarning("Failed to delete NPC file: " + file.getAbsolutePath());
        }

        messages.sendKey(player, "editor.deleted", "{good}Deleted NPC{muted}: {theme}{npc}", Map.of("npc", removed.getName()));
        // Opening the browser over the confirm menu is a flagged switch, so onInventoryClose does
        // not reopen the editor.
        openNpcBrowser(player, lastListPageByPlayer.getOrDefault(player.getUniqueId(), 0));
    }

    private void handleTypeBrowserClick(Player player, NpcTypeBrowserHolder holder, int slot) {
        if (slot == guiSlot("type-browser.items.previous", 36) && holder.page > 0) {
            openTypeBrowser(player, holder.npcKey, holder.page - 1);
            return;
        }

        if (slot == guiSlot("type-browser.items.next", 44) && holder.page < holder.totalPages - 1) {
            openTypeBrowser(player, holder.npcKey, holder.page + 1);
            return;
        }

        if (slot == guiSlot("type-browser.items.search", 39)) {
            beginTypeSearchInput(player, holder.npcKey);
            return;
        }

        if (slot == guiSlot("type-browser.items.clear-search", 41)) {
            typeSearchByPlayer.remove(player.getUniqueId());
            messages.sendKey(player, "editor.search-cleared", "{good}Search cleared{muted}.");
            openTypeBrowser(player, holder.npcKey, 0);
            return;
        }

        if (slot == guiSlot("type-browser.items.refresh", 40)) {
            openTypeBrowser(player, holder.npcKey, holder.page);
            return;
        }

        if (slot == guiSlot("type-browser.items.back", 43)) {
            openEditor(player, holder.npcKey);
            return;
        }

        int contentIndex = holder.contentSlots.indexOf(slot);
        if (contentIndex < 0) {
            return;
        }

        NpcData npcData = npcMap.get(holder.npcKey);
        if (npcData == null) {
            messages.sendKey(player, "editor.not-found", "{bad}NPC not found{muted}.");
            openNpcBrowser(player, lastListPageByPlayer.getOrDefault(player.getUniqueId(), 0));
            return;
        }

        // The type list is rebuilt with the player's current filter to map the clicked slot back
        // to a type.
        List<EntityType> entityTypes = filteredEntityTypes(player);
        int index = holder.page * Math.max(1, holder.contentSlots.size()) + contentIndex;
        if (index >= entityTypes.size()) {
            return;
        }

        EntityType selectedType = entityTypes.get(index);
        npcData.setType(selectedType.name());
        // Non-player types get showInTab turned off, since the editor describes tab visibility as
        // a player NPC setting.
        if (selectedType != EntityType.PLAYER && npcData.isShowInTab()) {
            npcData.setShowInTab(false);
        }
        // A type change goes through a plain spawnOrUpdate, with no hard refresh and no
        // transform-only shortcut.
        saveAndRespawn(holder.npcKey, npcData, false, false);
        // The type search is cleared so the next type browse starts unfiltered.
        typeSearchByPlayer.remove(player.getUniqueId());
        messages.sendKey(player, "editor.saved", "{good}Saved{muted}: {theme}{setting}", Map.of("setting", "type"));
        openEditor(player, holder.npcKey);
    }

    private void handleActionBrowserClick(Player player, NpcActionBrowserHolder holder, int slot) {
        if (slot == guiSlot("actions-browser.items.previous", 36) && holder.page > 0) {
            openActionBrowser(player, holder.npcKey, holder.clickType, holder.page - 1);
            return;
        }

        if (slot == guiSlot("actions-browser.items.next", 44) && holder.page < holder.totalPages - 1) {
            openActionBrowser(player, holder.npcKey, holder.clickType, holder.page + 1);
            return;
        }

        if (slot == guiSlot("actions-browser.items.add", 37)) {
            openActionTypeSelector(player, holder.npcKey, holder.clickType);
            return;
        }

        // Switching tabs always restarts at page 0 of the chosen click type.
        if (slot == guiSlot("actions-browser.items.any-click", 38)) {
            openActionBrowser(player, holder.npcKey, NpcClickType.ANY_CLICK, 0);
            return;
        }

        if (slot == guiSlot("actions-browser.items.right-click", 39)) {
            openActionBrowser(player, holder.npcKey, NpcClickType.RIGHT_CLICK, 0);
            return;
        }

        if (slot == guiSlot("actions-browser.items.left-click", 40)) {
            openActionBrowser(player, holder.npcKey, NpcClickType.LEFT_CLICK, 0);
            return;
        }

        if (slot == guiSlot("actions-browser.items.refresh", 41)) {
            openActionBrowser(player, holder.npcKey, holder.clickType, holder.page);
            return;
        }

        if (slot == guiSlot("actions-browser.items.back", 43)) {
            openEditor(player, holder.npcKey);
            return;
        }

        int contentIndex = holder.contentSlots.indexOf(slot);
        if (contentIndex < 0) {
            return;
        }

        NpcData npcData = npcMap.get(holder.npcKey);
        if (npcData == null) {
            messages.sendKey(player, "editor.not-found", "{bad}NPC not found{muted}.");
            openNpcBrowser(player, lastListPageByPlayer.getOrDefault(player.getUniqueId(), 0));
            return;
        }

        // Actions are addressed by absolute index in the list of the holder's click type, the same
        // index actionListItem used for the line number.
        int actionIndex = holder.page * Math.max(1, holder.contentSlots.size()) + contentIndex;
        List<NpcAction> actions = npcData.getActions(holder.clickType);
        if (actionIndex >= actions.size()) {
            return;
        }

        NpcAction action = actions.get(actionIndex);
        if (action == null || action.getType() == null) {
            return;
        }
        // Actions that take no value cannot be edited here; the browser is reopened on the same
        // page.
        if (!actionNeedsValue(action.getType())) {
            messages.sendKey(player, "editor.action-no-value", "{muted}This action has no editable value.");
            openActionBrowser(player, holder.npcKey, holder.clickType, holder.page);
            return;
        }

        // The prompt asks for ticks, so a stored wait ("3s", "2m", "20t") is shown as its ticks.
        String value = action.getType() == NpcActionType.WAIT ? String.valueOf(NpcActionExecutor.parseWaitTicks(action.getValue())) : action.getValue();
        // editExisting true makes the prompt replace the action at actionIndex instead of
        // appending.
        beginActionValueInput(player, holder.npcKey, holder.clickType, action.getType(), actionIndex, value, true);
    }

    /**
     * Back returns to page 0 of the action browser for the same click type.
     */
    private void handleActionTypeClick(Player player, NpcActionTypeHolder holder, int slot) {
        if (slot == guiSlot("action-type.items.back", 40)) {
            openActionBrowser(player, holder.npcKey, holder.clickType, 0);
            return;
        }

        int contentIndex = holder.contentSlots.indexOf(slot);
        if (contentIndex < 0) {
            return;
        }

        NpcActionType[] types = NpcActionType.values();
        if (contentIndex >= types.length) {
            return;
        }

        // The content index picks the type in values() order, matching how openActionTypeSelector
        // laid them out.
        NpcActionType actionType = types[contentIndex];
        if (actionNeedsValue(actionType)) {
            // Types that need a value prompt first; index -1 marks a new action, which
            // applyActionValueInput appends.
            beginActionValueInput(player, holder.npcKey, holder.clickType, actionType, -1, "", false);
            return;
        }

        NpcData npcData = npcMap.get(holder.npcKey);
        if (npcData == null) {
            messages.sendKey(player, "editor.not-found", "{bad}NPC not found{muted}.");
            openNpcBrowser(player, lastListPageByPlayer.getOrDefault(player.getUniqueId(), 0));
            return;
        }

        // Types without a value are appended at once with an empty value and saved.
        npcData.getActions(holder.clickType).add(new NpcAction(actionType, ""));
        saveAndRespawn(holder.npcKey, npcData, false, false);
        messages.sendKey(player, "editor.action-added", "{good}Added action{muted}: {theme}{action}", Map.of("action", actionType.key()));
        openActionBrowser(player, holder.npcKey, holder.clickType, 0);
    }

    /**
     * Opens the search dialog or falls back to a chat prompt. The close flag is set before the
     * dialog opens and cleared shortly after it succeeds; on failure it is removed right away, and
     * beginInputPrompt sets its own.
     */
    private void beginSearchInput(Player player) {
        String currentValue = browserSearchByPlayer.getOrDefault(player.getUniqueId(), "");
        suppressDialogClose(player);
        boolean opened = inputGuiService.openSearch(
                player,
                currentValue,
                input -> applyChatInput(player, new PendingInput(null, InputType.SEARCH), input),
                () -> handleInputCancel(player, new PendingInput(null, InputType.SEARCH))
        );
        if (opened) {
            scheduleSuppressionCleanup(player);
            return;
        }
        suppressNextClose.remove(player.getUniqueId());
        beginInputPrompt(player, null, InputType.SEARCH, "Type search text. Expected: part of an NPC name. Type 'clear' or 'cancel'.");
    }

    /**
     * Same dialog-then-chat pattern as beginSearchInput, but the pending input keeps the NPC key
     * so the answer can reopen that NPC's type browser.
     */
    private void beginTypeSearchInput(Player player, String npcKey) {
        String currentValue = typeSearchByPlayer.getOrDefault(player.getUniqueId(), "");
        suppressDialogClose(player);
        PendingInput pending = new PendingInput(npcKey, InputType.TYPE_SEARCH);
        boolean opened = inputGuiService.openSearch(
                player,
                currentValue,
                input -> applyChatInput(player, pending, input),
                () -> handleInputCancel(player, pending)
        );
        if (opened) {
            scheduleSuppressionCleanup(player);
            return;
        }
        suppressNextClose.remove(player.getUniqueId());
        beginInputPrompt(player, npcKey, InputType.TYPE_SEARCH, "Type search text. Expected: part of an entity type. Type 'clear' or 'cancel'.");
    }

    /**
     * Same dialog-then-chat pattern for free text; the same PendingInput object serves the dialog
     * callbacks and, on fallback, the chat prompt.
     */
    private void beginTextInput(Player player, String npcKey, InputType type, DialogPrompt prompt, String fallbackMessage) {
        suppressDialogClose(player);
        PendingInput pending = new PendingInput(npcKey, type);
        boolean opened = inputGuiService.openTextInput(
                player,
                prompt,
                input -> applyChatInput(player, pending, input),
                () -> handleInputCancel(player, pending)
        );
        if (opened) {
            scheduleSuppressionCleanup(player);
            return;
        }
        suppressNextClose.remove(player.getUniqueId());
        beginInputPrompt(player, npcKey, type, fallbackMessage);
    }

    /**
     * Same pattern as beginTextInput, but through the number dialog; the value still arrives as a
     * string and is parsed in applyChatInput.
     */
    private void beginNumberInput(Player player, String npcKey, InputType type, DialogPrompt prompt, String fallbackMessage) {
        suppressDialogClose(player);
        PendingInput pending = new PendingInput(npcKey, type);
        boolean opened = inputGuiService.openNumberInput(
                player,
                prompt,
                input -> applyChatInput(player, pending, input),
                () -> handleInputCancel(player, pending)
        );
        if (opened) {
            scheduleSuppressionCleanup(player);
            return;
        }
        suppressNextClose.remove(player.getUniqueId());
        beginInputPrompt(player, npcKey, type, fallbackMessage);
    }

    /**
     * The pending input carries the click type, action type and index, so the answer can find the
     * action list and slot again after the menu is gone.
     */
    private void beginActionValueInput(Player player, String npcKey, NpcClickType clickType, NpcActionType actionType, int actionIndex, String currentValue, boolean editExisting) {
        PendingInput pending = new PendingInput(npcKey, editExisting ? InputType.EDIT_ACTION_VALUE : InputType.ADD_ACTION_VALUE, clickType, actionType, actionIndex);
        String label = formatKey(actionType.key());
        String current = currentValue == null ? "" : currentValue;
        // The helper text serves both as the dialog description and as the chat fallback message.
        String helper = actionInputHelper(actionType);
        suppressDialogClose(player);
        boolean opened = inputGuiService.openTextInput(
                player,
                DialogPrompt.text(label, helper, "Value", current),
                input -> applyChatInput(player, pending, input),
                () -> handleInputCancel(player, pending)
        );
        if (opened) {
            scheduleSuppressionCleanup(player);
            return;
        }
        suppressNextClose.remove(player.getUniqueId());
        beginInputPrompt(player, pending, helper);
    }

    /**
     * Returns the player to the menu the input came from: the browser for ADD_NPC and SEARCH, the
     * type browser for TYPE_SEARCH, the action browser for action values, and the editor for the
     * rest.
     */
    private void handleInputCancel(Player player, PendingInput pending) {
        if (pending.type == InputType.ADD_NPC || pending.type == InputType.SEARCH) {
            messages.sendKey(player, "editor.prompt-cancelled", "{muted}Edit cancelled.");
            openNpcBrowser(player, lastListPageByPlayer.getOrDefault(player.getUniqueId(), 0));
            return;
        }
        if (pending.type == InputType.TYPE_SEARCH) {
            messages.sendKey(player, "editor.prompt-cancelled", "{muted}Edit cancelled.");
            openTypeBrowser(player, pending.npcKey, 0);
            return;
        }
        if (pending.type == InputType.ADD_ACTION_VALUE || pending.type == InputType.EDIT_ACTION_VALUE) {
            messages.sendKey(player, "editor.prompt-cancelled", "{muted}Edit cancelled.");
            openActionBrowser(player, pending.npcKey, pending.clickType == null ? NpcClickType.ANY_CLICK : pending.clickType, 0);
            return;
        }
        messages.sendKey(player, "editor.prompt-cancelled", "{muted}Edit cancelled.");
        openEditor(player, pending.npcKey);
    }

    /**
     * Marks the player's next close event as a switch rather than a real close; the mark is
     * consumed in onInventoryClose or dropped by scheduleSuppressionCleanup.
     */
    private void suppressDialogClose(Player player) {
        suppressNextClose.add(player.getUniqueId());
    }

    /**
     * Opening over a managed menu fires a close event for that menu, so the close is flagged as a
     * switch; from any other inventory no managed close is expected and no flag is set.
     */
    private void openManagedInventory(Player player, Inventory inventory) {
        if (isManagedHolder(player.getOpenInventory().getTopInventory().getHolder())) {
            suppressDialogClose(player);
            player.openInventory(inventory);
            scheduleSuppressionCleanup(player);
            return;
        }
        player.openInventory(inventory);
    }

    /**
     * Holder types are the only thing that marks an inventory as one of these menus; a new menu
     * holder must be added here or its clicks will not be cancelled.
     */
    private boolean isManagedHolder(InventoryHolder holder) {
        return holder instanceof NpcListHolder
                || holder instanceof NpcEditorHolder
                || holder instanceof NpcDeleteConfirmHolder
                || holder instanceof NpcTypeBrowserHolder
                || holder instanceof NpcActionBrowserHolder
                || holder instanceof NpcActionTypeHolder;
    }

    /**
     * If no close event consumes the flag within 5 ticks, it is dropped so a later real close is
     * not swallowed.
     */
    private void scheduleSuppressionCleanup(Player player) {
        UUID playerId = player.getUniqueId();
        Bukkit.getScheduler().runTaskLater(plugin, () -> suppressNextClose.remove(playerId), 5L);
    }

    private void beginInputPrompt(Player player, String npcKey, InputType type, String message) {
        beginInputPrompt(player, new PendingInput(npcKey, type), message);
    }

    /**
     * The pending input is stored before the menu closes, and the flag set just before
     * closeInventory makes that close count as a switch.
     */
    private void beginInputPrompt(Player player, PendingInput pending, String message) {
        pendingInputByPlayer.put(player.getUniqueId(), pending);
        suppressDialogClose(player);
        player.closeInventory();
        scheduleSuppressionCleanup(player);
        messages.sendKey(player, "editor.prompt", "{muted}{prompt} Type {theme}cancel{muted} to stop.", Map.of("prompt", message));
    }

    /**
     * Single entry point for both chat answers and dialog callbacks. Inputs that do not edit an
     * existing NPC setting are dispatched first; the rest need the NPC to still exist.
     */
    private void applyChatInput(Player player, PendingInput pending, String inputRaw) {
        if (pending.type == InputType.ADD_NPC) {
            applyAddNpcInput(player, inputRaw);
            return;
        }

        if (pending.type == InputType.SEARCH) {
            applySearchInput(player, inputRaw);
            return;
        }
        if (pending.type == InputType.TYPE_SEARCH) {
            applyTypeSearchInput(player, pending.npcKey, inputRaw);
            return;
        }
        if (pending.type == InputType.ADD_ACTION_VALUE || pending.type == InputType.EDIT_ACTION_VALUE) {
            applyActionValueInput(player, pending, inputRaw);
            return;
        }

        NpcData npcData = npcMap.get(pending.npcKey);
        if (npcData == null) {
            messages.sendKey(player, "editor.not-found", "{bad}NPC not found{muted}.");
            openNpcBrowser(player, lastListPageByPlayer.getOrDefault(player.getUniqueId(), 0));
            return;
        }

        // A null answer is treated as empty, which each setting below reads as clear.
        String input = inputRaw == null ? "" : inputRaw.trim();
        if (input.equalsIgnoreCase("cancel")) {
            messages.sendKey(player, "editor.prompt-cancelled", "{muted}Edit cancelled.");
            openEditor(player, pending.npcKey);
            return;
        }

        switch (pending.type) {
            case DISPLAY_NAME -> {
                // Clearing the display name sets it back to the NPC name rather than to null.
                if (input.isBlank() || input.equalsIgnoreCase("clear") || input.equalsIgnoreCase("none")) {
                    npcData.setDisplayName(npcData.getName());
                } else {
                    npcData.setDisplayName(input);
                }
            }
            case SKIN -> {
                if (input.isBlank() || input.equalsIgnoreCase("clear") || input.equalsIgnoreCase("none")) {
                    npcData.setSkinName(null);
                } else {
                    npcData.setSkinName(input);
                }
            }
            case VISIBILITY_PERMISSION -> {
                // Clearing the permission while PERMISSION_REQUIRED is active puts the default
                // node back, so that mode is never left without a permission.
                if (input.isBlank() || input.equalsIgnoreCase("clear") || input.equalsIgnoreCase("none")) {
                    npcData.setVisibilityPermission(null);
                    if (npcData.getVisibilityMode() == NpcVisibilityMode.PERMISSION_REQUIRED) {
                        npcData.setVisibilityPermission(NpcNames.buildDefaultVisibilityPermission(npcData.getName()));
                    }
                } else {
                    npcData.setVisibilityPermission(input);
                }
            }
            case INTERACTION_COOLDOWN -> {
                if (input.isBlank() || input.equalsIgnoreCase("clear") || input.equalsIgnoreCase("none")) {
                    npcData.setInteractionCooldownMs(0L);
                } else {
                    // Negative values and unparsable text are rejected, and the editor reopens
                    // without saving.
                    Long cooldownMs = NpcParsers.parseLong(input);
                    if (cooldownMs == null || cooldownMs < 0L) {
                        messages.sendKey(player, "editor.invalid-cooldown", "{bad}Cooldown must be a whole number >= 0{muted}.");
                        openEditor(player, pending.npcKey);
                        return;
                    }
                    npcData.setInteractionCooldownMs(cooldownMs);
                }
            }
            case SCALE -> {
                if (input.isBlank() || input.equalsIgnoreCase("clear") || input.equalsIgnoreCase("none")) {
                    npcData.setScale(1.0D);
                } else {
                    Double scaleValue = NpcParsers.parseDouble(input);
                    // Infinity, NaN, zero and negatives are rejected; "clear" is handled above and
                    // restores 1.0.
                    if (scaleValue == null || !Double.isFinite(scaleValue) || scaleValue <= 0.0D) {
                        messages.sendKey(player, "editor.invalid-scale", "{bad}Scale must be a positive number{muted}.");
                        openEditor(player, pending.npcKey);
                        return;
                    }
                    npcData.setScale(scaleValue);
                }
            }
            case LOOK_RANGE -> {
                // Look range has no clear keyword: whatever is typed must parse as a positive
                // finite number.
                Double range = NpcParsers.parseDouble(input);
                if (range == null || !Double.isFinite(range) || range <= 0.0D) {
                    messages.sendKey(player, "editor.invalid-look-range", "{bad}Look range must be a positive number{muted}.");
                    openEditor(player, pending.npcKey);
                    return;
                }
                npcData.setLookRange(range);
            }
            default -> {
            }
        }

        // Only reached when the input was accepted; every rejection above returns before saving.
        saveAndRespawn(pending.npcKey, npcData, false, false);
        // The setting name is the lower-cased enum name, e.g. INTERACTION_COOLDOWN is reported as
        // "interaction_cooldown".
        messages.sendKey(player, "editor.saved", "{good}Saved{muted}: {theme}{setting}", Map.of("setting", pending.type.name().toLowerCase(Locale.ROOT)));
        openEditor(player, pending.npcKey);
    }

    private void applyAddNpcInput(Player player, String inputRaw) {
        String input = inputRaw == null ? "" : inputRaw.trim();
        if (input.equalsIgnoreCase("cancel")) {
            messages.sendKey(player, "editor.prompt-cancelled", "{muted}Edit cancelled.");
            openNpcBrowser(player, lastListPageByPlayer.getOrDefault(player.getUniqueId(), 0));
            return;
        }
        if (input.isBlank()) {
            messages.sendKey(player, "editor.add-empty", "{bad}NPC name cannot be empty{muted}.");
            openNpcBrowser(player, lastListPageByPlayer.getOrDefault(player.getUniqueId(), 0));
            return;
        }

        // Duplicates are checked on the normalized key, so two names that normalize the same
        // cannot both exist.
        String npcKey = NpcNames.normalizeName(input);
        if (npcMap.containsKey(npcKey)) {
            messages.sendKey(player, "editor.add-exists", "{bad}NPC already exists{muted}: {theme}{npc}", Map.of("npc", input));
            openNpcBrowser(player, lastListPageByPlayer.getOrDefault(player.getUniqueId(), 0));
            return;
        }

        // The new NPC starts at the player's location; the typed name is kept as given, while the
        // map and file use the normalized key.
        NpcData npcData = NpcData.createDefaults(input, player.getLocation());
        npcMap.put(npcKey, npcData);
        // Saved before it is spawned, then the editor opens on the new key.
        storage.saveNpc(npcKey, npcData, npcFileMap);
        visuals.spawnOrUpdateNpc(npcKey, npcData);

        messages.sendKey(player, "editor.add-created", "{good}Created NPC{muted}: {theme}{npc}", Map.of("npc", input));
        openEditor(player, npcKey);
    }

    private void applySearchInput(Player player, String inputRaw) {
        String input = inputRaw == null ? "" : inputRaw.trim();
        if (input.equalsIgnoreCase("cancel")) {
            messages.sendKey(player, "editor.prompt-cancelled", "{muted}Edit cancelled.");
            openNpcBrowser(player, lastListPageByPlayer.getOrDefault(player.getUniqueId(), 0));
            return;
        }

        if (input.isBlank() || input.equalsIgnoreCase("clear")) {
            browserSearchByPlayer.remove(player.getUniqueId());
            messages.sendKey(player, "editor.search-cleared", "{good}Search cleared{muted}.");
            openNpcBrowser(player, 0);
            return;
        }

        // Stored lower-cased to match the lower-cased names in filteredNpcEntries, but echoed back
        // as typed.
        browserSearchByPlayer.put(player.getUniqueId(), input.toLowerCase(Locale.ROOT));
        messages.sendKey(player, "editor.search-applied", "{good}Search applied{muted}: {theme}{query}", Map.of("query", input));
        openNpcBrowser(player, 0);
    }

    private void applyTypeSearchInput(Player player, String npcKey, String inputRaw) {
        String input = inputRaw == null ? "" : inputRaw.trim();
        if (input.equalsIgnoreCase("cancel")) {
            messages.sendKey(player, "editor.prompt-cancelled", "{muted}Edit cancelled.");
            openTypeBrowser(player, npcKey, 0);
            return;
        }

        // Blank or "clear" removes the filter; any other text is stored lower-cased and the
        // browser restarts at page 0.
        if (input.isBlank() || input.equalsIgnoreCase("clear")) {
            typeSearchByPlayer.remove(player.getUniqueId());
            messages.sendKey(player, "editor.search-cleared", "{good}Search cleared{muted}.");
            openTypeBrowser(player, npcKey, 0);
            return;
        }

        typeSearchByPlayer.put(player.getUniqueId(), input.toLowerCase(Locale.ROOT));
        messages.sendKey(player, "editor.search-applied", "{good}Search applied{muted}: {theme}{query}", Map.of("query", input));
        openTypeBrowser(player, npcKey, 0);
    }

    private void applyActionValueInput(Player player, PendingInput pending, String inputRaw) {
        String input = inputRaw == null ? "" : inputRaw.trim();
        // A missing click type falls back to ANY_CLICK, the same default the action browser holder
        // uses.
        NpcClickType clickType = pending.clickType == null ? NpcClickType.ANY_CLICK : pending.clickType;

        if (input.equalsIgnoreCase("cancel")) {
            messages.sendKey(player, "editor.prompt-cancelled", "{muted}Edit cancelled.");
            openActionBrowser(player, pending.npcKey, clickType, 0);
            return;
        }

        NpcData npcData = npcMap.get(pending.npcKey);
        if (npcData == null) {
            messages.sendKey(player, "editor.not-found", "{bad}NPC not found{muted}.");
            openNpcBrowser(player, lastListPageByPlayer.getOrDefault(player.getUniqueId(), 0));
            return;
        }
        if (pending.actionType == null) {
            openActionBrowser(player, pending.npcKey, clickType, 0);
            return;
        }
        // Validation runs on the bare input, before any suffix is added, so WAIT is checked as a
        // plain whole number.
        if (!isValidActionValue(player, pending.actionType, input)) {
            openActionBrowser(player, pending.npcKey, clickType, 0);
            return;
        }
        if (pending.actionType == NpcActionType.WAIT) {
            // The prompt asks for ticks, and the executor reads a bare number as seconds.
            input += "t";
        }

        List<NpcAction> actions = npcData.getActions(clickType);
        if (pending.type == InputType.EDIT_ACTION_VALUE) {
            // The action list may have shrunk since the prompt opened, so the stored index is
            // checked again.
            if (pending.actionIndex < 0 || pending.actionIndex >= actions.size()) {
                messages.sendKey(player, "editor.action-missing", "{bad}Action no longer exists{muted}.");
                openActionBrowser(player, pending.npcKey, clickType, 0);
                return;
            }
            // An edit replaces the action in place with a new NpcAction of the same type and the
            // new value.
            actions.set(pending.actionIndex, new NpcAction(pending.actionType, input));
            messages.sendKey(player, "editor.action-updated", "{good}Updated action{muted}: {theme}{action}", Map.of("action", pending.actionType.key()));
        } else {
            actions.add(new NpcAction(pending.actionType, input));
            messages.sendKey(player, "editor.action-added", "{good}Added action{muted}: {theme}{action}", Map.of("action", pending.actionType.key()));
        }

        saveAndRespawn(pending.npcKey, npcData, false, false);
        // The browser always reopens at page 0 of the same click type, whichever page the edit
        // started from.
        openActionBrowser(player, pending.npcKey, clickType, 0);
    }

    /**
     * Storage is always written first. hardRefresh removes the visual and spawns it fresh;
     * transformOnly tries updateNpcTransform and falls back to spawnOrUpdateNpc when that returns
     * false; otherwise spawnOrUpdateNpc alone is used.
     */
    private void saveAndRespawn(String npcKey, NpcData npcData, boolean hardRefresh, boolean transformOnly) {
        storage.saveNpc(npcKey, npcData, npcFileMap);
        if (hardRefresh) {
            visuals.removeNpc(npcKey);
        }
        if (!hardRefresh && transformOnly) {
            if (!visuals.updateNpcTransform(npcKey, npcData)) {
                visuals.spawnOrUpdateNpc(npcKey, npcData);
            }
            return;
        }
        visuals.spawnOrUpdateNpc(npcKey, npcData);
    }

    /**
     * Only BLOCK_UNTIL_DONE and STOP_MOVEMENT take no value; every other type prompts for one.
     */
    private boolean actionNeedsValue(NpcActionType type) {
        return type != NpcActionType.BLOCK_UNTIL_DONE && type != NpcActionType.STOP_MOVEMENT;
    }

    /**
     * A switch expression with no default must name every NpcActionType constant to compile, so a
     * new type forces a helper text here.
     */
    private String actionInputHelper(NpcActionType type) {
        return switch (type) {
            case CONSOLE_COMMAND -> "Type the console command without a leading slash.";
            case PLAYER_COMMAND -> "Type the player command without a leading slash.";
            case PLAYER_COMMAND_AS_OP -> "Type the player-as-op command without a leading slash.";
            case MESSAGE -> "Type the message to send to the player.";
            case WAIT -> "Type wait time in ticks.";
            case PLAY_SOUND -> "Type sound, with optional volume and pitch.";
            case NEED_PERMISSION -> "Type the required permission node.";
            case EXECUTE_RANDOM_ACTION -> "Type comma-separated action line numbers, or leave blank for all following lines.";
            case PLAY_MOVEMENT -> "Type movement profile name, with optional key=value overrides.";
            case BLOCK_UNTIL_DONE -> "This action blocks repeated clicks until the chain finishes.";
            case STOP_MOVEMENT -> "This action stops the NPC movement.";
        };
    }

    /**
     * Checks in order: value-less types pass, EXECUTE_RANDOM_ACTION accepts anything including
     * blank, other blank values fail, and WAIT must parse as a whole number of at least 0.
     */
    private boolean isValidActionValue(Player player, NpcActionType type, String input) {
        if (!actionNeedsValue(type)) {
            return true;
        }
        if (type == NpcActionType.EXECUTE_RANDOM_ACTION) {
            return true;
        }
        if (input == null || input.isBlank()) {
            messages.sendKey(player, "editor.invalid-action-value", "{bad}Action value cannot be empty{muted}.");
            return false;
        }
        if (type == NpcActionType.WAIT) {
            Long ticks = NpcParsers.parseLong(input);
            if (ticks == null || ticks < 0L) {
                messages.sendKey(player, "editor.invalid-action-value", "{bad}Wait must be a whole number >= 0{muted}.");
                return false;
            }
        }
        return true;
    }

    /**
     * Entries with a null key or value are skipped; the rest are sorted by lower-cased name, so
     * order ignores case.
     */
    private List<NpcEntry> sortedNpcEntries() {
        List<NpcEntry> entries = new ArrayList<>();
        for (Map.Entry<String, NpcData> entry : npcMap.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            entries.add(new NpcEntry(entry.getKey(), entry.getValue()));
        }
        entries.sort(Comparator.comparing(npcEntry -> npcEntry.data.getName().toLowerCase(Locale.ROOT)));
        return entries;
    }

    /**
     * Plain substring match on the lower-cased name, e.g. a search "ard" keeps "Guard" and
     * "Warden".
     */
    private List<NpcEntry> filteredNpcEntries(Player player) {
        String search = browserSearchByPlayer.get(player.getUniqueId());
        List<NpcEntry> entries = sortedNpcEntries();
        if (search == null || search.isBlank()) {
            return entries;
        }

        return entries.stream()
                .filter(entry -> entry.data.getName().toLowerCase(Locale.ROOT).contains(search))
                .toList();
    }

    private ItemStack npcListItem(NpcEntry entry) {
        Map<String, String> replacements = tokens(
                "npc_name", entry.data.getName(),
                "npc_type", entry.data.getType(),
                "npc_world", entry.data.getWorld(),
                "npc_location", fmt(entry.data.getX()) + ", " + fmt(entry.data.getY()) + ", " + fmt(entry.data.getZ())
        );
        // Slot -1 is used because list items are placed by content slot, not by the definition's
        // slot.
        NpcEditorGuiConfig.ItemDef itemDef = guiConfig.item("browser.items.npc", def(-1, Material.PLAYER_HEAD, "{theme}{npc_name}", List.of(
                "{white}Type: {npc_type}",
                "{white}World: {npc_world}",
                "{white}Location: {npc_location}",
                "",
                "{white}Click to edit."
        )));
        ItemStack item = configuredItem(itemDef, replacements);
        if (item.getItemMeta() instanceof SkullMeta meta) {
            String owner = entry.data.getSkinName();
            // Skin values starting with "@" are not used as a head owner here; setOwner failures
            // are ignored so one bad name cannot break the list.
            if (owner != null && !owner.isBlank() && !owner.startsWith("@")) {
                try {
                    meta.setOwner(owner);
                } catch (Exception ignored) {
                }
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Prefixes the key with the editor item path, so the key matches the EDITOR_ACTIONS entry used
     * to read the click.
     */
    private void setEditorItem(Inventory inventory, String key, NpcEditorGuiConfig.ItemDef fallback, Map<String, String> replacements) {
        setConfiguredItem(inventory, "editor.items." + key, fallback, replacements);
    }

    /**
     * Same slot check as setConfiguredItem, with the head owner applied before the item is placed.
     */
    private void setSkinEditorItem(Player viewer, Inventory inventory, NpcData npcData, NpcEditorGuiConfig.ItemDef fallback, Map<String, String> replacements) {
        NpcEditorGuiConfig.ItemDef itemDef = guiConfig.item("editor.items.skin", fallback);
        if (itemDef.slot() < 0 || itemDef.slot() >= inventory.getSize()) {
            messages.logWarning("Invalid GUI item slot at editor.items.skin: " + itemDef.slot() + ".");
            return;
        }

        ItemStack item = configuredItem(itemDef, replacements);
        applySkinOwner(viewer, item, npcData);
        inventory.setItem(itemDef.slot(), item);
    }

    /**
     * Uses the configured definition or the fallback. A slot outside the inventory is logged and
     * skipped, e.g. slot 28 in a three-row, 27-slot editor.
     */
    private void setConfiguredItem(Inventory inventory, String path, NpcEditorGuiConfig.ItemDef fallback, Map<String, String> replacements) {
        NpcEditorGuiConfig.ItemDef itemDef = guiConfig.item(path, fallback);
        if (itemDef.slot() < 0 || itemDef.slot() >= inventory.getSize()) {
            messages.logWarning("Invalid GUI item slot at " + path + ": " + itemDef.slot() + ".");
            return;
        }
        inventory.setItem(itemDef.slot(), configuredItem(itemDef, replacements));
    }

    /**
     * Only player heads get an owner; other materials and items without skull meta are left as
     * built.
     */
    private void applySkinOwner(Player viewer, ItemStack item, NpcData npcData) {
        if (item == null || npcData == null || item.getType() != Material.PLAYER_HEAD) {
            return;
        }
        if (!(item.getItemMeta() instanceof SkullMeta meta)) {
            return;
        }

        String owner = resolveSkullOwner(viewer, npcData);
        if (owner == null || owner.isBlank()) {
            return;
        }

        try {
            meta.setOwner(owner);
            item.setItemMeta(meta);
        } catch (Exception ignored) {
        }
    }

    private String resolveSkullOwner(Player viewer, NpcData npcData) {
        String skin = npcData.getSkinName();
        if (skin == null || skin.isBlank()) {
            return null;
        }
        if (skin.equalsIgnoreCase("@mirror")) {
            return viewer == null ? null : viewer.getName();
        }
        if (skin.startsWith("@") || skin.startsWith("https://textures.minecraft.net/texture/")) {
            return null;
        }

        String resolved = NpcPlaceholderResolver.resolve(skin, viewer, npcData.getName()).trim();
        if (resolved.isBlank() || NpcPlaceholderResolver.containsPlaceholder(resolved)) {
            return null;
        }
        return resolved;
    }

    /**
     * Items whose meta is null come back bare; otherwise the name and each lore line have tokens
     * replaced through messages.guiText.
     */
    private ItemStack configuredItem(NpcEditorGuiConfig.ItemDef itemDef, Map<String, String> replacements) {
        ItemStack item = new ItemStack(itemDef.material(), itemDef.amount());
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        meta.setDisplayName(messages.guiText(itemDef.name(), replacements));
        if (itemDef.lore() != null && !itemDef.lore().isEmpty()) {
            List<String> lore = new ArrayList<>();
            for (String line : itemDef.lore()) {
                lore.add(messages.guiText(line, replacements));
            }
            meta.setLore(lore);
        }
        if (itemDef.glow()) {
            // The glow flag only adds the enchantment glint; it does not change the material.
            meta.setEnchantmentGlintOverride(true);
        }
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack pane(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // A null name becomes a single space so panes never show the material's default name.
            meta.setDisplayName(messages.guiText(name == null ? " " : name));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Paints the first and last rows and the first and last columns; a 54-slot inventory gets 9 +
     * 9 + 4 × 2 = 26 panes.
     */
    private void fillBorder(Inventory inventory, Material paneMaterial) {
        int size = inventory.getSize();
        int columns = 9;
        for (int slot = 0; slot < size; slot++) {
            int row = slot / columns;
            int col = slot % columns;
            boolean border = row == 0 || row == (size / columns) - 1 || col == 0 || col == columns - 1;
            if (border) {
                inventory.setItem(slot, pane(paneMaterial, " "));
            }
        }
    }

    /**
     * Colors are resolved and then stripped before the letter mapping, so every title is shown in
     * dark gray.
     */
    private String title(String text) {
        return ChatColor.DARK_GRAY + smallCaps(ChatColor.stripColor(messages.guiText(text)));
    }

    /**
     * Fallback definitions always have amount 1 and no glow.
     */
    private NpcEditorGuiConfig.ItemDef def(int slot, Material material, String name, List<String> lore) {
        return new NpcEditorGuiConfig.ItemDef(slot, material, 1, name, lore, false);
    }

    private Material stateMaterial(boolean enabled) {
        return enabled ? Material.LIME_DYE : Material.GRAY_DYE;
    }

    private Map<String, String> stateTokens(boolean enabled) {
        return tokens("state", enabled ? "on" : "off");
    }

    /**
     * Only the slot of the configured or fallback definition is used; the stone material and empty
     * name are never shown.
     */
    private int guiSlot(String path, int fallback) {
        return guiConfig.item(path, def(fallback, Material.STONE, "", List.of())).slot();
    }

    /**
     * Returns the first entry whose configured slot matches; if two entries share a slot, the one
     * chosen depends on Map.ofEntries iteration order, which is not fixed.
     */
    private String editorActionKey(int slot) {
        for (Map.Entry<String, ActionSlot> entry : EDITOR_ACTIONS.entrySet()) {
            if (guiSlot(entry.getValue().path(), entry.getValue().fallback()) == slot) {
                return entry.getKey();
            }
        }
        return null;
    }

    private List<Integer> defaultContentSlots() {
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < LIST_PAGE_SIZE; slot++) {
            slots.add(slot);
        }
        return slots;
    }

    /**
     * Configured slots that collide with filler or buttons are dropped. If none remain, the
     * defaults are used, limited to the inventory size and also cleared of reserved slots; e.g. a
     * 27-slot browser keeps 0 to 17 because 18 to 26 are its bottom row.
     */
    private List<Integer> browserContentSlots(int size) {
        List<Integer> configured = guiConfig.slots("browser.content-slots", defaultContentSlots(), size);
        Set<Integer> reserved = browserReservedSlots(size);
        List<Integer> filtered = configured.stream()
                .filter(slot -> !reserved.contains(slot))
                .toList();
        if (filtered.isEmpty()) {
            return defaultContentSlots().stream()
                    .filter(slot -> slot >= 0 && slot < size)
                    .filter(slot -> !reserved.contains(slot))
                    .toList();
        }
        return filtered;
    }

    /**
     * Reserved slots are the filler slots plus every button slot, including previous and next even
     * on pages where they are not drawn.
     */
    private Set<Integer> browserReservedSlots(int size) {
        Set<Integer> reserved = new HashSet<>();
        reserved.addAll(guiConfig.slots("browser.filler.slots", defaultBottomRowSlots(size), size));
        reserved.add(guiSlot("browser.items.previous", 36));
        reserved.add(guiSlot("browser.items.add", 37));
        reserved.add(guiSlot("browser.items.search", 39));
        reserved.add(guiSlot("browser.items.refresh", 40));
        reserved.add(guiSlot("browser.items.clear-search", 41));
        reserved.add(guiSlot("browser.items.next", 44));
        return reserved;
    }

    /**
     * Same filtering and fallback as browserContentSlots, against the type browser's own reserved
     * slots.
     */
    private List<Integer> typeContentSlots(int size) {
        List<Integer> configured = guiConfig.slots("type-browser.content-slots", defaultContentSlots(), size);
        Set<Integer> reserved = typeReservedSlots(size);
        List<Integer> filtered = configured.stream()
                .filter(slot -> !reserved.contains(slot))
                .toList();
        if (filtered.isEmpty()) {
            return defaultContentSlots().stream()
                    .filter(slot -> slot >= 0 && slot < size)
                    .filter(slot -> !reserved.contains(slot))
                    .toList();
        }
        return filtered;
    }

    private Set<Integer> typeReservedSlots(int size) {
        Set<Integer> reserved = new HashSet<>();
        reserved.addAll(guiConfig.slots("type-browser.filler.slots", defaultBottomRowSlots(size), size));
        reserved.add(guiSlot("type-browser.items.previous", 36));
        reserved.add(guiSlot("type-browser.items.search", 39));
        reserved.add(guiSlot("type-browser.items.refresh", 40));
        reserved.add(guiSlot("type-browser.items.clear-search", 41));
        reserved.add(guiSlot("type-browser.items.back", 43));
        reserved.add(guiSlot("type-browser.items.next", 44));
        return reserved;
    }

    /**
     * Same filtering and fallback again, against the action browser's reserved slots, which
     * include the three click-type tabs.
     */
    private List<Integer> actionContentSlots(int size) {
        List<Integer> configured = guiConfig.slots("actions-browser.content-slots", defaultContentSlots(), size);
        Set<Integer> reserved = actionReservedSlots(size);
        List<Integer> filtered = configured.stream()
                .filter(slot -> !reserved.contains(slot))
                .toList();
        if (filtered.isEmpty()) {
            return defaultContentSlots().stream()
                    .filter(slot -> slot >= 0 && slot < size)
                    .filter(slot -> !reserved.contains(slot))
                    .toList();
        }
        return filtered;
    }

    private Set<Integer> actionReservedSlots(int size) {
        Set<Integer> reserved = new HashSet<>();
        reserved.addAll(guiConfig.slots("actions-browser.filler.slots", defaultBottomRowSlots(size), size));
        reserved.add(guiSlot("actions-browser.items.previous", 36));
        reserved.add(guiSlot("actions-browser.items.add", 37));
        reserved.add(guiSlot("actions-browser.items.any-click", 38));
        reserved.add(guiSlot("actions-browser.items.right-click", 39));
        reserved.add(guiSlot("actions-browser.items.left-click", 40));
        reserved.add(guiSlot("actions-browser.items.refresh", 41));
        reserved.add(guiSlot("actions-browser.items.back", 43));
        reserved.add(guiSlot("actions-browser.items.next", 44));
        return reserved;
    }

    /**
     * The fallback keeps default slots below the last row, e.g. 0 to 35 in a 45-slot menu; if the
     * configured list is empty after filtering, that fallback is returned as is.
     */
    private List<Integer> actionTypeContentSlots(int size) {
        List<Integer> fallback = defaultContentSlots().stream()
                .filter(slot -> slot < size - 9)
                .toList();
        List<Integer> configured = guiConfig.slots("action-type.content-slots", fallback, size);
        Set<Integer> reserved = new HashSet<>();
        reserved.addAll(guiConfig.slots("action-type.filler.slots", defaultBottomRowSlots(size), size));
        reserved.add(guiSlot("action-type.items.back", 40));
        List<Integer> filtered = configured.stream()
                .filter(slot -> !reserved.contains(slot))
                .toList();
        return filtered.isEmpty() ? fallback : filtered;
    }

    /**
     * The last nine slots, e.g. 36 to 44 for 45 slots; for fewer than nine slots the start is
     * clamped to 0.
     */
    private List<Integer> defaultBottomRowSlots(int size) {
        List<Integer> slots = new ArrayList<>();
        int start = Math.max(0, size - 9);
        for (int slot = start; slot < size; slot++) {
            slots.add(slot);
        }
        return slots;
    }

    /**
     * Shows "none" when no filter is set, matching the empty state used by filteredNpcEntries.
     */
    private String currentSearchLabel(Player player) {
        String search = browserSearchByPlayer.get(player.getUniqueId());
        return search == null || search.isBlank() ? "none" : search;
    }

    private String currentTypeSearchLabel(Player player) {
        String search = typeSearchByPlayer.get(player.getUniqueId());
        return search == null || search.isBlank() ? "none" : search;
    }

    /**
     * Matches either the raw name or the spaced form, e.g. "armor st" matches ARMOR_STAND through
     * "Armor Stand", while "armor_st" matches the raw name.
     */
    private List<EntityType> filteredEntityTypes(Player player) {
        String search = typeSearchByPlayer.get(player.getUniqueId());
        return availableEntityTypes().stream()
                .filter(type -> search == null || search.isBlank()
                        || type.name().toLowerCase(Locale.ROOT).contains(search)
                        || formatKey(type.name()).toLowerCase(Locale.ROOT).contains(search))
                .toList();
    }

    private List<EntityType> availableEntityTypes() {
        // PLAYER is always offered; other spawnable types only when the visual manager reports
        // support for them, and UNKNOWN never.
        boolean nonPlayerSupported = visuals.supportsNonPlayerEntityTypes();
        return Arrays.stream(EntityType.values())
                .filter(type -> type == EntityType.PLAYER || (nonPlayerSupported && type.isSpawnable()))
                .filter(type -> type != EntityType.UNKNOWN)
                .sorted(Comparator.comparing(type -> type == EntityType.PLAYER ? "" : type.name()))
                .toList();
    }

    private ItemStack entityTypeItem(NpcData npcData, EntityType entityType) {
        // The stored type is compared to the enum name case-insensitively, so a lower-case stored
        // type still marks its item as selected.
        boolean selected = entityType.name().equalsIgnoreCase(npcData.getType());
        Map<String, String> replacements = tokens(
                "entity", formatKey(entityType.name()),
                "type", entityType.name().toLowerCase(Locale.ROOT),
                "state", selected ? "selected" : "available"
        );
        NpcEditorGuiConfig.ItemDef itemDef = guiConfig.item("type-browser.items.entity",
                def(-1, iconForEntityType(entityType), "{theme}{entity}", List.of(
                        "{white}Type: {type}",
                        "{white}State: {state}",
                        "",
                        "{white}Click to select."
                )));
        ItemStack item = configuredItem(itemDef, replacements);
        if (selected) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setEnchantmentGlintOverride(true);
                item.setItemMeta(meta);
            }
        }
        return item;
    }

    private Material iconForEntityType(EntityType type) {
        if (type == EntityType.PLAYER) {
            return Material.PLAYER_HEAD;
        }
        if (type == EntityType.ARMOR_STAND) {
            return Material.ARMOR_STAND;
        }
        // Looks for a spawn egg named after the type, e.g. ZOMBIE gives ZOMBIE_SPAWN_EGG; types
        // without one fall back to a plain egg.
        Material spawnEgg = Material.matchMaterial(type.name() + "_SPAWN_EGG");
        return spawnEgg == null ? Material.EGG : spawnEgg;
    }

    private ItemStack actionListItem(NpcClickType clickType, int actionIndex, NpcAction action) {
        NpcActionType type = action == null ? null : action.getType();
        // Null, missing or blank values are shown as "none"; long values are cut to 48 characters
        // for the lore.
        String value = action == null || action.getValue() == null || action.getValue().isBlank() ? "none" : action.getValue();
        // The line token is one-based, so index 0 shows as #1.
        Map<String, String> replacements = tokens(
                "line", actionIndex + 1,
                "click", clickType.key(),
                "type", type == null ? "unknown" : type.key(),
                "value", truncate(value, 48),
                "hint", type != null && actionNeedsValue(type) ? "Click to edit value." : "No value to edit."
        );
        NpcEditorGuiConfig.ItemDef itemDef = guiConfig.item("actions-browser.items.action",
                def(-1, actionIcon(type), "{theme}#{line} {type}", List.of(
                        "{white}Trigger: {click}",
                        "{white}Value: {value}",
                        "",
                        "{white}{hint}"
                )));
        return configuredItem(itemDef, replacements);
    }

    private ItemStack actionTypeItem(NpcActionType actionType) {
        // The input token tells whether choosing the type opens a value prompt or adds the action
        // straight away, using the same actionNeedsValue test as the click handler.
        Map<String, String> replacements = tokens(
                "type", actionType.key(),
                "name", formatKey(actionType.key()),
                "input", actionNeedsValue(actionType) ? "prompts for a value" : "adds instantly"
        );
        NpcEditorGuiConfig.ItemDef itemDef = guiConfig.item("action-type.items.action-type",
                def(-1, actionIcon(actionType), "{theme}{name}", List.of(
                        "{white}Type: {type}",
                        "{white}Input: {input}",
                        "",
                        "{white}Click to choose."
                )));
        return configuredItem(itemDef, replacements);
    }

    /**
     * The tab for the current click type gets lime dye and a glint; the others get gray dye. Slots
     * outside the inventory are logged and skipped as in setConfiguredItem.
     */
    private void setActionClickTab(Inventory inventory, String key, NpcClickType tabType, NpcClickType selectedType, int fallbackSlot) {
        boolean selected = tabType == selectedType;
        NpcEditorGuiConfig.ItemDef itemDef = guiConfig.item("actions-browser.items." + key,
                def(fallbackSlot, selected ? Material.LIME_DYE : Material.GRAY_DYE, "{theme}" + formatKey(tabType.key()), List.of(
                        "{white}State: {state}",
                        "{white}Click to view."
                )));
        if (itemDef.slot() < 0 || itemDef.slot() >= inventory.getSize()) {
            messages.logWarning("Invalid GUI item slot at actions-browser.items." + key + ": " + itemDef.slot() + ".");
            return;
        }
        ItemStack item = configuredItem(itemDef, tokens("state", selected ? "selected" : "available"));
        if (selected) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setEnchantmentGlintOverride(true);
                item.setItemMeta(meta);
            }
        }
        inventory.setItem(itemDef.slot(), item);
    }

    /**
     * A null type, from an action with no type, gets paper.
     */
    private Material actionIcon(NpcActionType type) {
        if (type == null) {
            return Material.PAPER;
        }
        return switch (type) {
            case CONSOLE_COMMAND -> Material.COMMAND_BLOCK;
            case PLAYER_COMMAND -> Material.NAME_TAG;
            case PLAYER_COMMAND_AS_OP -> Material.REDSTONE_TORCH;
            case MESSAGE -> Material.WRITABLE_BOOK;
            case WAIT -> Material.CLOCK;
            case PLAY_SOUND -> Material.NOTE_BLOCK;
            case NEED_PERMISSION -> Material.IRON_DOOR;
            case EXECUTE_RANDOM_ACTION -> Material.DISPENSER;
            case PLAY_MOVEMENT -> Material.MINECART;
            case BLOCK_UNTIL_DONE -> Material.IRON_BARS;
            case STOP_MOVEMENT -> Material.BARRIER;
        };
    }

    /**
     * Values over the limit keep maxLength - 3 characters plus "...", so a 60-character value
     * becomes 45 characters and "..." for 48 in total.
     */
    private String truncate(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        if (value.length() <= maxLength) {
            return value;
        }
        return value.substring(0, Math.max(0, maxLength - 3)) + "...";
    }

    /**
     * Reads arguments as key, value pairs and stringifies both, e.g. tokens("page", 2) gives page
     * to "2"; a trailing unpaired argument is ignored.
     */
    private Map<String, String> tokens(Object... values) {
        Map<String, String> out = new HashMap<>();
        if (values == null) {
            return out;
        }
        for (int i = 0; i + 1 < values.length; i += 2) {
            out.put(String.valueOf(values[i]), String.valueOf(values[i + 1]));
        }
        return out;
    }

    /**
     * Always two decimals with a dot, e.g. 1.0 becomes "1.00", whatever the server's locale.
     */
    private String fmt(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Lower-cases, splits on runs of underscores and capitalises each word, e.g. "ARMOR_STAND"
     * becomes "Armor Stand"; other separators are kept inside the word.
     */
    private String formatKey(String key) {
        if (key == null || key.isBlank()) {
            return "";
        }
        String[] parts = key.toLowerCase(Locale.ROOT).split("_+");
        List<String> words = new ArrayList<>();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            words.add(Character.toUpperCase(part.charAt(0)) + part.substring(1));
        }
        return String.join(" ", words);
    }

    /**
     * A color not in the list counts as index 0, so a forward step from it gives YELLOW; a reverse
     * step from WHITE wraps to index (0 - 1 + 8) % 8 = 7, LIGHT_PURPLE.
     */
    private ChatColor cycleGlowColor(ChatColor current, boolean reverse) {
        int index = GLOW_COLORS.indexOf(current);
        if (index < 0) {
            index = 0;
        }
        int direction = reverse ? -1 : 1;
        int next = (index + direction + GLOW_COLORS.size()) % GLOW_COLORS.size();
        return GLOW_COLORS.get(next);
    }

    /**
     * Steps through NpcPose in declaration order with wrap-around; a null pose counts as the first
     * constant, so a forward step gives the second one.
     */
    private NpcPose cyclePose(NpcPose current, boolean reverse) {
        NpcPose[] poses = NpcPose.values();
        int index = current == null ? 0 : current.ordinal();
        int direction = reverse ? -1 : 1;
        int next = (index + direction + poses.length) % poses.length;
        return poses[next];
    }

    /**
     * Looks up each character in lower case, so upper-case letters are mapped too; characters
     * without an entry, such as digits and spaces, are kept as they are.
     */
    private String smallCaps(String input) {
        if (input == null || input.isBlank()) {
            return "";
        }
        StringBuilder out = new StringBuilder(input.length());
        for (char raw : input.toCharArray()) {
            char lower = Character.toLowerCase(raw);
            String mapped = SMALL_CAPS.get(lower);
            if (mapped != null) {
                out.append(mapped);
            } else {
                out.append(raw);
            }
        }
        return out.toString();
    }

    /**
     * Pairs the map key with its data so a clicked list entry can open the editor by key.
     */
    private record NpcEntry(String key, NpcData data) {
    }

    /**
     * Config path of an editor item plus the slot used when the config does not set one.
     */
    private record ActionSlot(String path, int fallback) {
    }

    /**
     * What an answer must edit: the NPC, the input kind and, for action values, the click type,
     * action type and list index.
     */
    private record PendingInput(String npcKey, InputType type, NpcClickType clickType, NpcActionType actionType, int actionIndex) {
        /**
         * Short form for non-action inputs: no click or action type and index -1.
         */
        private PendingInput(String npcKey, InputType type) {
            this(npcKey, type, null, null, -1);
        }
    }

    /**
     * The first six kinds edit a setting of an existing NPC in applyChatInput's switch; the others
     * are dispatched to their own apply methods before that switch.
     */
    private enum InputType {
        DISPLAY_NAME,
        SKIN,
        VISIBILITY_PERMISSION,
        INTERACTION_COOLDOWN,
        SCALE,
        LOOK_RANGE,
        ADD_NPC,
        SEARCH,
        TYPE_SEARCH,
        ADD_ACTION_VALUE,
        EDIT_ACTION_VALUE
    }

    /**
     * Marks the NPC browser and keeps the page, page count and content slots that the click
     * handler needs to map a slot back to an entry.
     */
    private static final class NpcListHolder implements InventoryHolder {
        private final int page;
        private final int totalPages;
        private final List<Integer> contentSlots;

        private NpcListHolder(int page, int totalPages, List<Integer> contentSlots) {
            this.page = page;
            this.totalPages = totalPages;
            // List.copyOf keeps an unmodifiable snapshot, so later config reloads do not change
            // how this open menu maps clicks.
            this.contentSlots = contentSlots == null ? List.of() : List.copyOf(contentSlots);
        }

        @Override
        public Inventory getInventory() {
            // Returns null; these holders are used as type markers and state carriers, and nothing
            // in this class calls getInventory.
            return null;
        }
    }

    /**
     * Marks the editor menu; the NPC key is all the click handler needs, because item slots are
     * read from config on each click.
     */
    private static final class NpcEditorHolder implements InventoryHolder {
        private final String npcKey;

        private NpcEditorHolder(String npcKey) {
            this.npcKey = npcKey;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    /**
     * Marks the delete confirmation; onInventoryClose also reads the key to reopen the editor when
     * the menu is closed.
     */
    private static final class NpcDeleteConfirmHolder implements InventoryHolder {
        private final String npcKey;

        private NpcDeleteConfirmHolder(String npcKey) {
            this.npcKey = npcKey;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    /**
     * Marks the type browser with the NPC being edited and the paging state used to map a slot
     * back to an entity type.
     */
    private static final class NpcTypeBrowserHolder implements InventoryHolder {
        private final String npcKey;
        private final int page;
        private final int totalPages;
        private final List<Integer> contentSlots;

        private NpcTypeBrowserHolder(String npcKey, int page, int totalPages, List<Integer> contentSlots) {
            this.npcKey = npcKey;
            this.page = page;
            this.totalPages = totalPages;
            this.contentSlots = contentSlots == null ? List.of() : List.copyOf(contentSlots);
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    private static final class NpcActionBrowserHolder implements InventoryHolder {
        private final String npcKey;
        private final NpcClickType clickType;
        private final int page;
        private final int totalPages;
        private final List<Integer> contentSlots;

        private NpcActionBrowserHolder(String npcKey, NpcClickType clickType, int page, int totalPages, List<Integer> contentSlots) {
            this.npcKey = npcKey;
            // A null click type is stored as ANY_CLICK, so handlers can use it without a null
            // check.
            this.clickType = clickType == null ? NpcClickType.ANY_CLICK : clickType;
            this.page = page;
            this.totalPages = totalPages;
            this.contentSlots = contentSlots == null ? List.of() : List.copyOf(contentSlots);
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    /**
     * Marks the action-type picker; the click type tells which action list a chosen type is added
     * to.
     */
    private static final class NpcActionTypeHolder implements InventoryHolder {
        private final String npcKey;
        private final NpcClickType clickType;
        private final List<Integer> contentSlots;

        private NpcActionTypeHolder(String npcKey, NpcClickType clickType, List<Integer> contentSlots) {
            this.npcKey = npcKey;
            this.clickType = clickType == null ? NpcClickType.ANY_CLICK : clickType;
            this.contentSlots = contentSlots == null ? List.of() : List.copyOf(contentSlots);
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    /**
     * Declared after the methods that use it, but static fields are set when the class loads,
     * before any instance exists, so smallCaps always sees it filled.
     */
    private static final Map<Character, String> SMALL_CAPS = buildSmallCaps();

    /**
     * One entry for each lowercase letter a to z; 'x' maps to a plain "x".
     */
    private static Map<Character, String> buildSmallCaps() {
        Map<Character, String> map = new HashMap<>();
        map.put('a', "\u1D00");
        map.put('b', "\u0299");
        map.put('c', "\u1D04");
        map.put('d', "\u1D05");
        map.put('e', "\u1D07");
        map.put('f', "\u0493");
        map.put('g', "\u0262");
        map.put('h', "\u029C");
        map.put('i', "\u026A");
        map.put('j', "\u1D0A");
        map.put('k', "\u1D0B");
        map.put('l', "\u029F");
        map.put('m', "\u1D0D");
        map.put('n', "\u0274");
        map.put('o', "\u1D0F");
        map.put('p', "\u1D18");
        map.put('q', "\u01EB");
        map.put('r', "\u0280");
        map.put('s', "\uA731");
        map.put('t', "\u1D1B");
        map.put('u', "\u1D1C");
        map.put('v', "\u1D20");
        map.put('w', "\u1D21");
        map.put('x', "x");
        map.put('y', "\u028F");
        map.put('z', "\u1D22");
        return map;
    }
}
