/*
 * Loads the three YAML dialog layouts (search, text input and number input) from the plugin's data
 * folder and keeps the latest copy of each. The constructor loads them at once, and reload
 * replaces all three, so the getters return whatever the last reload produced. A missing file is
 * first copied out of the plugin jar, and every missing key falls back to a default.
 */
package me.norrerio.foNPC.input;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class DialogTemplateStore {
    private final JavaPlugin plugin;

    /**
     * These values are used only until the reload call in the constructor replaces them.
     */
    private DialogTemplate searchTemplate = DialogTemplate.empty();
    private DialogTemplate textTemplate = DialogTemplate.empty();
    private DialogTemplate numberTemplate = DialogTemplate.empty();

    public DialogTemplateStore(JavaPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        searchTemplate = load("dialogs/search.yml");
        textTemplate = load("dialogs/editor-text-input.yml");
        numberTemplate = load("dialogs/editor-number-input.yml");
    }

    public DialogTemplate searchTemplate() {
        return searchTemplate;
    }

    public DialogTemplate textTemplate() {
        return textTemplate;
    }

    public DialogTemplate numberTemplate() {
        return numberTemplate;
    }

    private DialogTemplate load(String resourcePath) {
        File file = new File(plugin.getDataFolder(), resourcePath);
        if (!file.exists()) {
            // saveResource with false does not overwrite, and the exists check skips the copy
            // entirely, so edits an admin made to an existing file survive.
            plugin.saveResource(resourcePath, false);
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        List<String> body = config.getStringList("body");
        // Accepts body either as a YAML list or as a single string, which becomes a one-line list.
        if (body.isEmpty() && config.isString("body")) {
            body = List.of(config.getString("body", ""));
        }
        return new DialogTemplate(
                config.getString("title", ""),
                body,
                config.getString("field-label", ""),
                config.getString("initial-value", "{current}"),
                config.getString("confirm-button", "{good}Save"),
                config.getString("cancel-button", "{bad}Cancel"),
                config.getInt("body-width", 300),
                config.getInt("input-width", 300),
                config.getInt("button-width", 100),
                config.getInt("max-length", 64)
        );
    }

    public record DialogTemplate(
            String title,
            List<String> body,
            String fieldLabel,
            String initialValue,
            String confirmButton,
            String cancelButton,
            int bodyWidth,
            int inputWidth,
            int buttonWidth,
            int maxLength
    ) {
        static DialogTemplate empty() {
            return new DialogTemplate("", Collections.emptyList(), "", "", "{good}Save", "{bad}Cancel", 300, 300, 100, 64);
        }
    }
}
