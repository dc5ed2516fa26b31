/*
 * Derives NPC lookup keys by trimming and lowercasing names, and default visibility permissions
 * from those keys, e.g. "Guard Bob" becomes "fonpc.visibility.guard_bob".
 */
package me.norrerio.foNPC.util;

import java.util.Locale;

public final class NpcNames {

    private NpcNames() {
    }

    public static String normalizeName(String input) {
        if (input == null) {
            return "";
        }
        return input.trim().toLowerCase(Locale.ROOT);
    }

    public static String buildDefaultVisibilityPermission(String npcName) {
        String slug = normalizeName(npcName).replaceAll("[^a-z0-9._-]", "_");
        return "fonpc.visibility." + (slug.isBlank() ? "npc" : slug);
    }
}
