/*
 * Tests NPCs walking movement profiles by counting and summing the relative move packets Admin
 * receives each tick. walk turns those packets into absolute positions from a known start, and
 * assertAt and indexOfPoint check where and in what order the NPC went. profile builds a profile
 * from waypoint strings through the commands. Each test creates Bob at the spawn and drives the
 * run with start and stop commands, click actions and waits, and between runs moves Bob back to
 * the spawn so the next sum starts from the right place.
 */
package me.norrerio.foNPC.movement;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.norrerio.foNPC.PluginTestSupport;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * NPCs that walk a movement profile: the tick, the loop and yaw modes, pathfinding over the
 * stand-in world's blocks, waits, and the commands and click actions that start and stop a run.
 * Bob is created where Admin stands, at 0.5 64 0.5.
 */
class NpcMovementTest extends PluginTestSupport {
    /**
     * Captures the x, y and z deltas and the yaw of one position-and-rotation move packet.
     */
    private static final Pattern MOVE = Pattern.compile(
            "ClientboundMoveEntityPacket\\.PosRot id=\\d+ dx=(\\S+) dy=(\\S+) dz=(\\S+) yaw=(\\S+)");

    /** One point per move packet that Admin received: x, y, z and yaw, starting from Bob's spawn. */
    private static List<double[]> walk(List<String> output, double x, double y, double z) {
        // The deltas are added in packet order, so each point is the position after that move, and
        // a wrong start point shifts every point by the same amount.
        List<double[]> points = new ArrayList<>();
        for (String line : output) {
            Matcher move = MOVE.matcher(line);
            // Only Admin's packets are counted, so a packet also sent to another player cannot be
            // counted twice.
            if (line.startsWith("[packet -> Admin]") && move.find()) {
                x += Double.parseDouble(move.group(1));
                y += Double.parseDouble(move.group(2));
                z += Double.parseDouble(move.group(3));
                points.add(new double[] {x, y, z, Double.parseDouble(move.group(4))});
            }
        }
        return points;
    }

    /**
     * The 0.02-block tolerance absorbs the rounding of the packet deltas.
     */
    private static void assertAt(double[] point, double x, double y, double z) {
        assertEquals(x, point[0], 0.02, "x");
        assertEquals(y, point[1], 0.02, "y");
        assertEquals(z, point[2], 0.02, "z");
    }

    /**
     * Each waypoint string is passed on as typed, as x y z with an optional wait in ticks.
     */
    private void profile(String name, String loop, String... waypoints) {
        run("fonpc movement create " + name, "fonpc movement set " + name + " loop " + loop);
        for (String waypoint : waypoints) {
            run("fonpc movement waypoint add " + name + " " + waypoint);
        }
    }

    @Test
    void onceRunWalksItsWaypointsToTheEndWhileStatusReportsProgress() {
        run("fonpc create Bob");
        // The second waypoint carries a wait of 6 ticks.
        profile("walk", "once", "3.5 64 0.5", "3.5 64 3.5 6", "0.5 64 3.5");
        assertPrinted(run("fonpc start_movement Bob walk"), "Started movement walk on Bob.");

        List<String> out = new ArrayList<>();
        List<Boolean> moved = new ArrayList<>();
        List<Integer> reported = new ArrayList<>();
        Pattern point = Pattern.compile("profile=walk, loop=once, yaw=face_path, speed=1.00x, point=(\\d+)/");
        // One tick and one status query per loop, so each entry in moved and reported belongs to
        // one tick.
        for (int tick = 0; tick < 80; tick++) {
            List<String> lines = run("wait 1", "fonpc movement_status Bob");
            out.addAll(lines);
            // The start point does not matter here, because only whether any move packet arrived
            // in the tick is recorded.
            moved.add(!walk(lines, 0, 0, 0).isEmpty());
            // The status reply is the last line of each run, and it shows a point number only
            // while the NPC is moving.
            Matcher status = point.matcher(lines.getLast());
            if (status.find()) {
                reported.add(Integer.parseInt(status.group(1)));
            }
        }
        // The reported point never goes down and rises over the run, which means the NPC went
        // through the waypoints forward and only once.
        assertTrue(reported.size() > 30 && reported.equals(reported.stream().sorted().toList())
                && reported.getFirst() < reported.getLast(), () -> "points " + reported);
        // The wait of 6 ticks at the second waypoint: six ticks without a move, counted down in the status.
        assertPrinted(out, "direction=forward, wait_ticks=1");
        // Only ticks before the last move are counted, so the ticks after the route ends are not
        // taken for the wait. With a wait of 6, exactly 6 of those ticks have no move.
        long paused = moved.subList(0, moved.lastIndexOf(true)).stream().filter(m -> !m).count();
        assertEquals(6, paused);
        assertPrinted(out, "Bob is currently stopped.");

        List<double[]> points = walk(out, 0.5, 64, 0.5);
        assertTrue(points.stream().anyMatch(p -> Math.abs(p[0] - 3.5) < 0.02 && Math.abs(p[2] - 3.5) < 0.02));
        assertAt(points.getLast(), 0.5, 64, 3.5);
        // A once run stays finished and sends no more moves.
        assertTrue(walk(run("wait 20"), 0, 0, 0).isEmpty());
    }

