/*
 * Lists the body poses an NPC can take, each with a stored key. fromInput turns user text into a
 * pose and never returns null.
 */
package me.norrerio.foNPC.model;

import java.util.Locale;

public enum NpcPose {
    STANDING("standing"),
    CROUCHING("crouching"),
    SITTING("sitting"),
    SLEEPING("sleeping"),
    SWIMMING("swimming");

    private final String key;

    NpcPose(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    /**
     * Null and unrecognised text both give STANDING. Hyphens become underscores before matching,
     * and "sneak" gives CROUCHING.
     */
    public static NpcPose fromInput(String input) {
        if (input == null) {
            return STANDING;
        }

        String normalized = input.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        return switch (normalized) {
            case "crouching", "sneaking", "sneak" -> CROUCHING;
            case "sitting", "sit" -> SITTING;
            case "sleeping", "sleep" -> SLEEPING;
            case "swimming", "swim" -> SWIMMING;
            default -> STANDING;
        };
    }
}
