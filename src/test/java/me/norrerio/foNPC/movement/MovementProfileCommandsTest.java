/*
 * Tests the movement profile commands, which create, change and delete named profiles and edit
 * their waypoint lists, along with their replies to bad input. Output from run(...) is checked
 * with assertPrinted and assertNotPrinted, and restart() reloads the plugin so the tests also
 * prove what movements.yml kept. The last test writes out-of-range values both through commands
 * and straight into the file to show both are held to the same limits.
 */
package me.norrerio.foNPC.movement;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import me.norrerio.foNPC.PluginTestSupport;

import org.junit.jupiter.api.Test;

/**
 * The movement profile commands, their replies to bad input, and movements.yml across a restart.
 */
class MovementProfileCommandsTest extends PluginTestSupport {

    @Test
    void profilesAndWaypointsAreKeptAcrossRestart() {
        // Trace of the waypoints: add gives [(1,1) wait 4], insert 1 gives [(0,0), (1,1)], set 2
        // gives [(0,0), (2,2) wait 6], add gives [(0,0), (2,2), (3,3)], move 3 to 1 gives [(3,3),
        // (0,0), (2,2)], and remove 2 gives [(3,3), (2,2) wait 6].
        List<String> out = run(
                "fonpc movement create Patrol",
                "fonpc movement set patrol speed 1.5",
                "fonpc movement set patrol loop ping_pong",
                "fonpc movement set patrol yaw fixed",
                "fonpc movement waypoint add patrol 1 64 1 4",
                "fonpc movement waypoint insert patrol 1 0 64 0",
                "fonpc movement waypoint set patrol 2 2 64 2 6",
                "fonpc movement waypoint add patrol 3 64 3",
                "fonpc movement waypoint move patrol 3 1",
                "fonpc movement waypoint remove patrol 2");
        // The name typed as Patrol is stored and reported in lower case.
        assertPrinted(out, "Created movement profile patrol.");
        assertPrinted(out, "Moved waypoint 3 to 1 in patrol.");

        // The profile, its settings and both waypoints are checked after the restart, so they must
        // have been saved.
        restart();
        out = run("fonpc movement list", "fonpc movement info patrol", "fonpc movement waypoint list patrol");
        assertPrinted(out, "Movement profiles: patrol");
        assertPrinted(out, "Movement patrol: waypoints=2, speed=1.50x, loop=ping_pong, yaw=fixed,");
        assertPrinted(out, "1. x=3.00, y=64.00, z=3.00, wait_ticks=0");
        assertPrinted(out, "2. x=2.00, y=64.00, z=2.00, wait_ticks=6");

        // patrol is deleted only after another profile exists, so the list after the next restart
        // must show that one remains while patrol is gone.
        out = run("fonpc movement waypoint clear patrol", "fonpc movement create other",
                "fonpc movement delete patrol");
        assertPrinted(out, "Deleted movement profile patrol.");
        restart();
        out = run("fonpc movement list", "fonpc movement info patrol");
        assertPrinted(out, "Movement profiles: other");
        assertPrinted(out, "Movement patrol was not found.");
    }

    @Test
    void waypointAddAtThePlayerTakesTheTypedWait() {
        // A waypoint add with a single number takes Admin's position after the teleport and uses
        // the number as its wait_ticks.
        List<String> out = run("fonpc movement create walk", "tp 5 64 7",
                "fonpc movement waypoint add walk 12", "fonpc movement waypoint add walk -1",
                "fonpc movement waypoint list walk");
        assertPrinted(out, "Added waypoint 1 to walk.");
        assertPrinted(out, "wait_ticks must be a valid number.");
        assertPrinted(out, "1. x=5.00, y=64.00, z=7.00, wait_ticks=12");
        // The rejected -1 wait adds no second waypoint.
        assertNotPrinted(out, "2. x=");
    }