    @Test
    void aWaitAtAWaypointBackAtTheSpawnIsKeptAtTheEndOfTheRoute() {
        run("fonpc create Bob");
        profile("back", "once", "2.5 64 0.5", "0.5 64 0.5 6");
        run("fonpc start_movement Bob back");
        List<String> out = new ArrayList<>();
        for (int tick = 0; tick < 40; tick++) {
            out.addAll(run("wait 1", "fonpc movement_status Bob"));
        }
        assertAt(walk(out, 0.5, 64, 0.5).getLast(), 0.5, 64, 0.5);
        assertPrinted(out, "direction=forward, wait_ticks=1");
    }

    @Test
    void stopMovementHaltsARunMidwayAndOverridesStayWithTheRun() {
        run("fonpc create Bob");
        profile("walk", "loop", "6.5 64 0.5");
        // The speed and loop overrides apply to this run only, and the invalid pause value gives a
        // warning without stopping the run from starting.
        List<String> out = run("fonpc start_movement Bob walk speed=2 loop=once pause=soon", "wait 5",
                "fonpc movement_status Bob", "fonpc movement info walk");
        assertPrinted(out, "Movement override warning: pause_on_waypoint_ticks must be a valid number.");
        assertPrinted(out, "profile=walk, loop=once, yaw=face_path, speed=2.00x,");
        assertPrinted(out, "Movement walk: waypoints=1, speed=1.00x, loop=loop,");
        // Five waited ticks give exactly five move packets, one per tick.
        assertEquals(5, walk(out, 0, 0, 0).size());

        // The second stop finds nothing running and gets its own reply.
        out = run("fonpc stop_movement Bob", "wait 20", "fonpc movement_status Bob", "fonpc stop_movement Bob");
        assertPrinted(out, "Stopped movement for Bob.");
        assertTrue(walk(out, 0, 0, 0).isEmpty());
        assertPrinted(out, "Bob is currently stopped.");
        assertPrinted(out, "Bob is not currently moving.");

        run("fonpc movement create empty");
        out = run("fonpc start_movement Bob empty", "fonpc start_movement Bob nope", "fonpc movement_status Nobody");
        assertPrinted(out, "Failed to start movement: Movement profile has no waypoints.");
        assertPrinted(out, "Movement nope was not found.");
        assertPrinted(out, "NPC was not found.");
    }

    @Test
    void playAndStopMovementActionsRunTheMovement() {
        String id = addedEntityId(run("fonpc create Bob"));
        profile("walk", "loop", "6.5 64 0.5");
        // A left click starts the profile at speed=2 and a right click stops it.
        run("fonpc edit Bob actions left_click add play_movement walk speed=2",
                "fonpc edit Bob actions right_click add stop_movement");

        List<String> out = run("click " + id + " left", "wait 3");
        assertEquals(3, walk(out, 0, 0, 0).size());
        // The first step goes only towards +x, and its yaw of -90 faces that way.
        assertPrinted(out, "dx=0.431640625 dy=0.0 dz=0.0 yaw=-90.0");
        out = run("click " + id + " right", "wait 10", "fonpc movement_status Bob");
        assertTrue(walk(out, 0, 0, 0).isEmpty());
        assertPrinted(out, "Bob is currently stopped.");
    }

    @Test
    void loopGoesBackToTheStartAndPingPongTurnsBackAlongItsWaypoints() {
        run("fonpc create Bob");
        // Both profiles go from the spawn to (2.5, 0.5) and then to (2.5, 2.5), so the way back
        // differs by loop mode.
        profile("square", "loop", "2.5 64 0.5", "2.5 64 2.5");
        profile("bounce", "ping_pong", "2.5 64 0.5", "2.5 64 2.5");

        // Loop: from the last waypoint straight back to the start, then round again.
        List<double[]> loop = walk(run("fonpc start_movement Bob square", "wait 60"), 0.5, 64, 0.5);
        // Loop goes from the last waypoint straight back to the spawn, passing (1.5, 1.5) halfway
        // along the diagonal, and then starts along the first leg again at (1.5, 0.5).
        int end = indexOfPoint(loop, 0, 2.5, 2.5);
        int diagonal = indexOfPoint(loop, end, 1.5, 1.5);
        int again = indexOfPoint(loop, diagonal, 1.5, 0.5);
        assertTrue(end >= 0 && diagonal > end && again > diagonal, "last waypoint, across to the start, round again");

        // Bob is moved back to the spawn because the bounce positions below are summed from there.
        run("fonpc stop_movement Bob", "fonpc edit Bob move_to 0.5 64 0.5");
        // Ping-pong: back along its waypoints to the start, then forward again.
        List<String> out = new ArrayList<>(run("fonpc start_movement Bob bounce"));
        for (int tick = 0; tick < 60; tick++) {
            out.addAll(run("wait 1", "fonpc movement_status Bob"));
        }
        List<double[]> bounce = walk(out, 0.5, 64, 0.5);
        end = indexOfPoint(bounce, 0, 2.5, 2.5);
        // Ping-pong goes back through (2.5, 0.5) to the spawn and then forward again through (1.5,
        // 0.5).
        int first = indexOfPoint(bounce, end, 2.5, 0.5);
        int start = indexOfPoint(bounce, first, 0.5, 0.5);
        again = indexOfPoint(bounce, start, 1.5, 0.5);
        assertTrue(end >= 0 && first > end && start > first && again > start, "there, back, forward");
        // Every point lies on the line x = 2.5 or z = 0.5, so ping-pong never cuts the diagonal
        // that loop takes.
        assertTrue(bounce.stream().allMatch(p -> Math.abs(p[0] - 2.5) < 0.02 || Math.abs(p[2] - 0.5) < 0.02),
                "only along the waypoints");
        assertPrinted(out, "loop=ping_pong, yaw=face_path, speed=1.00x, point=");
        assertPrinted(out, "direction=backward");
    }

