/*
 * Drives the plug-in through text commands and checks what a click on an NPC runs: chat messages,
 * console and player commands, sounds, movement, permission checks, waits, random jumps, blocking
 * and cooldowns. Each test builds Bob with bob and clicks him by entity id. It then compares the
 * non-packet lines from seen with the expected ones, advancing server ticks with "wait". A second
 * click of the same kind within 120 ms is dropped, so a test that repeats a kind calls
 * pastClickWindow first, while a right click straight after a left one needs no pause.
 */
package me.norrerio.foNPC.service;

import java.util.List;

import me.norrerio.foNPC.PluginTestSupport;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A player's click on an NPC, through the stand-in's PlayerUseUnknownEntityEvent, runs the NPC's
 * actions.
 */
class NpcActionExecutorTest extends PluginTestSupport {

    /** Creates Bob, edits his actions ("left add message hi") or cooldown, and returns his entity id. */
    private String bob(String... actionEdits) {
        // The id comes from the create command's output and is what the click command takes.
        String id = addedEntityId(run("fonpc create Bob"));
        for (String edit : actionEdits) {
            // Cooldown edits go straight to the edit command and all others under "actions", so
            // "left add wait 2s" becomes "fonpc edit Bob actions left add wait 2s".
            run("fonpc edit Bob " + (edit.startsWith("interaction_cooldown") ? "" : "actions ") + edit);
        }
        try {
            // Lets async tasks started by the commands finish before the test starts clicking.
            server.awaitAsync();
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag instead of swallowing it; the helper still carries on
            // and returns the id.
            Thread.currentThread().interrupt();
        }
        // The start's update check logs its answer on the tick after it returns.
        server.tick(1);
        return id;
    }

    /** What the lines printed, less the packets (the tab list entry goes some ticks after a spawn). */
    private List<String> seen(String... lines) {
        // Packet lines are dropped because their timing, such as the tab list entry a few ticks
        // after a spawn, would upset exact list comparisons.
        return run(lines).stream().filter(line -> !line.startsWith("[packet")).toList();
    }

    /** Lets the listener's 120 ms window for a repeated click of the same kind pass. */
    private static void pastClickWindow() throws InterruptedException {
        // 150 ms leaves 30 ms of margin over the 120 ms window; this is wall-clock time, not
        // server ticks.
        Thread.sleep(150);
    }

    @Test
    void leftThenRightClickRunAnyClickFirstThenTheirOwnActionsWithTheWaitKept() {
        // any_click runs before the left chain, and "wait 2s" is 40 ticks: after the click and 39
        // ticks only the greeting has run, and the console command comes on the 40th tick.
        String id = bob("any_click add message &aHello {player}, I am %npc%",
                "left add wait 2s",
                "left add console_command say left by %player_name%",
                "right add play_sound entity.villager.yes 0.5 1.2");

        List<String> out = seen("click " + id + " left", "wait 39");
        // {player} and %npc% resolve to the clicker and the NPC, and the &a colour code is not in
        // the printed line.
        assertEquals(List.of("[to Admin] Hello Admin, I am Bob"), out);
        assertEquals(List.of("[ran] say left by Admin"), seen("wait 1"));

        // No pause is needed because the repeat window only drops clicks of the same kind;
        // any_click runs again before the sound.
        assertEquals(List.of("[to Admin] Hello Admin, I am Bob", "[sound -> Admin] entity.villager.yes 0.5 1.2"),
                seen("click " + id + " right"));
        // An unknown entity id runs nothing, even across 40 ticks.
        assertEquals(List.of(), seen("click 999", "wait 40"));
    }

    @Test
    void commandsRunAsTheConsoleThePlayerAndThePlayerMadeOpForOneCommand() {
        String id = bob("right add console_command /fonpc list",
                "right add player_command fonpc list",
                "right add player_command_as_op fonpc list");
        run("join Steve");

        List<String> out = seen("as Steve", "click " + id);
        // Steve lacks the command's permission, so player_command is refused, while
        // player_command_as_op lets the one command through.
        assertEquals(List.of("[to console] FoNPC » Saved NPCs: Bob", "[to Steve] FoNPC » No permission.",
                "[to Steve] FoNPC » Saved NPCs: Bob"), out);
        // The op status given for the command is taken away again.
        assertFalse(server.player("Steve").isOp());

        run("as Admin", "click " + id);
        // A player who was already op stays op after an as-op command.
        assertTrue(server.player("Admin").isOp());
    }

    @Test
    void playMovementStartsAProfileAndStopMovementEndsIt() throws InterruptedException {
        String id = bob("right add play_movement walk speed=2", "left add stop_movement");
        // The profile gets a waypoint at Admin's position, 4.5 64 0.5, before Bob is clicked.
        run("tp 4.5 64 0.5", "fonpc movement create walk", "fonpc movement waypoint add walk");

        assertPrinted(seen("click " + id + " right", "fonpc movement_status Bob"),
                "profile=walk, loop=loop, yaw=face_path, speed=2.00x");
        assertPrinted(seen("click " + id + " left", "fonpc movement_status Bob"), "Bob is currently stopped.");
        pastClickWindow();
        // Replacing action 1 with an unknown profile sends the clicker an error instead of
        // starting movement.
        assertPrinted(seen("fonpc edit Bob actions right set 1 movement nosuch", "click " + id + " right"),
                "[to Admin] FoNPC » Movement profile not found: nosuch");
    }

