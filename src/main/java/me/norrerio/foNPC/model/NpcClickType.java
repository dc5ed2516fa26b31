/*
 * Names which mouse button on an NPC a list of actions answers to, and maps user text such as "r"
 * or "*" to one of them. Unknown text gives null.
 */
package me.norrerio.foNPC.model;

import java.util.Locale;

public enum NpcClickType {
    RIGHT_CLICK("right_click"),
    LEFT_CLICK("left_click"),
    ANY_CLICK("any_click");

    private final String key;

    NpcClickType(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    /**
     * Input is trimmed and lower-cased, so " Attack " gives LEFT_CLICK.
     */
    public static NpcClickType fromInput(String input) {
        if (input == null) {
            return null;
        }

        String normalized = input.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "right", "rightclick", "right_click", "r" -> RIGHT_CLICK;
            case "left", "leftclick", "left_click", "l", "attack" -> LEFT_CLICK;
            case "any", "anyclick", "any_click", "a", "*" -> ANY_CLICK;
            default -> null;
        };
    }
}
