/*
 * Reads guis/editor.yml from the plugin data folder and exposes typed getters for editor GUI
 * settings. Each getter checks its value, logs a warning through MessageService and falls back to
 * the caller's default when the value is invalid or absent. The constructor loads the file once,
 * and reload must be called again to pick up later changes on disk.
 */
package me.norrerio.foNPC.command;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.norrerio.foNPC.service.MessageService;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

final class NpcEditorGuiConfig {

    private final JavaPlugin plugin;
    private final MessageService messages;
    private File file;
    private YamlConfiguration config;

    NpcEditorGuiConfig(JavaPlugin plugin, MessageService messages) {
        this.plugin = plugin;
        this.messages = messages;
        reload();
    }

    void reload() {
        this.file = new File(plugin.getDataFolder(), "guis/editor.yml");
        // A missing file gives an empty configuration, so every getter then returns its fallback.
        this.config = YamlConfiguration.loadConfiguration(file);
    }

    int rows(String path, int fallback) {
        int rows = config.getInt(path, fallback);
        // Rows must be 1 to 6. For example, 7 logs a warning and returns the fallback, which
        // itself is not checked.
        if (rows >= 1 && rows <= 6) {
            return rows;
        }
        messages.logWarning("Invalid GUI rows at " + path + ": " + rows + ". Using " + fallback + ".");
        return fallback;
    }

    String title(String path, String fallback) {
        String title = config.getString(path, fallback);
        return title == null || title.isBlank() ? fallback : title;
    }

    /**
     * Uses the fallback when the path's list is empty or absent. Out-of-range and null slots are
     * skipped with a warning, and duplicates keep their first position. For example, with size 27,
     * [3, 3, 30] yields [3]. If every entry is invalid, the fallback is returned as is.
     */
    List<Integer> slots(String path, List<Integer> fallback, int size) {
        List<Integer> raw = config.getIntegerList(path);
        List<Integer> out = new ArrayList<>();
        List<Integer> source = raw.isEmpty() ? fallback : raw;
        for (Integer slot : source) {
            if (slot == null || slot < 0 || slot >= size) {
                messages.logWarning("Invalid GUI slot at " + path + ": " + slot + ". Valid range is 0-" + (size - 1) + ".");
                continue;
            }
            if (!out.contains(slot)) {
                out.add(slot);
            }
        }
        return out.isEmpty() ? fallback : out;
    }

    ItemDef item(String path, ItemDef fallback) {
        // The slot is not range-checked here, unlike in slots().
        int slot = config.getInt(path + ".slot", fallback.slot());
        Material material = material(path + ".material", fallback.material());
        // The amount is clamped to 1..64, so 0 becomes 1 and 100 becomes 64.
        int amount = Math.max(1, Math.min(64, config.getInt(path + ".amount", fallback.amount())));
        String name = config.getString(path + ".name", fallback.name());
        // isList lets an explicitly empty lore list in the file replace the fallback lore.
        List<String> lore = config.isList(path + ".lore")
                ? config.getStringList(path + ".lore")
                : fallback.lore();
        boolean glow = config.getBoolean(path + ".glow", fallback.glow());
        return new ItemDef(slot, material, amount, name, lore, glow);
    }

    Material material(String path, Material fallback) {
        String raw = config.getString(path);
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        Material material = Material.matchMaterial(raw);
        // Unknown names and air materials both log a warning and return the fallback.
        if (material == null || material.isAir()) {
            messages.logWarning("Invalid GUI material at " + path + ": " + raw + ". Using " + fallback.name() + ".");
            return fallback;
        }
        return material;
    }

    record ItemDef(int slot, Material material, int amount, String name, List<String> lore, boolean glow) {
    }
}