    @Test
    void needPermissionEndsTheChainWhenThePlayerFailsIt() throws InterruptedException {
        String id = bob("right add need_permission vip", "right add message welcome");
        run("join Steve", "as Steve");

        // Steve lacks vip, so the chain stops before the message.
        assertNotPrinted(seen("click " + id), "welcome");
        pastClickWindow();
        assertPrinted(seen("perm Steve vip on", "click " + id), "[to Steve] welcome");

        pastClickWindow();
        // With the ! prefix the check fails for a holder of vip, so Steve, now granted it, gets no
        // welcome.
        run("as Admin", "fonpc edit Bob actions right set 1 permission !vip", "as Steve");
        assertNotPrinted(seen("click " + id), "welcome");
    }

    @Test
    void waitReadsTicksSecondsMinutesAndFallsBackToOneSecond() {
        // Waits read 5t as 5 ticks, a bare 1 as 1 second (20 ticks), 1m as 1200 ticks and the
        // unreadable "soon" as 20 ticks.
        String id = bob("right add message a", "right add wait 5t", "right add message b",
                "right add wait 1", "right add message c", "right add wait 1m", "right add message d",
                "right add wait soon", "right add message e");

        // Each step proves nothing runs a tick early: a at the click, b 5 ticks later, c 20 later,
        // d 1200 later, e 20 later.
        assertEquals(List.of("[to Admin] a"), seen("click " + id, "wait 4"));
        assertEquals(List.of("[to Admin] b"), seen("wait 1"));
        assertEquals(List.of(), seen("wait 19"));
        assertEquals(List.of("[to Admin] c"), seen("wait 1"));
        assertEquals(List.of(), seen("wait 1199"));
        assertEquals(List.of("[to Admin] d"), seen("wait 1"));
        assertEquals(List.of(), seen("wait 19"));
        assertEquals(List.of("[to Admin] e"), seen("wait 1"));
    }

    @Test
    void randomActionRunsOneValidTargetThenEndsAndStopsPickingItselfForever() throws InterruptedException {
        // 0, 9 and x point at no action and 1 is the random itself, so action 3 is the only valid
        // target; "picked" runs and the chain ends without "skipped" or "after".
        String id = bob("left add random 0, 1, 9, x; 3", "left add message skipped",
                "left add message picked", "left add message after",
                "right add random 2", "right add random 1", "right add message never");

        assertEquals(List.of("[to Admin] picked"), seen("click " + id + " left"));
        // Right's action 1 jumps to 2, which jumps to 1; the output stays empty and "never" is not
        // reached.
        assertEquals(List.of(), seen("click " + id + " right"));

        pastClickWindow();
        run("fonpc edit Bob actions left set 1 random");
        List<String> out = seen("click " + id + " left");
        // With no targets only one line comes out; the supplier prints the lines if the assertion
        // fails.
        assertEquals(1, out.size(), () -> String.join("\n", out));
    }

    @Test
    void blockUntilDoneDropsAnotherClickUntilTheChainEnds() throws InterruptedException {
        // block_until_done under "any" covers both kinds, so a left click during the right chain's
        // 10-tick wait is dropped.
        String id = bob("any add block_until_done", "right add message start", "right add wait 10t",
                "right add message end", "left add message left");

        assertEquals(List.of("[to Admin] start"), seen("click " + id + " right", "click " + id + " left"));
        assertEquals(List.of("[to Admin] end"), seen("wait 10"));
        pastClickWindow();
        assertEquals(List.of("[to Admin] left"), seen("click " + id + " left"));
    }

    @Test
    void cooldownDropsAClickUntilResetcooldownClearsIt() throws InterruptedException {
        // The cooldown is 60000 and no real time passes between clicks, so each later click by the
        // same player falls inside it.
        String id = bob("any add message hi {player}", "interaction_cooldown 60000");
        run("join Steve");

        // Admin's right click falls in Admin's cooldown, while Steve has his own.
        List<String> out = seen("click " + id + " left", "click " + id + " right", "as Steve", "click " + id);
        assertEquals(List.of("[to Admin] hi Admin", "[to Steve] hi Steve"), out);

        pastClickWindow();
        // Clearing Steve removes one entry; Admin's click is still dropped.
        out = seen("as Admin", "fonpc resetcooldown Steve", "click " + id, "as Steve", "click " + id);
        assertEquals(List.of("[to Admin] FoNPC » Cleared NPC interaction cooldowns for Steve (1).",
                "[to Steve] hi Steve"), out);

        pastClickWindow();
        // "all" clears two entries, Admin's and Steve's, and an offline name is refused.
        out = seen("as Admin", "fonpc resetcooldown all", "fonpc resetcooldown Nobody", "click " + id);
        assertEquals(List.of("[to Admin] FoNPC » Cleared all NPC interaction cooldowns (2).",
                "[to Admin] FoNPC » Player not found. Target must be online because cooldowns are memory-only.",
                "[to Admin] hi Admin"), out);
    }

    @Test
    void aPlayerWhoQuitsLosesHisCooldownAndBlock() throws InterruptedException {
        String id = bob("any add block_until_done", "any add message hi", "any add wait 1m",
                "interaction_cooldown 60000");
        // Steve's click starts a one-minute wait under block_until_done and a cooldown; quitting
        // and rejoining clears both.
        run("join Steve", "as Steve", "click " + id, "quit Steve", "join Steve");

        pastClickWindow();
        assertEquals(List.of("[to Steve] hi"), seen("as Steve", "click " + id));
    }

    @Test
    void aRepeatedClickWithinTheWindowIsDropped() throws InterruptedException {
        String id = bob("any add message hi");

        // The second click of the same kind within 120 ms is dropped.
        assertEquals(List.of("[to Admin] hi"), seen("click " + id, "click " + id));
        pastClickWindow();
        assertEquals(List.of("[to Admin] hi"), seen("click " + id));
    }
}
