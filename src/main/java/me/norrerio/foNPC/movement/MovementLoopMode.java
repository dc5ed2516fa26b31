/*
 * Names the ways a movement path can repeat, each with a lowercase key written to storage, and
 * parses typed or stored text back into a mode.
 */
package me.norrerio.foNPC.movement;

import java.util.Locale;

public enum MovementLoopMode {
    LOOP("loop"),
    ONCE("once"),
    PING_PONG("ping_pong");

    private final String key;

    MovementLoopMode(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    /**
     * Null or unrecognised text gives null; " Ping-Pong " normalizes to "ping_pong" and matches
     * PING_PONG.
     */
    public static MovementLoopMode fromInput(String input) {
        if (input == null) {
            return null;
        }
        String normalized = input.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        return switch (normalized) {
            case "loop", "repeat" -> LOOP;
            case "once", "single" -> ONCE;
            case "ping_pong", "pingpong", "back_and_forth" -> PING_PONG;
            default -> null;
        };
    }
}