    @Test
    void badNamesIndexesAndValuesGetThePluginsReplies() {
        // The order matters: set and insert run on an empty profile, then one waypoint is added,
        // move is tried with one, a second is added, and remove and move run with two.
        List<String> out = run(
                "fonpc movement create guard!",
                "fonpc movement create walk",
                "fonpc movement create WALK",
                "fonpc movement info nope",
                "fonpc movement set walk colour red",
                "fonpc movement set walk speed fast",
                "fonpc movement set walk loop sideways",
                "fonpc movement set walk pathfinding maybe",
                "fonpc movement waypoint frob walk",
                "fonpc movement waypoint set walk 1 0 64 0",
                "fonpc movement waypoint insert walk 2 0 64 0",
                "fonpc movement waypoint add walk 1 64 x",
                "fonpc movement waypoint add walk 1 64 1",
                "fonpc movement waypoint move walk 1 2",
                "fonpc movement waypoint add walk 2 64 2",
                "fonpc movement waypoint remove walk 3",
                "fonpc movement waypoint move walk 2 2",
                "fonpc movement waypoint list nope");
        assertPrinted(out, "Movement name must match [a-z0-9_-]{1,64}.");
        // Names are unique regardless of case, and the reply repeats the name as typed.
        assertPrinted(out, "Movement WALK already exists.");
        assertPrinted(out, "Movement nope was not found.");
        assertPrinted(out, "Unknown movement setting: colour.");
        assertPrinted(out, "speed must be a valid number (1.0 = normal player speed).");
        assertPrinted(out, "loop must be one of: loop, once, ping_pong.");
        assertPrinted(out, "pathfinding must be on or off.");
        assertPrinted(out, "Waypoint commands: /fonpc movement waypoint list <name>");
        assertPrinted(out, "Movement walk has no waypoints to set.");
        // Insert on an empty list accepts only index 1, one past its end.
        assertPrinted(out, "Index must be between 1 and 1.");
        assertPrinted(out, "x, y, z and wait_ticks must be valid numbers.");
        assertPrinted(out, "Need at least 2 waypoints to move indices.");
        assertPrinted(out, "Index must be between 1 and 2.");
        assertPrinted(out, "Source and destination index are the same.");
        // Only the two valid waypoint adds changed the profile, and the default speed and loop are
        // left as they were.
        assertPrinted(run("fonpc movement info walk"), "Movement walk: waypoints=2, speed=1.00x, loop=loop,");
    }

    @Test
    void settingsAreHeldWithinTheirLimits() throws Exception {
        run("fonpc movement create walk");
        // Each value lies above its limit, so every setting is clamped down rather than refused.
        List<String> out = run(
                "fonpc movement set walk speed 10",
                "fonpc movement set walk radius 9",
                "fonpc movement set walk sample 0",
                "fonpc movement set walk arrival 5",
                "fonpc movement set walk fall 0",
                "fonpc movement set walk pause 5000",
                "fonpc movement info walk");
        // The upper limits are speed 6.00x, round radius 3.00, arrival tolerance 1.00 and a
        // 1200-tick pause, while sample 0 and fall 0 are lifted to 0.05 and 0.10.
        assertPrinted(out, "speed=6.00x, loop=loop, yaw=face_path, pathfinding=true, round_path=true,"
                + " round_radius=3.00, sample_distance=0.05, arrival_tolerance=1.00,"
                + " fall_speed_multiplier=0.10, pause_on_waypoint_ticks=1200");
        // These values lie below or above the other end of each range, and NaN is refused with a
        // message instead of being clamped.
        out = run(
                "fonpc movement set walk speed 0",
                "fonpc movement set walk radius -1",
                "fonpc movement set walk sample 3",
                "fonpc movement set walk arrival 0",
                "fonpc movement set walk fall 9",
                "fonpc movement set walk pause -4",
                "fonpc movement set walk speed NaN",
                "fonpc movement info walk");
        assertPrinted(out, "speed must be a valid number");
        // The lower ends are speed 0.10x, radius 0.00, arrival tolerance 0.05 and pause 0, with
        // sample 3 lowered to 1.00 and fall 9 to 4.00. The speed is still 0.10x, so NaN changed
        // nothing.
        assertPrinted(out, "speed=0.10x, loop=loop, yaw=face_path, pathfinding=true, round_path=true,"
                + " round_radius=0.00, sample_distance=1.00, arrival_tolerance=0.05,"
                + " fall_speed_multiplier=4.00, pause_on_waypoint_ticks=0");

        // Values written into the file by hand pass the same limits when it is loaded.
        server.stop();
        // The file is edited while the server is stopped, and the replaced text must match what
        // was saved for the values set above, or the replace would change nothing.
        File file = new File(dataFolder(), "movements.yml");
        Files.writeString(file.toPath(), Files.readString(file.toPath())
                .replace("speed_blocks_per_sec: 0.1", "speed_blocks_per_sec: 50")
                .replace("loop_mode: loop", "loop_mode: sideways"));
        restart();
        // The loaded speed of 50 is clamped to 6.00x, and the unknown loop mode "sideways" falls
        // back to loop.
        assertPrinted(run("fonpc movement info walk"), "speed=6.00x, loop=loop,");
    }
}
