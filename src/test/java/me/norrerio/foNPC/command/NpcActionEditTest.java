/*
 * Tests the action-list editing of the NPC edit command and the editor GUI's wait prompt, driving
 * them as console and player input through run(...) from PluginTestSupport. Each test creates Bob
 * and then compares the exact replies Admin received, in order, against expected text. The lists
 * are read back with the list subcommand, after a restart in the first test, to prove what was
 * stored.
 */
package me.norrerio.foNPC.command;

import java.util.List;

import me.norrerio.foNPC.PluginTestSupport;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** `edit <name> actions ...` and the editor GUI's action value prompt. */
class NpcActionEditTest extends PluginTestSupport {

    /** The player's messages that the lines printed, without the "[to Admin] FoNPC » " before them. */
    private List<String> replies(String... lines) {
        // Lines without the "[to Admin] " prefix are dropped, so packets and console output never
        // reach the compared list, and the plugin prefix is removed wherever it appears in a kept
        // line.
        return run(lines).stream()
                .filter(line -> line.startsWith("[to Admin] "))
                .map(line -> line.substring("[to Admin] ".length()).replace("FoNPC » ", ""))
                .toList();
    }

    @Test
    void everyEditChangesTheListInPlaceAndTheListIsKeptAcrossARestart() {
        // The any_click line is added before the compared edits so the restart check also shows a
        // third, untouched click list.
        run("fonpc create Bob", "fonpc edit Bob actions any add message hi");
        // Trace of left_click: add a gives [a], add b gives [a, b], add_before 1 gives [first, a,
        // b], add_after 3 gives [first, a, b, last], set 2 gives [first, A, b, last], move_up 4
        // gives [first, A, last, b], move_down 1 gives [A, first, last, b], and remove 2 gives [A,
        // last, b].
        List<String> out = replies("fonpc edit Bob actions left add message a",
                "fonpc edit Bob actions left add message b",
                "fonpc edit Bob actions left add_before 1 message first",
                "fonpc edit Bob actions left add_after 3 message last",
                "fonpc edit Bob actions left set 2 msg A",
                "fonpc edit Bob actions left move_up 4",
                "fonpc edit Bob actions left move_down 1",
                "fonpc edit Bob actions left remove 2",
                "fonpc edit Bob actions right add sound block.note_block.bell",
                "fonpc edit Bob actions right clear");
        // The short click names left and right are reported as left_click and right_click, and the
        // typed types msg and sound are reported as message and play_sound.
        assertEquals(List.of("Added line 1 (message) to left_click.", "Added line 2 (message) to left_click.",
                "Inserted line 1 (message) in left_click.", "Inserted line 4 (message) in left_click.",
                "Updated line 2 to message on left_click.", "Moved line 4 up.", "Moved line 1 down.",
                "Removed line 2 (message) from left_click.", "Added line 1 (play_sound) to right_click.",
                "Cleared actions for right_click."), out);

        // Everything below is read back after a restart, so it checks what was saved and loaded
        // rather than what was only held in memory.
        restart();
        // A list without a click type prints right_click, then left_click, then any_click, with an
        // empty list shown as "<empty>".
        assertEquals(List.of("Actions for Bob on right_click: <empty>", "Actions for Bob on left_click:",
                "1. message A", "2. message last", "3. message b", "Actions for Bob on any_click:",
                "1. message hi"), replies("fonpc edit Bob actions list"));
    }

    @Test
    void wrongLinesTypesAndClicksGetTheirReplies() {
        // Every failing command below runs against this two-line left_click list.
        run("fonpc create Bob", "fonpc edit Bob actions left add message a",
                "fonpc edit Bob actions left add message b");
        // The accepted line ranges differ by subcommand: add_before 1 to 3 (one past the end),
        // add_after, set and remove 1 to 2, move_up 2 to 2 (the first line cannot go up), and
        // move_down 1 to 1 (the last cannot go down). A non-number such as "two" gets the same
        // range reply.
        List<String> out = replies("fonpc edit Bob actions left add_before 4 message x",
                "fonpc edit Bob actions left add_after 3 message x",
                "fonpc edit Bob actions left set 0 message x",
                "fonpc edit Bob actions left remove two",
                "fonpc edit Bob actions left move_up 1",
                "fonpc edit Bob actions left move_down 2",
                "fonpc edit Bob actions left add teleport x",
                "fonpc edit Bob actions right set 1 message x",
                "fonpc edit Bob actions right move_down 1",
                "fonpc edit Bob actions list middle",
                "fonpc edit Bob actions middle add message x",
                "fonpc edit Bob actions right add");
        // An unknown action type is answered with the full list of known types, and an empty
        // right_click list is refused for set and for move_down.
        assertEquals(List.of("Line must be between 1 and 3.", "Line must be between 1 and 2.",
                "Line must be between 1 and 2.", "Line must be between 1 and 2.", "Line must be between 2 and 2.",
                "Line must be between 1 and 1.",
                "Action types: block_until_done, console_command, execute_random_action, message, need_permission, "
                        + "play_movement, play_sound, player_command, player_command_as_op, stop_movement, wait",
                "No actions to set for right_click.", "Need at least 2 actions to move lines.",
                "Invalid click type. Use left_click, right_click, or any_click.",
                "Usage: actions <left_click|right_click|any_click> <list|add|add_before|add_after|set|remove|move_up"
                        + "|move_down|clear> ... or actions list [click_type]",
                "Usage: actions <click> add <type> [value]"), out);

        // The list is still [a, b], so none of the rejected commands changed it.
        assertEquals(List.of("Actions for Bob on left_click:", "1. message a", "2. message b"),
                replies("fonpc edit Bob actions list left"));
    }

    @Test
    void theEditorsWaitPromptTakesTicks() {
        // The entity id taken from the create output is needed later to click Bob.
        String id = addedEntityId(run("fonpc create Bob"));
        // The three slot clicks in the opened editor lead to the prompt whose typed value adds a
        // wait action, as the assertion on the next line shows.
        run("fonpc editor Bob", "slot 33", "slot 37", "slot 4");
        assertPrinted(run("dialog 20", "wait 1"), "Added action: wait");
        // The message line is added after the wait, so its arrival time shows how long the wait
        // held the rest of the list back.
        run("close", "fonpc edit Bob actions any add message done");
        // The typed 20 is stored as ticks and listed as "20t".
        assertEquals(List.of("Actions for Bob on any_click:", "1. wait 20t", "2. message done"),
                replies("fonpc edit Bob actions list any"));

        // After 19 ticks the message must not have arrived yet, and one more tick makes it arrive,
        // so the wait lasts exactly 20 ticks.
        assertNotPrinted(run("click " + id, "wait 19"), "done");
        assertPrinted(run("wait 1"), "[to Admin] done");
    }
}
