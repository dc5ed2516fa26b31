/*
 * Supplies every chat line, GUI string and log line in a shared look: text from messages.yml,
 * colours from its style.* keys, and a coloured plugin prefix. Each send method passes text
 * through format(), which replaces built-in colour tokens and caller placeholders, then turns '&'
 * codes into colours. Colours are read from the loaded YAML on every call, so after reload() new
 * colours apply at once without rebuilding any strings.
 */
package me.norrerio.foNPC.service;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class MessageService {

    public static final String PLUGIN_NAME = "FoNPC";
    public static final String ADMIN_PERMISSION = "fonpc.admin";

    /**
     * Hex defaults used when a style.* key is missing or its value cannot be parsed by color().
     */
    private static final String DEFAULT_THEME = "#03fc88";
    private static final String DEFAULT_MUTED = "#a7b8b0";
    private static final String DEFAULT_WHITE = "#ffffff";
    private static final String DEFAULT_GOOD = "#3ecf8e";
    private static final String DEFAULT_BAD = "#ff5d73";

    private final JavaPlugin plugin;
    private File file;
    private YamlConfiguration config;

    /**
     * Copies the bundled messages.yml only when none exists, so a server owner's edited file is
     * never overwritten; reload() must run before any send or format call because those read
     * config.
     */
    public MessageService(JavaPlugin plugin) {
        this.plugin = plugin;
        if (!new File(plugin.getDataFolder(), "messages.yml").exists()) {
            plugin.saveResource("messages.yml", false);
        }
        reload();
    }

    /**
     * Re-reads messages.yml from disk and replaces the whole config, so both message texts and
     * style colours change for later calls.
     */
    public void reload() {
        file = new File(plugin.getDataFolder(), "messages.yml");
        config = YamlConfiguration.loadConfiguration(file);
    }

    public void send(CommandSender sender, String body) {
        if (sender == null) return;
        sender.sendMessage(prefix() + format(body, Map.of()));
    }

    public void sendKey(CommandSender sender, String path, String fallback) {
        sendKey(sender, path, fallback, Map.of());
    }

    /**
     * Uses the text at path in messages.yml, or the fallback when that key is absent, and then
     * formats and sends it like send().
     */
    public void sendKey(CommandSender sender, String path, String fallback, Map<String, String> replacements) {
        send(sender, config.getString(path, fallback), replacements);
    }

    public void send(CommandSender sender, String body, Map<String, String> replacements) {
        if (sender == null) return;
        sender.sendMessage(prefix() + format(body, replacements));
    }

    /**
     * Non-players, such as the console, or a null or blank url get the same text as plain chat;
     * only players get the clickable form.
     */
    public void sendClickable(CommandSender sender, String body, Map<String, String> replacements, String url) {
        if (sender == null) return;
        String rendered = prefix() + format(body, replacements);
        if (!(sender instanceof Player player) || url == null || url.isBlank()) {
            sender.sendMessage(rendered);
            return;
        }
        // fromLegacyText splits the section-sign colour codes into separate components, and each
        // one gets the same OPEN_URL event so a click anywhere on the line opens the link.
        BaseComponent[] components = TextComponent.fromLegacyText(rendered);
        ClickEvent clickEvent = new ClickEvent(ClickEvent.Action.OPEN_URL, url);
        for (BaseComponent component : components) {
            component.setClickEvent(clickEvent);
        }
        player.spigot().sendMessage(components);
    }

    public String message(String path, String fallback) {
        return config.getString(path, fallback);
    }

    /**
     * Ends in the muted colour, so body text after the prefix is muted unless it sets its own
     * colour.
     */
    public String prefix() {
        return theme() + PLUGIN_NAME + ChatColor.DARK_GRAY + " » " + muted();
    }

    /**
     * keyword, good and bad switch back to muted afterwards so the rest of a sentence keeps the
     * normal tone; white() does not switch back.
     */
    public String keyword(String text) {
        return theme() + text + muted();
    }

    public String good(String text) {
        return good() + text + muted();
    }

    public String bad(String text) {
        return bad() + text + muted();
    }

    public String white(String text) {
        return white() + text;
    }

    public String guiText(String text, Map<String, String> replacements) {
        return format(text, replacements);
    }

    public String guiText(String text) {
        return format(text, Map.of());
    }

    /**
     * A null text becomes an empty string, so callers always get a non-null result.
     */
    public String format(String text, Map<String, String> replacements) {
        String out = text == null ? "" : text;
        // Insertion order fixes replacement order: the six built-in tokens first, then caller
        // keys; a caller key equal to a built-in token overrides its value but keeps its early
        // slot.
        Map<String, String> tokens = new LinkedHashMap<>();
        tokens.put("{prefix}", prefix());
        tokens.put("{theme}", theme());
        tokens.put("{muted}", muted());
        tokens.put("{white}", white());
        tokens.put("{good}", good());
        tokens.put("{bad}", bad());
        if (replacements != null) {
            replacements.forEach((key, value) -> {
                if (key == null) return;
                // A key "name" becomes "{name}", but a key already starting with "{" is used as
                // given, and a null value becomes an empty string.
                String token = key.startsWith("{") ? key : "{" + key + "}";
                tokens.put(token, value == null ? "" : value);
            });
        }
        // Replacement is a plain substring pass per token, so a value inserted earlier can still
        // be changed by a later token that appears inside it.
        for (Map.Entry<String, String> entry : tokens.entrySet()) {
            out = out.replace(entry.getKey(), entry.getValue());
        }
        // Translation runs after substitution, so '&' codes inside replacement values also become
        // colours.
        return ChatColor.translateAlternateColorCodes('&', out);
    }

    public void logInfo(String message) {
        log(Level.INFO, message, null);
    }

    public void logWarning(String message) {
        log(Level.WARNING, message, null);
    }

    public void logWarning(String message, Throwable throwable) {
        log(Level.WARNING, message, throwable);
    }

    /**
     * Adds a "[FoNPC] " tag and turns a null message into an empty string; the throwable is logged
     * only when one is given.
     */
    private void log(Level level, String message, Throwable throwable) {
        String out = "[" + PLUGIN_NAME + "] " + (message == null ? "" : message);
        if (throwable == null) {
            plugin.getLogger().log(level, out);
        } else {
            plugin.getLogger().log(level, out, throwable);
        }
    }

    private String theme() {
        return color("style.theme", DEFAULT_THEME);
    }

    private String muted() {
        return color("style.muted", DEFAULT_MUTED);
    }

    private String white() {
        return color("style.white", DEFAULT_WHITE);
    }

    private String good() {
        return color("style.good", DEFAULT_GOOD);
    }

    private String bad() {
        return color("style.bad", DEFAULT_BAD);
    }

    /**
     * Accepts whatever net.md_5 ChatColor.of accepts, such as "#03fc88"; an invalid configured
     * value falls back to the hex default for that style key.
     */
    private String color(String path, String fallback) {
        String configured = config == null ? fallback : config.getString(path, fallback);
        try {
            return net.md_5.bungee.api.ChatColor.of(configured).toString();
        } catch (IllegalArgumentException ignored) {
            return net.md_5.bungee.api.ChatColor.of(fallback).toString();
        }
    }
}