    /** The first move from the index on that ends within one step (0.22 blocks) of x, z; -1 if none. */
    private static int indexOfPoint(List<double[]> points, int from, double x, double z) {
        // A from of -1, left by an earlier search that failed, starts at 0, so the caller's
        // ordering check is what catches that case.
        for (int i = Math.max(0, from); i < points.size(); i++) {
            // 0.22 blocks lets a point count when a step passes near x, z without landing on it
            // exactly.
            if (Math.abs(points.get(i)[0] - x) < 0.22 && Math.abs(points.get(i)[2] - z) < 0.22) {
                return i;
            }
        }
        return -1;
    }
    @Test
    void yawFollowsThePathOrStaysFixed() {
        // Bob is turned to yaw 30 first so that fixed mode has a yaw that differs from the walking
        // direction.
        run("fonpc create Bob", "fonpc edit Bob rotate 30 0");
        profile("path", "once", "2.5 64 0.5");
        profile("next", "once", "2.5 64 0.5");
        run("fonpc movement set next yaw face_next");
        profile("fixed", "once", "2.5 64 0.5");
        run("fonpc movement set fixed yaw fixed");

        for (String name : List.of("path", "next", "fixed")) {
            List<double[]> points = walk(run("fonpc start_movement Bob " + name, "wait 20"), 0.5, 64, 0.5);
            assertAt(points.getLast(), 2.5, 64, 0.5);
            // Walking towards +x faces yaw -90; fixed keeps the 30 the NPC had (in 1/256 turns).
            double yaw = name.equals("fixed") ? 30 : -90;
            // The 1.5-degree tolerance covers the yaw being sent in steps of one 256th of a turn,
            // about 1.4 degrees each.
            assertTrue(points.stream().allMatch(p -> Math.abs(p[3] - yaw) < 1.5), name);
            // The yaw of 30 is restored along with the position so each mode starts the same way.
            run("fonpc edit Bob move_to 0.5 64 0.5 30 0");
        }
    }

    @Test
    void pathfindingWalksAroundAWallAndUpAStep() {
        // A stone wall three blocks high fills the column x = 2 from z = -3 to 3, across the
        // straight line from the spawn to the first waypoint.
        for (int z = -3; z <= 3; z++) {
            for (int y = 64; y <= 66; y++) {
                server.world().setBlock(2, y, z, Material.STONE);
            }
        }
        // A single stone block at (6, 64, 0) is the step that the second waypoint stands on, at
        // height 65.
        server.world().setBlock(6, 64, 0, Material.STONE);
        run("fonpc create Bob");
        profile("walk", "once", "4.5 64 0.5", "6.5 65 0.5");

        List<double[]> points = walk(run("fonpc start_movement Bob walk", "wait 200"), 0.5, 64, 0.5);
        // No point may fall in the wall's column, with x in [2, 3) and z in [-3, 4).
        assertFalse(points.stream().anyMatch(p -> Math.floor(p[0]) == 2 && p[2] >= -3 && p[2] < 4),
                "never inside the wall");
        assertTrue(indexOfPoint(points, 0, 4.5, 0.5) > 0);
        // Every point at x of 6 or more is at height 65 or higher, so the NPC climbs onto the step
        // instead of passing through it.
        assertTrue(points.stream().filter(p -> p[0] >= 6).allMatch(p -> p[1] >= 65), "up on the step");
        assertAt(points.getLast(), 6.5, 65, 0.5);

        // Without pathfinding the NPC walks straight and stops at the wall.
        run("fonpc edit Bob move_to 0.5 64 0.5", "fonpc movement set walk pathfinding off");
        points = walk(run("fonpc start_movement Bob walk", "wait 200"), 0.5, 64, 0.5);
        // Without pathfinding every point stays before the wall at x < 2 and on the straight line
        // z = 0.5.
        assertTrue(points.stream().allMatch(p -> p[0] < 2 && Math.abs(p[2] - 0.5) < 0.02), "blocked");
    }
}
