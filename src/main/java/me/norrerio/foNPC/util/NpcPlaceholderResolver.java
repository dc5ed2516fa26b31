/*
 * Fills in placeholders in text shown to a viewer. resolve first passes the text to
 * PlaceholderAPI's setPlaceholders when that plugin is enabled and a viewer is given. That method
 * is found by reflection once and cached in the two static fields. After it, resolve swaps a fixed
 * set of player and NPC aliases in both %..% and {..} form. containsPlaceholder lets callers skip
 * resolving text that has neither form.
 */
package me.norrerio.foNPC.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class NpcPlaceholderResolver {

    /**
     * A placeholder is 1 to 128 characters with no whitespace and no delimiter inside, so
     * "%player%" and "{npc}" match but "% a %" does not.
     */
    private static final Pattern PERCENT_PLACEHOLDER_PATTERN = Pattern.compile("%([^%\\s]{1,128})%");
    private static final Pattern BRACE_PLACEHOLDER_PATTERN = Pattern.compile("\\{([^{}\\s]{1,128})}");
    /**
     * Once this is true the lookup is never repeated, even if PlaceholderAPI is enabled later.
     */
    private static volatile boolean placeholderApiChecked;
    private static volatile Method placeholderApiMethod;

    private NpcPlaceholderResolver() {
    }

    public static boolean containsPlaceholder(String input) {
        if (input == null || input.isBlank()) {
            return false;
        }
        return PERCENT_PLACEHOLDER_PATTERN.matcher(input).find() || BRACE_PLACEHOLDER_PATTERN.matcher(input).find();
    }

    public static String resolve(String input, Player viewer, String npcName) {
        if (input == null) {
            return "";
        }

        String output = input;
        Method papiMethod = resolvePlaceholderApiMethod();
        if (papiMethod != null && viewer != null) {
            try {
                // The receiver is null because the chosen method is static. A non-String result or
                // any exception leaves the text unchanged before the aliases run.
                Object resolved = papiMethod.invoke(null, viewer, output);
                if (resolved instanceof String text) {
                    output = text;
                }
            } catch (Exception ignored) {
                // Fall back to simple aliases when the soft dependency is present but unusable.
            }
        }

        // Without a viewer the player aliases become empty, e.g. "Hi {player}" becomes "Hi ".
        String playerName = viewer == null ? "" : viewer.getName();
        String npc = npcName == null ? "" : npcName;
        output = output.replace("%name%", playerName)
                .replace("%player%", playerName)
                .replace("%player_name%", playerName)
                .replace("{name}", playerName)
                .replace("{player}", playerName)
                .replace("{player_name}", playerName)
                .replace("%npc%", npc)
                .replace("%npc_name%", npc)
                .replace("{npc}", npc)
                .replace("{npc_name}", npc);

        return output;
    }

    private static Method resolvePlaceholderApiMethod() {
        if (placeholderApiChecked) {
            return placeholderApiMethod;
        }

        synchronized (NpcPlaceholderResolver.class) {
            if (placeholderApiChecked) {
                return placeholderApiMethod;
            }

            // The checked flag is set only after the method is stored, so a caller that sees the
            // flag outside the lock also sees the method.
            if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                placeholderApiMethod = null;
                placeholderApiChecked = true;
                return null;
            }

            try {
                Class<?> placeholderApiClass = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
                // Takes the first public static setPlaceholders with two parameters, a String
                // second one and a String return. The first parameter type is not checked, so a
                // mismatch surfaces as an exception caught in resolve.
                for (Method method : placeholderApiClass.getMethods()) {
                    if (Modifier.isStatic(method.getModifiers())
                            && method.getName().equals("setPlaceholders")
                            && method.getParameterCount() == 2
                            && method.getParameterTypes()[1] == String.class
                            && String.class.equals(method.getReturnType())) {
                        placeholderApiMethod = method;
                        placeholderApiChecked = true;
                        return method;
                    }
                }
            } catch (Exception | LinkageError ignored) {
                placeholderApiMethod = null;
            }

            placeholderApiChecked = true;
            return placeholderApiMethod;
        }
    }
}
