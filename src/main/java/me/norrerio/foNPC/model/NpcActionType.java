/*
 * Lists the kinds of step an NPC can run and turns typed or stored text into one of them. Each
 * constant carries a lower-case key, and every key is also accepted back by fromInput, so saving
 * with key() and reading back gives the same constant.
 */
package me.norrerio.foNPC.model;

import java.util.Locale;

public enum NpcActionType {
    CONSOLE_COMMAND("console_command"),
    PLAYER_COMMAND("player_command"),
    PLAYER_COMMAND_AS_OP("player_command_as_op"),
    MESSAGE("message"),
    WAIT("wait"),
    PLAY_SOUND("play_sound"),
    NEED_PERMISSION("need_permission"),
    EXECUTE_RANDOM_ACTION("execute_random_action"),
    BLOCK_UNTIL_DONE("block_until_done"),
    PLAY_MOVEMENT("play_movement"),
    STOP_MOVEMENT("stop_movement");

    private final String key;

    NpcActionType(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    /**
     * Returns null for null or unknown text, so callers must check the result. Example: " MSG " is
     * trimmed and lower-cased to "msg", which gives MESSAGE.
     */
    public static NpcActionType fromInput(String input) {
        if (input == null) {
            return null;
        }

        // Locale.ROOT keeps lower-casing the same whatever the server's default locale is.
        String normalized = input.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "console", "console_command" -> CONSOLE_COMMAND;
            case "player", "player_command" -> PLAYER_COMMAND;
            case "op", "player_op", "player_as_op", "player_command_as_op" -> PLAYER_COMMAND_AS_OP;
            case "message", "msg" -> MESSAGE;
            case "wait", "delay" -> WAIT;
            case "sound", "play_sound" -> PLAY_SOUND;
            case "permission", "need_permission", "requires_permission" -> NEED_PERMISSION;
            case "random", "execute_random_action" -> EXECUTE_RANDOM_ACTION;
            case "block", "block_until_done" -> BLOCK_UNTIL_DONE;
            // Both "movement" and "start_movement" are short forms that give PLAY_MOVEMENT.
            case "play_movement", "movement", "start_movement" -> PLAY_MOVEMENT;
            case "stop_movement", "movement_stop" -> STOP_MOVEMENT;
            default -> null;
        };
    }
}
