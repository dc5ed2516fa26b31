/*
 * Handles the "convert" subcommand: it finds the source plugin's npcs.yml, turns each entry under
 * "npcs" into an NpcData, and imports only names not already present. Each import is added to the
 * shared in-memory map, written through storage and spawned through the visual manager. A
 * ConversionStats instance is threaded through every conversion helper to count imports, skips and
 * ignored data, and the summary messages are built from those counts. Conversion of one entry runs
 * name, location, type, skin, flags, attributes, equipment, then actions, with readLocation and
 * resolveType supplying fallbacks instead of failing.
 */
package me.norrerio.foNPC.command;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.norrerio.foNPC.model.NpcAction;
import me.norrerio.foNPC.model.NpcActionType;
import me.norrerio.foNPC.model.NpcClickType;
import me.norrerio.foNPC.model.NpcData;
import me.norrerio.foNPC.model.NpcEquipmentSlot;
import me.norrerio.foNPC.model.NpcPose;
import me.norrerio.foNPC.model.NpcVisibilityMode;
import me.norrerio.foNPC.service.MessageService;
import me.norrerio.foNPC.storage.NpcStorage;
import me.norrerio.foNPC.util.NpcNames;
import me.norrerio.foNPC.util.NpcParsers;
import me.norrerio.foNPC.visual.NpcVisualManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

final class NpcConvertCommandHandler {
    private final JavaPlugin plugin;
    private final MessageService messages;
    private final NpcStorage storage;
    private final NpcVisualManager visuals;
    /**
     * Shared with the command manager; keys are normalized NPC names and are the duplicate check
     * for imports.
     */
    private final Map<String, NpcData> npcMap;
    private final Map<String, File> npcFileMap;

    NpcConvertCommandHandler(
        JavaPlugin plugin,
        MessageService messages,
        NpcStorage storage,
        NpcVisualManager visuals,
        Map<String, NpcData> npcMap,
        Map<String, File> npcFileMap
    ) {
        this.plugin = plugin;
        this.messages = messages;
        this.storage = storage;
        this.visuals = visuals;
        this.npcMap = npcMap;
        this.npcFileMap = npcFileMap;
    }

    /**
     * args[1] is the source plugin; spellings are normalized first, so "Fancy_NPCs" or "fancy" are
     * both accepted.
     */
    void handleConvert(CommandSender sender, String[] args) {
        if (args.length < 2) {
            send(sender, "Usage: " + keyword("/fonpc convert <plugin>") + " (supported: " + keyword("fancynpcs") + ")");
            return;
        }

        String source = normalizeSource(args[1]);
        if (!source.equals("fancynpcs")) {
            send(sender, "Unsupported source " + keyword(args[1]) + ". Currently only " + keyword("fancynpcs") + " is supported.");
            return;
        }

        convertFromFancyNpcs(sender);
    }

    /**
     * An empty prefix matches too, so the only source is suggested as soon as the second argument
     * starts.
     */
    List<String> completeConvert(String[] args) {
        if (args.length != 2) {
            return List.of();
        }

        String prefix = args[1].toLowerCase(Locale.ROOT);
        if ("fancynpcs".startsWith(prefix)) {
            return List.of("fancynpcs");
        }
        return List.of();
    }

