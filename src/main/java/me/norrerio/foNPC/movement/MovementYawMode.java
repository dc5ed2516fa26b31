/*
 * Lists the yaw modes a profile can use, each with a lowercase key written to storage, and parses
 * typed or stored text into one.
 */
package me.norrerio.foNPC.movement;

import java.util.Locale;

public enum MovementYawMode {
    FACE_PATH("face_path"),
    FACE_NEXT("face_next"),
    FIXED("fixed");

    private final String key;

    MovementYawMode(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    /**
     * Accepts short aliases such as "next" or "keep"; null or unknown text gives null.
     */
    public static MovementYawMode fromInput(String input) {
        if (input == null) {
            return null;
        }
        String normalized = input.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        return switch (normalized) {
            case "face_path", "path" -> FACE_PATH;
            case "face_next", "next", "face_next_waypoint" -> FACE_NEXT;
            case "fixed", "keep" -> FIXED;
            default -> null;
        };
    }
}
