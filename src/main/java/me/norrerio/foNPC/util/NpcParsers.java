package me.norrerio.foNPC.util;

import java.util.Locale;

import org.bukkit.ChatColor;

/**
 * Parsers for command, GUI and file input. Each returns null instead of throwing, so callers can
 * answer bad input with their own message.
 */
public final class NpcParsers {

    private NpcParsers() {
    }

    /**
     * NaN and infinity are refused as well, since some callers store the value without checking it.
     */
    public static Double parseDouble(String input) {
        String value = NpcStrings.blankToNull(input);
        if (value == null) {
            return null;
        }
        try {
            double parsed = Double.parseDouble(value);
            return Double.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    public static Integer parseInt(String input) {
        String value = NpcStrings.blankToNull(input);
        if (value == null) {
            return null;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    public static Long parseLong(String input) {
        String value = NpcStrings.blankToNull(input);
        if (value == null) {
            return null;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Commands offer on/off, while converted YAML gives true/false, so both pairs are accepted.
     */
    public static Boolean parseBoolean(String input) {
        String value = NpcStrings.blankToNull(input);
        if (value == null) {
            return null;
        }
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "on", "true" -> true;
            case "off", "false" -> false;
            default -> null;
        };
    }

    /**
     * Only colours can tint a glow, so format codes such as BOLD give null like unknown names.
     */
    public static ChatColor parseGlowColorOrNull(String input) {
        String value = NpcStrings.blankToNull(input);
        if (value == null) {
            return null;
        }
        for (ChatColor color : ChatColor.values()) {
            if (color.isColor() && color.name().equalsIgnoreCase(value)) {
                return color;
            }
        }
        return null;
    }

    public static ChatColor parseGlowColorOrDefault(String input, ChatColor fallback) {
        ChatColor color = parseGlowColorOrNull(input);
        return color == null ? fallback : color;
    }
}