    private void convertFromFancyNpcs(CommandSender sender) {
        File fancyNpcsFile = findFancyNpcsFile();
        if (fancyNpcsFile == null) {
            send(sender, "Could not find FancyNPCs data. Expected " + keyword("plugins/FancyNpcs/npcs.yml") + " or " + keyword("plugins/FancyNPCs/npcs.yml") + ".");
            return;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(fancyNpcsFile);
        ConfigurationSection npcsSection = config.getConfigurationSection("npcs");
        if (npcsSection == null || npcsSection.getKeys(false).isEmpty()) {
            send(sender, "No FancyNPCs found in " + keyword(fancyNpcsFile.getPath()) + ".");
            return;
        }

        ConversionStats stats = new ConversionStats();
        // Each top-level key is one entry; the key doubles as the fallback name when the entry has
        // no usable name.
        for (String fancyId : npcsSection.getKeys(false)) {
            stats.total++;
            String basePath = "npcs." + fancyId;
            NpcData converted = convertFancyNpc(config, basePath, fancyId, stats);
            if (converted == null) {
                stats.skippedInvalid++;
                continue;
            }

            String npcKey = NpcNames.normalizeName(converted.getName());
            if (npcKey.isBlank()) {
                stats.skippedInvalid++;
                continue;
            }
            // Existing NPCs are never overwritten; a second run of the command only imports
            // entries added since.
            if (npcMap.containsKey(npcKey)) {
                stats.skippedExisting++;
                continue;
            }

            // The map is updated before saving so the entry is known in memory even if saving or
            // spawning has trouble.
            npcMap.put(npcKey, converted);
            storage.saveNpc(npcKey, converted, npcFileMap);

            // A failed spawn still counts as imported, because the data is already saved and can
            // spawn later.
            boolean spawned = visuals.spawnOrUpdateNpc(npcKey, converted);
            if (!spawned) {
                stats.spawnFailed++;
            }
            stats.imported++;
        }

        send(
            sender,
            "Converted from " + keyword("FancyNPCs") + ": imported=" + keyword(String.valueOf(stats.imported))
                + ", skipped_existing=" + keyword(String.valueOf(stats.skippedExisting))
                + ", skipped_invalid=" + keyword(String.valueOf(stats.skippedInvalid))
                + ", total_seen=" + keyword(String.valueOf(stats.total))
                + "."
        );
        if (stats.spawnFailed > 0) {
            send(
                sender,
                "Some imported NPCs could not spawn right now (likely world/type mismatch): "
                    + keyword(String.valueOf(stats.spawnFailed))
                    + ". They were still saved."
            );
        }
        if (stats.unsupportedActions > 0 || stats.unsupportedTriggers > 0 || stats.unsupportedAttributes > 0) {
            send(
                sender,
                "Ignored unsupported FancyNPC data: actions=" + keyword(String.valueOf(stats.unsupportedActions))
                    + ", triggers=" + keyword(String.valueOf(stats.unsupportedTriggers))
                    + ", attributes=" + keyword(String.valueOf(stats.unsupportedAttributes))
                    + "."
            );
        }
        if (stats.nonPlayerDowngraded > 0) {
            send(
                sender,
                "Downgraded " + keyword(String.valueOf(stats.nonPlayerDowngraded))
                    + " non-player FancyNPC types to " + keyword("PLAYER")
                    + " (server version does not support non-player FoNPC visuals)."
            );
        }
        if (stats.fallbackWorldUsed > 0) {
            send(
                sender,
                "Used fallback world for " + keyword(String.valueOf(stats.fallbackWorldUsed))
                    + " NPC(s) with missing/invalid world in FancyNPC data."
            );
        }
    }

    /**
     * Returns null, counted as invalid by the caller, only when the name is blank after trimming
     * or no world name can be found; other bad fields fall back to defaults.
     */
    private NpcData convertFancyNpc(YamlConfiguration config, String basePath, String fallbackName, ConversionStats stats) {
        String name = config.getString(basePath + ".name", fallbackName);
        if (name == null || name.isBlank()) {
            name = fallbackName;
        }
        name = name.trim();
        if (name.isBlank()) {
            return null;
        }

        ConvertedLocation convertedLocation = readLocation(config, basePath);
        if (convertedLocation == null) {
            return null;
        }
        if (convertedLocation.usedFallbackWorld) {
            stats.fallbackWorldUsed++;
        }
        // The defaults need a Location, so the first loaded world (or null when none is loaded) is
        // used here and then replaced by the converted coordinates below.
        World bootstrapWorld = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
        NpcData data = NpcData.createDefaults(name, new Location(bootstrapWorld, 0.0D, 0.0D, 0.0D));

        data.setDisplayName(normalizeDisplayName(config.getString(basePath + ".displayName"), name));
        data.setType(resolveType(config.getString(basePath + ".type", EntityType.PLAYER.name()), stats));

        data.setWorld(convertedLocation.worldName);
        data.setX(convertedLocation.x);
        data.setY(convertedLocation.y);
        data.setZ(convertedLocation.z);
        data.setYaw(convertedLocation.yaw);
        data.setPitch(convertedLocation.pitch);

        // The mirror flag is read from both the nested and the top-level key; if either is true,
        // the identifier is ignored.
        boolean mirrorSkin = config.getBoolean(basePath + ".skin.mirrorSkin")
            || config.getBoolean(basePath + ".mirrorSkin");
        if (mirrorSkin) {
            data.setSkinName("@mirror");
        } else {
            // The identifier falls back to skin.uuid when absent; a blank or missing result keeps
            // the default skin.
            String skinIdentifier = config.getString(
                basePath + ".skin.identifier",
                config.getString(basePath + ".skin.uuid")
            );
            if (skinIdentifier != null && !skinIdentifier.isBlank()) {
                data.setSkinName(skinIdentifier.trim());
            }
        }

        data.setLookAtPlayer(config.getBoolean(basePath + ".turnToPlayer", false));
        // -1 marks a missing value, and only positive ranges replace the default.
        int lookRange = config.getInt(basePath + ".turnToPlayerDistance", -1);
        if (lookRange > 0) {
            data.setLookRange(lookRange);
        }

        data.setShowInTab(config.getBoolean(basePath + ".showInTab", false));
        data.setCollidable(config.getBoolean(basePath + ".collidable", true));
        data.setGlowing(config.getBoolean(basePath + ".glowing", false));
        data.setGlowColor(NpcParsers.parseGlowColorOrDefault(config.getString(basePath + ".glowingColor", "white"), ChatColor.WHITE));

        // The source stores seconds; 1.5 becomes Math.round(1500.0) = 1500 ms, and a negative
        // value is clamped to 0.
        double cooldownSeconds = config.getDouble(basePath + ".interactionCooldown", 0.0D);
        data.setInteractionCooldownMs(Math.max(0L, Math.round(cooldownSeconds * 1000.0D)));
        data.setScale(config.getDouble(basePath + ".scale", 1.0D));

        // Visibility is always reset to everyone with no permission, since no visibility data is
        // read from the source.
        data.setVisibilityMode(NpcVisibilityMode.ALL);
        data.setVisibilityPermission(null);

        loadAttributes(config.getConfigurationSection(basePath + ".attributes"), data, stats);
        loadEquipment(config.getConfigurationSection(basePath + ".equipment"), data);
        loadActions(config, basePath, data, stats);
        return data;
    }

    /**
     * Keys are trimmed, lowercased and dashes turned into underscores, so "On-Fire" matches
     * "on_fire"; every other key is counted as unsupported.
     */
    private void loadAttributes(ConfigurationSection section, NpcData data, ConversionStats stats) {
        if (section == null) {
            return;
        }

        for (String key : section.getKeys(false)) {
            String normalized = key.trim().toLowerCase(Locale.ROOT).replace('-', '_');
            switch (normalized) {
                case "invisible" -> data.setAttributeInvisible(parseBoolean(section.get(key), false));
                case "shaking" -> data.setAttributeShaking(parseBoolean(section.get(key), false));
                case "on_fire", "onfire" -> data.setAttributeOnFire(parseBoolean(section.get(key), false));
                case "pose" -> {
                    NpcPose pose = NpcPose.fromInput(section.getString(key));
                    // An unreadable pose falls back to STANDING rather than leaving the default
                    // untouched.
                    data.setAttributePose(pose == null ? NpcPose.STANDING : pose);
                }
                default -> stats.unsupportedAttributes++;
            }
        }
    }

    /**
     * Unknown slot names and empty or air items are skipped silently and are not counted in the
     * stats.
     */
    private void loadEquipment(ConfigurationSection section, NpcData data) {
        if (section == null) {
            return;
        }

        for (String slotKey : section.getKeys(false)) {
            NpcEquipmentSlot slot = NpcEquipmentSlot.fromInput(slotKey);
            if (slot == null) {
                continue;
            }
            ItemStack itemStack = section.getItemStack(slotKey);
            if (itemStack == null || itemStack.getType().isAir()) {
                continue;
            }
            data.getEquipment().put(slot, itemStack);
        }
    }

    /**
     * All click types are cleared first so the defaults from createDefaults never mix with
     * imported actions.
     */
    private void loadActions(YamlConfiguration config, String basePath, NpcData data, ConversionStats stats) {
        for (NpcClickType clickType : NpcClickType.values()) {
            data.getActions(clickType).clear();
        }

        loadLegacyActions(config, basePath, data);

        ConfigurationSection actionsSection = config.getConfigurationSection(basePath + ".actions");
        if (actionsSection == null) {
            return;
        }

        // The first trigger key mapped to a click type clears that list, replacing the legacy
        // ANY_CLICK actions added above when an "any" trigger exists; a second alias for the same
        // type, such as "any" plus "any_click", appends instead.
        Set<NpcClickType> overwrittenTriggers = new HashSet<>();
        for (String triggerKey : actionsSection.getKeys(false)) {
            NpcClickType clickType = mapTrigger(triggerKey);
            if (clickType == null) {
                stats.unsupportedTriggers++;
                continue;
            }

            ConfigurationSection triggerSection = actionsSection.getConfigurationSection(triggerKey);
            if (triggerSection == null) {
                continue;
            }

            List<String> orderKeys = new ArrayList<>(triggerSection.getKeys(false));
            // Numeric keys sort by value and non-numeric ones go last, tied by case-insensitive
            // name: keys "10", "2", "x" run in order 2, 10, x.
            orderKeys.sort(Comparator.comparingInt(this::parseOrder).thenComparing(String::compareToIgnoreCase));

            List<NpcAction> targetList = data.getActions(clickType);
            if (overwrittenTriggers.add(clickType)) {
                targetList.clear();
            }

            for (String orderKey : orderKeys) {
                String actionBase = basePath + ".actions." + triggerKey + "." + orderKey;
                String actionName = config.getString(actionBase + ".action");
                NpcActionType actionType = NpcActionType.fromInput(actionName);
                if (actionType == null) {
                    stats.unsupportedActions++;
                    continue;
                }

                // Non-string values are stored as their text form; a missing value becomes an
                // empty string.
                Object rawValue = config.get(actionBase + ".value");
                String value = rawValue == null ? "" : String.valueOf(rawValue);
                targetList.add(new NpcAction(actionType, value));
            }
        }
    }

    /**
     * Older flat lists all go into ANY_CLICK in this order: player commands, server commands, then
     * messages; blank entries are dropped.
     */
    private void loadLegacyActions(YamlConfiguration config, String basePath, NpcData data) {
        List<NpcAction> anyClickActions = data.getActions(NpcClickType.ANY_CLICK);

        List<String> playerCommands = config.getStringList(basePath + ".playerCommands");
        for (String command : playerCommands) {
            if (command != null && !command.isBlank()) {
                anyClickActions.add(new NpcAction(NpcActionType.PLAYER_COMMAND, command));
            }
        }

        List<String> serverCommands = config.getStringList(basePath + ".serverCommands");
        for (String command : serverCommands) {
            if (command != null && !command.isBlank()) {
                anyClickActions.add(new NpcAction(NpcActionType.CONSOLE_COMMAND, command));
            }
        }

        List<String> chatMessages = config.getStringList(basePath + ".messages");
        boolean sendMessagesRandomly = config.getBoolean(basePath + ".sendMessagesRandomly", false);
        // The random-action marker is added ahead of the messages when the random flag is set and
        // the list is non-empty, even if every message is blank.
        if (sendMessagesRandomly && !chatMessages.isEmpty()) {
            anyClickActions.add(new NpcAction(NpcActionType.EXECUTE_RANDOM_ACTION, ""));
        }
        for (String message : chatMessages) {
            if (message != null && !message.isBlank()) {
                anyClickActions.add(new NpcAction(NpcActionType.MESSAGE, message));
            }
        }
    }

    /**
     * Paths beside this plugin's data folder are tried before paths relative to the working
     * directory, each in two capitalizations; the first existing regular file wins.
     */
    private File findFancyNpcsFile() {
        List<File> candidates = new ArrayList<>();
        File pluginsFolder = plugin.getDataFolder().getParentFile();
        if (pluginsFolder != null) {
            candidates.add(new File(pluginsFolder, "FancyNpcs/npcs.yml"));
            candidates.add(new File(pluginsFolder, "FancyNPCs/npcs.yml"));
        }
        candidates.add(new File("plugins/FancyNpcs/npcs.yml"));
        candidates.add(new File("plugins/FancyNPCs/npcs.yml"));

        for (File candidate : candidates) {
            if (candidate.exists() && candidate.isFile()) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Coordinates come from a serialized Location when one loads, and any explicit x, y, z, yaw or
     * pitch key overrides it.
     */
    private ConvertedLocation readLocation(YamlConfiguration config, String basePath) {
        Location serialized = config.getLocation(basePath + ".location");

        // An explicit world string wins over the serialized Location's world; the first loaded
        // world is the last fallback and sets usedFallbackWorld.
        String worldName = config.getString(basePath + ".location.world");
        if ((worldName == null || worldName.isBlank()) && serialized != null && serialized.getWorld() != null) {
            worldName = serialized.getWorld().getName();
        }

        double x = serialized == null ? 0.0D : serialized.getX();
        double y = serialized == null ? 0.0D : serialized.getY();
        double z = serialized == null ? 0.0D : serialized.getZ();
        float yaw = serialized == null ? 0.0F : serialized.getYaw();
        float pitch = serialized == null ? 0.0F : serialized.getPitch();

        x = config.getDouble(basePath + ".location.x", x);
        y = config.getDouble(basePath + ".location.y", y);
        z = config.getDouble(basePath + ".location.z", z);
        yaw = (float) config.getDouble(basePath + ".location.yaw", yaw);
        pitch = (float) config.getDouble(basePath + ".location.pitch", pitch);
        boolean usedFallbackWorld = false;
        if (worldName == null || worldName.isBlank()) {
            World fallback = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
            if (fallback != null) {
                worldName = fallback.getName();
                usedFallbackWorld = true;
            }
        }

        // Only reached as null when no world name exists and no world is loaded.
        if (worldName == null || worldName.isBlank()) {
            return null;
        }
        return new ConvertedLocation(worldName, x, y, z, yaw, pitch, usedFallbackWorld);
    }

    /**
     * Any unreadable, UNKNOWN or unspawnable non-player type silently becomes PLAYER; only a valid
     * non-player type the visual manager cannot show is counted as downgraded.
     */
    private String resolveType(String rawType, ConversionStats stats) {
        if (rawType == null || rawType.isBlank()) {
            return EntityType.PLAYER.name();
        }

        EntityType entityType;
        try {
            entityType = EntityType.valueOf(rawType.trim().toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return EntityType.PLAYER.name();
        }

        if (entityType == EntityType.UNKNOWN || (entityType != EntityType.PLAYER && !entityType.isSpawnable())) {
            return EntityType.PLAYER.name();
        }
        if (entityType == EntityType.PLAYER || visuals.supportsNonPlayerEntityTypes()) {
            return entityType.name();
        }

        stats.nonPlayerDowngraded++;
        return EntityType.PLAYER.name();
    }

    /**
     * Accepts three spellings per click type after trimming and lowercasing; anything else is
     * counted by the caller as an unsupported trigger.
     */
    private NpcClickType mapTrigger(String triggerKey) {
        if (triggerKey == null) {
            return null;
        }

        return switch (triggerKey.trim().toLowerCase(Locale.ROOT)) {
            case "any_click", "anyclick", "any" -> NpcClickType.ANY_CLICK;
            case "left_click", "leftclick", "left" -> NpcClickType.LEFT_CLICK;
            case "right_click", "rightclick", "right" -> NpcClickType.RIGHT_CLICK;
            default -> null;
        };
    }

    private int parseOrder(String raw) {
        Integer parsed = NpcParsers.parseInt(raw);
        // Integer.MAX_VALUE pushes non-numeric keys after all numbered ones in the sort.
        return parsed == null ? Integer.MAX_VALUE : parsed;
    }

    /**
     * Booleans pass through and numbers are true when their int value is non-zero, so 0.5 reads as
     * false; strings go to the shared parser and unparseable ones use the fallback.
     */
    private boolean parseBoolean(Object rawValue, boolean fallback) {
        if (rawValue == null) {
            return fallback;
        }
        if (rawValue instanceof Boolean bool) {
            return bool;
        }
        if (rawValue instanceof Number number) {
            return number.intValue() != 0;
        }

        Boolean parsed = NpcParsers.parseBoolean(String.valueOf(rawValue));
        return parsed == null ? fallback : parsed;
    }

    private String normalizeDisplayName(String displayName, String fallbackName) {
        // The literal "<empty>" is treated as no display name, as are null and blank values.
        if (displayName == null || displayName.isBlank() || displayName.equalsIgnoreCase("<empty>")) {
            return fallbackName;
        }
        return displayName;
    }

    private String normalizeSource(String input) {
        if (input == null) {
            return "";
        }
        // Underscores and dashes are removed before comparing, so "fancy-npc" maps to the
        // supported source id; other inputs are returned normalized and rejected by the caller.
        String normalized = input.trim().toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
        if (normalized.equals("fancy") || normalized.equals("fancynpc") || normalized.equals("fancynpcs")) {
            return "fancynpcs";
        }
        return normalized;
    }

    private void send(CommandSender sender, String message) {
        messages.send(sender, message);
    }

    private String keyword(String text) {
        return messages.keyword(text);
    }

    /**
     * Mutable counters for one convert run; total equals imported plus both skip counts, and
     * spawnFailed is a subset of imported.
     */
    private static final class ConversionStats {
        private int total;
        private int imported;
        private int skippedExisting;
        private int skippedInvalid;
        private int spawnFailed;
        private int unsupportedActions;
        private int unsupportedTriggers;
        private int unsupportedAttributes;
        private int nonPlayerDowngraded;
        private int fallbackWorldUsed;
    }

    /**
     * Immutable result of readLocation; usedFallbackWorld tells the caller to count a fallback
     * world.
     */
    private static final class ConvertedLocation {
        private final String worldName;
        private final double x;
        private final double y;
        private final double z;
        private final float yaw;
        private final float pitch;
        private final boolean usedFallbackWorld;

        private ConvertedLocation(
            String worldName,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean usedFallbackWorld
        ) {
            this.worldName = worldName;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.usedFallbackWorld = usedFallbackWorld;
        }
    }
}
