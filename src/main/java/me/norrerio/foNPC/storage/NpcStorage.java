/*
 * Reads and writes one YAML file per NPC in an "npcs" folder under the plugin's data folder.
 * loadAll scans the .yml files and builds an NpcData from each one, using defaults for missing
 * keys. It returns each NpcData together with the file it came from, both keyed by the normalized
 * name. saveNpc writes one NpcData back to the file recorded for its key, or picks a new
 * name-plus-hash filename and records it so later saves reuse it. saveAll runs saveNpc for every
 * entry against the same file map, and both paths create the folder on demand and only log
 * failures.
 */
package me.norrerio.foNPC.storage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.norrerio.foNPC.model.NpcAction;
import me.norrerio.foNPC.model.NpcActionType;
import me.norrerio.foNPC.model.NpcClickType;
import me.norrerio.foNPC.model.NpcData;
import me.norrerio.foNPC.model.NpcEquipmentSlot;
import me.norrerio.foNPC.model.NpcPose;
import me.norrerio.foNPC.model.NpcVisibilityMode;
import me.norrerio.foNPC.util.NpcNames;
import me.norrerio.foNPC.util.NpcParsers;
import me.norrerio.foNPC.util.NpcStrings;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class NpcStorage {

    private final JavaPlugin plugin;
    private final File npcFolder;

    public NpcStorage(JavaPlugin plugin) {
        this.plugin = plugin;
        this.npcFolder = new File(plugin.getDataFolder(), "npcs");
    }

    /**
     * Returns empty maps when the folder can't be created or listed. Files missing a name or world
     * are logged and skipped. If two files' names normalize to the same key, the one listed later
     * replaces the earlier in both maps.
     */
    public LoadResult loadAll() {
        Map<String, NpcData> npcMap = new HashMap<>();
        Map<String, File> npcFileMap = new HashMap<>();

        if (!npcFolder.exists() && !npcFolder.mkdirs()) {
            plugin.getLogger().warning("Could not create NPC folder: " + npcFolder.getAbsolutePath());
            return new LoadResult(npcMap, npcFileMap);
        }

        File[] files = npcFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) {
            return new LoadResult(npcMap, npcFileMap);
        }

        for (File file : files) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            String name = config.getString("name");
            String world = config.getString("world");

            if (name == null || name.isBlank() || world == null || world.isBlank()) {
                plugin.getLogger().warning("Skipping invalid NPC file: " + file.getName());
                continue;
            }

            // The Location carries a null world; the world name, coordinates and rotation are then
            // copied from the file into separate fields.
            NpcData npcData = NpcData.createDefaults(name, new Location(null, 0.0d, 0.0d, 0.0d));
            // A missing key falls back to the NPC name, while a present but blank value becomes
            // null, meaning no display name.
            npcData.setDisplayName(NpcStrings.blankToNull(config.getString("displayName", name)));
            npcData.setType(config.getString("type", "PLAYER"));
            npcData.setWorld(world);
            npcData.setX(config.getDouble("x"));
            npcData.setY(config.getDouble("y"));
            npcData.setZ(config.getDouble("z"));
            npcData.setYaw((float) config.getDouble("yaw"));
            npcData.setPitch((float) config.getDouble("pitch"));
            npcData.setSkinName(NpcStrings.blankToNull(config.getString("skin")));
            npcData.setLookAtPlayer(config.getBoolean("lookAtPlayer", false));
            npcData.setLookRange(config.getDouble("lookRange", 8.0d));
            npcData.setGlowing(config.getBoolean("glowing", false));
            npcData.setGlowColor(NpcParsers.parseGlowColorOrDefault(
                    config.getString("glowColor", "WHITE"),
                    ChatColor.WHITE));
            npcData.setShowInTab(config.getBoolean("showInTab", false));
            npcData.setCollidable(config.getBoolean("collidable", true));
            npcData.setInteractionCooldownMs(config.getLong("interactionCooldownMs", 0L));
            npcData.setScale(config.getDouble("scale", 1.0d));
            // The nested "visibility" section wins; the flat visibilityMode and
            // visibilityPermission keys are read only when that section is absent, and saveNpc
            // always writes the nested form.
            ConfigurationSection visibilitySection = config.getConfigurationSection("visibility");
            if (visibilitySection != null) {
                npcData.setVisibilityMode(NpcVisibilityMode.fromInput(visibilitySection.getString("mode", "all")));
                npcData.setVisibilityPermission(NpcStrings.blankToNull(visibilitySection.getString("permission")));
            } else {
                npcData.setVisibilityMode(NpcVisibilityMode.fromInput(config.getString("visibilityMode", "all")));
                npcData.setVisibilityPermission(NpcStrings.blankToNull(config.getString("visibilityPermission")));
            }
            // An NPC that requires a permission but has none gets one derived from its name, so it
            // is never left without a node to check.
            if (npcData.getVisibilityMode() == NpcVisibilityMode.PERMISSION_REQUIRED
                    && (npcData.getVisibilityPermission() == null || npcData.getVisibilityPermission().isBlank())) {
                npcData.setVisibilityPermission(NpcNames.buildDefaultVisibilityPermission(name));
            }

            // Same precedence as visibility: the nested section first, then the flat attribute*
            // keys.
            ConfigurationSection attributesSection = config.getConfigurationSection("attributes");
            if (attributesSection != null) {
                npcData.setAttributeInvisible(attributesSection.getBoolean("invisible", false));
                npcData.setAttributeShaking(attributesSection.getBoolean("shaking", false));
                npcData.setAttributeOnFire(attributesSection.getBoolean("on_fire", false));
                npcData.setAttributePose(NpcPose.fromInput(attributesSection.getString("pose", "standing")));
            } else {
                npcData.setAttributeInvisible(config.getBoolean("attributeInvisible", false));
                npcData.setAttributeShaking(config.getBoolean("attributeShaking", false));
                npcData.setAttributeOnFire(config.getBoolean("attributeOnFire", false));
                npcData.setAttributePose(NpcPose.fromInput(config.getString("attributePose", "standing")));
            }

            // The defaults from createDefaults are cleared only when the section exists. Keys that
            // name no slot, and missing or air items, are dropped.
            ConfigurationSection equipmentSection = config.getConfigurationSection("equipment");
            if (equipmentSection != null) {
                EnumMap<NpcEquipmentSlot, ItemStack> equipmentMap = npcData.getEquipment();
                equipmentMap.clear();
                for (String key : equipmentSection.getKeys(false)) {
                    NpcEquipmentSlot slot = NpcEquipmentSlot.fromInput(key);
                    if (slot == null) {
                        continue;
                    }
                    ItemStack itemStack = equipmentSection.getItemStack(key);
                    if (itemStack != null && !itemStack.getType().isAir()) {
                        equipmentMap.put(slot, itemStack);
                    }
                }
            }

            ConfigurationSection actionsSection = config.getConfigurationSection("actions");
            // Every click list is emptied first, so click types absent from the file end up with
            // no actions rather than default ones.
            for (NpcClickType clickType : NpcClickType.values()) {
                npcData.getActions(clickType).clear();
            }
            if (actionsSection != null) {
                for (String clickKey : actionsSection.getKeys(false)) {
                    NpcClickType clickType = NpcClickType.fromInput(clickKey);
                    if (clickType == null) {
                        continue;
                    }

                    List<Map<?, ?>> actionMaps = actionsSection.getMapList(clickKey);
                    List<NpcAction> loadedActions = npcData.getActions(clickType);
                    loadedActions.clear();

                    // Entries without a string type or with an unknown type are skipped. A missing
                    // value becomes "", and other values go through String.valueOf, e.g. 5 becomes
                    // "5".
                    for (Map<?, ?> entry : actionMaps) {
                        Object rawType = entry.get("type");
                        if (!(rawType instanceof String typeString)) {
                            continue;
                        }

                        NpcActionType actionType = NpcActionType.fromInput(typeString);
                        if (actionType == null) {
                            continue;
                        }

                        Object rawValue = entry.get("value");
                        String value = rawValue == null ? "" : String.valueOf(rawValue);
                        loadedActions.add(new NpcAction(actionType, value));
                    }
                }
            }

            // The key is the trimmed lowercase name, e.g. " Bob " becomes "bob", so lookups ignore
            // case and surrounding spaces.
            String npcKey = NpcNames.normalizeName(name);
            npcMap.put(npcKey, npcData);
            npcFileMap.put(npcKey, file);
        }

        return new LoadResult(npcMap, npcFileMap);
    }

    /**
     * Each NPC is saved under its own map key; files created for new keys are added to the
     * caller's npcFileMap.
     */
    public void saveAll(Map<String, NpcData> npcMap, Map<String, File> npcFileMap) {
        for (Map.Entry<String, NpcData> entry : npcMap.entrySet()) {
            saveNpc(entry.getKey(), entry.getValue(), npcFileMap);
        }
    }

    public void saveNpc(String npcKey, NpcData npcData, Map<String, File> npcFileMap) {
        if (!npcFolder.exists() && !npcFolder.mkdirs()) {
            plugin.getLogger().warning("Could not create NPC folder: " + npcFolder.getAbsolutePath());
            return;
        }

        // computeIfAbsent writes into the caller's map, so an NPC saved for the first time keeps
        // this filename on every later save.
        File file = npcFileMap.computeIfAbsent(
                npcKey,
                ignored -> new File(npcFolder, buildNpcFilename(npcData.getName(), npcKey)));

        YamlConfiguration config = new YamlConfiguration();
        config.set("name", npcData.getName());
        // A hidden name is saved blank, since a missing key would load as the NPC's name.
        config.set("displayName", npcData.hasDisplayName() ? npcData.getDisplayName() : "");
        config.set("type", npcData.getType());
        config.set("world", npcData.getWorld());
        config.set("x", npcData.getX());
        config.set("y", npcData.getY());
        config.set("z", npcData.getZ());
        config.set("yaw", npcData.getYaw());
        config.set("pitch", npcData.getPitch());
        config.set("skin", npcData.getSkinName());
        config.set("lookAtPlayer", npcData.isLookAtPlayer());
        config.set("lookRange", npcData.getLookRange());
        config.set("glowing", npcData.isGlowing());
        // A null colour is written as WHITE, the same default loadAll applies.
        config.set("glowColor", npcData.getGlowColor() == null ? "WHITE" : npcData.getGlowColor().name());
        config.set("showInTab", npcData.isShowInTab());
        config.set("collidable", npcData.isCollidable());
        config.set("interactionCooldownMs", npcData.getInteractionCooldownMs());
        config.set("scale", npcData.getScale());
        ConfigurationSection visibilitySection = config.createSection("visibility");
        visibilitySection.set("mode", npcData.getVisibilityMode().key());
        visibilitySection.set("permission", npcData.getVisibilityPermission());

        ConfigurationSection attributesSection = config.createSection("attributes");
        attributesSection.set("invisible", npcData.isAttributeInvisible());
        attributesSection.set("shaking", npcData.isAttributeShaking());
        attributesSection.set("pose", npcData.getAttributePose().key());
        attributesSection.set("on_fire", npcData.isAttributeOnFire());

        // Slots are written by enum constant name, which loadAll reads back through
        // NpcEquipmentSlot.fromInput.
        ConfigurationSection equipmentSection = config.createSection("equipment");
        for (Map.Entry<NpcEquipmentSlot, ItemStack> entry : npcData.getEquipment().entrySet()) {
            equipmentSection.set(entry.getKey().name(), entry.getValue());
        }

        ConfigurationSection actionsSection = config.createSection("actions");
        // Every click type gets a list, possibly empty. Null actions and actions without a type
        // are left out, and a null value is written as "".
        for (NpcClickType clickType : NpcClickType.values()) {
            List<Map<String, Object>> serialized = new ArrayList<>();
            for (NpcAction action : npcData.getActions(clickType)) {
                if (action == null || action.getType() == null) {
                    continue;
                }
                Map<String, Object> actionMap = new LinkedHashMap<>();
                actionMap.put("type", action.getType().key());
                actionMap.put("value", action.getValue() == null ? "" : action.getValue());
                serialized.add(actionMap);
            }
            actionsSection.set(clickType.key(), serialized);
        }

        // A failed write is only logged, and the file stays recorded in npcFileMap.
        try {
            config.save(file);
        } catch (IOException exception) {
            plugin.getLogger().severe("Failed to save NPC '" + npcData.getName() + "': " + exception.getMessage());
        }
    }

    /**
     * Lowercases the name, strips disallowed characters, trims it and turns spaces into
     * underscores, then appends the hex hash of the key. For example "Shop Keeper!" becomes
     * "shop_keeper" plus "_" plus the hex of the key's hashCode plus ".yml". A name left empty
     * uses "npc".
     */
    public String buildNpcFilename(String npcName, String npcKey) {
        String safeName = npcName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-_ ]", "").trim().replace(' ', '_');
        String baseName = safeName.isBlank() ? "npc" : safeName;
        return baseName + "_" + Integer.toHexString(npcKey.hashCode()) + ".yml";
    }

    /**
     * Both maps use the same normalized keys, so a key found in npcMap also finds its source file.
     */
    public record LoadResult(Map<String, NpcData> npcMap, Map<String, File> npcFileMap) {
    }
}
