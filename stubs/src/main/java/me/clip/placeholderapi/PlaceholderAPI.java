package me.clip.placeholderapi;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Stand-in of the PlaceholderAPI plugin (not that plugin): resolves the player placeholders the
 * stand-in server knows from the player's own state and leaves every other placeholder as it is.
 */
public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%\\s]+)%");

    private PlaceholderAPI() {
    }

    public static String setPlaceholders(Player player, String text) {
        if (player == null || text == null) {
            return text;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        return matcher.replaceAll(match -> {
            String value = value(player, match.group(1));
            return Matcher.quoteReplacement(value == null ? match.group() : value);
        });
    }

    private static String value(Player player, String name) {
        Location location = player.getLocation();
        return switch (name) {
            case "player_name" -> player.getName();
            case "player_uuid" -> String.valueOf(player.getUniqueId());
            case "player_world" -> player.getWorld() == null ? "" : player.getWorld().getName();
            case "player_x" -> location == null ? null : plain(location.getX());
            case "player_y" -> location == null ? null : plain(location.getY());
            case "player_z" -> location == null ? null : plain(location.getZ());
            default -> null;
        };
    }

    /** A number without exponent or trailing zeros: 12.5, 64, -3. */
    private static String plain(double number) {
        if (!Double.isFinite(number)) {
            return String.valueOf(number);
        }
        return BigDecimal.valueOf(number).stripTrailingZeros().toPlainString();
    }
}
