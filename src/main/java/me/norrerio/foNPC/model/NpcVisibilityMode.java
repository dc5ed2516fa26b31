/*
 * Sets whether an NPC is shown to everyone or only to players who hold a permission. Parsing never
 * returns null.
 */
package me.norrerio.foNPC.model;

import java.util.Locale;

public enum NpcVisibilityMode {
    ALL("all"),
    PERMISSION_REQUIRED("permission_required");

    private final String key;

    NpcVisibilityMode(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    /**
     * Null or unknown text gives ALL. Only the four permission aliases, after trimming and
     * lower-casing, give PERMISSION_REQUIRED.
     */
    public static NpcVisibilityMode fromInput(String input) {
        if (input == null) {
            return ALL;
        }

        String normalized = input.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "permission_required", "permission", "perm", "requires_permission" -> PERMISSION_REQUIRED;
            default -> ALL;
        };
    }
}
