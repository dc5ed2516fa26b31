/*
 * Moves NPCs along precomputed routes, advancing each one a little on every tick. startMovement
 * turns the spawn point plus a profile's waypoints into a dense list of sampled points and stores
 * a session under the NPC key. Those points come either from block-grid A* search with jump and
 * drop arcs and curved fallback flights, or from straight and optionally rounded segments. tick()
 * then moves each session toward its next point by a per-tick distance, writes the position and
 * yaw into NpcData and pushes it to the visual manager. Sessions that finish, change world or
 * become invalid are dropped, and all live state sits in one unsynchronized HashMap.
 */
package me.norrerio.foNPC.movement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;

import me.norrerio.foNPC.model.NpcData;
import me.norrerio.foNPC.visual.NpcVisualManager;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Holds at most one movement session per NPC key; the sampled path for a session is built once at
 * start and never rebuilt while it runs.
 */
public final class NpcMovementManager {
    /**
     * Shared tolerance for near-zero lengths and for float comparisons in both the tick loop and
     * the path sampler.
     */
    private static final double EPSILON = 0.0001D;
    /**
     * Caps the number of nodes an A* search may expand; if the goal is not reached first,
     * findPathSegment returns null and the caller bridges that leg with a curved flight.
     */
    private static final int MAX_PATH_EXPANSIONS = 8000;
    /**
     * resolveNearestStandable scans squares of half-width 0 to this value around a point's block,
     * and each column from GOAL_SEARCH_UP above to GOAL_SEARCH_DOWN below the point's block y.
     */
    private static final int GOAL_SEARCH_RADIUS = 2;
    private static final int GOAL_SEARCH_UP = 3;
    private static final int GOAL_SEARCH_DOWN = 5;
    /**
     * A neighbour column is searched from 2 blocks above to 4 below the current standing y, so a
     * single A* step can climb up to 2 or drop up to 4 blocks.
     */
    private static final int NEIGHBOR_SEARCH_UP = 2;
    private static final int NEIGHBOR_SEARCH_DOWN = 4;
    /**
     * A height change larger than this between two path points becomes a jump arc (rising) or a
     * drop (falling) instead of a straight line.
     */
    private static final double STEP_VERTICAL_THRESHOLD = 0.45D;
    /**
     * Jumps start at most this horizontal distance before the landing point.
     */
    private static final double JUMP_TAKEOFF_TARGET_DISTANCE = 1.0D;
    /**
     * Fraction of the horizontal run at which the jump arc's control point sits, and
     * JUMP_APEX_BASE is how far above the higher end it is placed.
     */
    private static final double JUMP_CONTROL_RATIO = 0.68D;
    private static final double JUMP_APEX_BASE = 0.62D;
    /**
     * A drop first walks this fraction of the horizontal run at the starting height, then descends
     * to DROP_BUFFER_Y above the landing before settling onto it.
     */
    private static final double DROP_OFF_EDGE_RATIO = 0.72D;
    private static final double DROP_BUFFER_Y = 0.06D;
    /**
     * Points whose body is blocked are raised in steps of this size, for at most
     * COLLISION_LIFT_MAX in total.
     */
    private static final double COLLISION_LIFT_STEP = 0.08D;
    private static final double COLLISION_LIFT_MAX = 1.2D;
    /**
     * Spacing of the probes used to check the straight line between two consecutive samples for
     * collisions.
     */
    private static final double SEGMENT_COLLISION_STEP = 0.12D;
    /**
     * isBodyClear tests the centre column and four columns offset by this distance along the x and
     * z axes.
     */
    private static final double BODY_RADIUS = 0.28D;
    /**
     * A segment counts as a fast fall only if it descends more than FALL_DESCENT_MIN and its drop
     * is at least FALL_STEEPNESS_THRESHOLD of its full length.
     */
    private static final double FALL_DESCENT_MIN = 0.08D;
    private static final double FALL_STEEPNESS_THRESHOLD = 0.45D;

    /**
     * Receives every new NPC transform computed by the tick loop.
     */
    private final NpcVisualManager visuals;
    /**
     * Sessions keyed by NPC key; starting movement again for the same key replaces the old
     * session.
     */
    private final Map<String, MovementSession> activeSessions = new HashMap<>();

    public NpcMovementManager(NpcVisualManager visuals) {
        this.visuals = visuals;
    }

    /**
     * Validates the NPC and profile, applies inline overrides to the settings object returned by
     * deepCopy, builds and annotates the sampled path, then registers the session; warnings from
     * unrecognized overrides are returned with a success.
     */
    public StartResult startMovement(String npcKey, NpcData npcData, MovementProfile profile, Map<String, String> inlineOverrides) {
        if (npcKey == null || npcKey.isBlank() || npcData == null) {
            return StartResult.fail("NPC is not available.");
        }
        if (profile == null) {
            return StartResult.fail("Movement profile was not found.");
        }
        Location spawn = npcData.toLocation();
        World world = spawn.getWorld();
        if (world == null) {
            return StartResult.fail("NPC world is invalid.");
        }
        if (profile.getWaypoints().isEmpty()) {
            return StartResult.fail("Movement profile has no waypoints.");
        }

        MovementSettings effectiveSettings = profile.getSettings().deepCopy();
        List<String> warnings = applyOverrides(effectiveSettings, inlineOverrides);

        // Route index 0 is the spawn, so route index i + 1 is waypoint i.
        List<Point3> absolutePoints = buildAbsoluteRoute(spawn, profile.getWaypoints());
        List<PathPoint> renderedPath = buildSampledPath(world, absolutePoints, profile, effectiveSettings, warnings);
        // Fewer than two samples means nothing beyond the spawn point was produced.
        if (renderedPath.size() < 2) {
            return StartResult.fail("Movement profile needs at least 1 valid waypoint.");
        }
        // Waits can only be attached once sampling is done, because the sample closest to each
        // waypoint is not known before.
        annotateWaypointWaits(renderedPath, absolutePoints, profile.getWaypoints(), effectiveSettings.getPauseOnWaypointTicks());

        // Starts aiming at index 1 because index 0 is the spawn sample the NPC already stands on;
        // direction 1 is forward, no wait is pending, and the current yaw is kept for FIXED yaw
        // mode.
        MovementSession session = new MovementSession(
                npcKey,
                npcData,
                world.getName(),
                profile.getName(),
                effectiveSettings,
                renderedPath,
                1,
                1,
                0,
                npcData.getYaw()
        );
        activeSessions.put(npcKey, session);
        return StartResult.success(warnings);
    }

    /**
     * Returns true only if a session existed; the NPC stays wherever the last tick put it.
     */
    public boolean stopMovement(String npcKey) {
        if (npcKey == null || npcKey.isBlank()) {
            return false;
        }
        return activeSessions.remove(npcKey) != null;
    }

    public void cleanupNpc(String npcKey) {
        stopMovement(npcKey);
    }

    /**
     * Drops every session at once without moving any NPC.
     */
    public void stopAll() {
        activeSessions.clear();
    }

    public boolean isMovementActive(String npcKey) {
        return npcKey != null && activeSessions.containsKey(npcKey);
    }

    /**
     * An unknown or null key yields the stopped placeholder rather than null.
     */
    public MovementStatus getStatus(String npcKey) {
        MovementSession session = activeSessions.get(npcKey);
        if (session == null) {
            return MovementStatus.stopped();
        }
        return new MovementStatus(
                true,
                session.profileName,
                session.settings.getLoopMode(),
                session.settings.getYawMode(),
                session.settings.getSpeedMultiplier(),
                session.nextPointIndex,
                session.points.size(),
                session.direction,
                session.waitTicksRemaining
        );
    }

    /**
     * Runs one movement step for every session; keys are collected and removed after the loop
     * because removing during entry-set iteration would make the HashMap iterator throw
     * ConcurrentModificationException.
     */
    public void tick() {
        if (activeSessions.isEmpty()) {
            return;
        }
        List<String> toRemove = new ArrayList<>();
        for (Map.Entry<String, MovementSession> entry : activeSessions.entrySet()) {
            MovementSession session = entry.getValue();
            if (!tickSession(session)) {
                toRemove.add(entry.getKey());
            }
        }
        for (String npcKey : toRemove) {
            activeSessions.remove(npcKey);
        }
    }

    /**
     * Advances one session by one tick and returns false when the session should end. A distance
     * budget is spent across as many path points as it reaches, snapping to each reached point,
     * and the position is written once at the end of the tick.
     */
    private boolean tickSession(MovementSession session) {
        if (session == null || session.npcData == null || session.points.size() < 2) {
            return false;
        }
        Location currentLocation = session.npcData.toLocation();
        World world = currentLocation.getWorld();
        if (world == null || !Objects.equals(world.getName(), session.worldName)) {
            return false;
        }
        // Guards against an index left out of range, which ends the session instead of throwing.
        if (session.nextPointIndex < 0 || session.nextPointIndex >= session.points.size()) {
            return false;
        }

        // A pending wait uses up the whole tick; when the wait that was set on the final point
        // runs out, the session ends.
        if (session.waitTicksRemaining > 0) {
            session.waitTicksRemaining--;
            if (session.waitTicksRemaining <= 0 && session.stopAfterWait) {
                return false;
            }
            return true;
        }
        // Cleared here because a wait that has ended without stopping the session must not carry
        // its stop flag forward.
        session.stopAfterWait = false;

        // Budget per tick assumes 20 ticks per second, so 4 blocks per second gives 0.2 blocks
        // each tick.
        double stepDistance = session.settings.getEffectiveBlocksPerSec() / 20.0D;
        if (stepDistance <= EPSILON) {
            return true;
        }

        // The arrival tolerance is clamped to between EPSILON and 0.05, so a setting of 0.5 still
        // only snaps within 0.05 blocks.
        double arrivalTolerance = Math.max(EPSILON, Math.min(session.settings.getArrivalTolerance(), 0.05D));
        double remainingStep = stepDistance;

        double x = currentLocation.getX();
        double y = currentLocation.getY();
        double z = currentLocation.getZ();
        double moveDx = 0.0D;
        double moveDz = 0.0D;
        boolean moved = false;

        int guard = 0;
        // The guard caps a tick at 256 loop passes, so chains of zero-length or already-reached
        // points cannot loop without end.
        while (remainingStep > EPSILON && guard++ < 256) {
            if (session.nextPointIndex < 0 || session.nextPointIndex >= session.points.size()) {
                return false;
            }

            PathPoint target = session.points.get(session.nextPointIndex);
            double dx = target.x - x;
            double dy = target.y - y;
            double dz = target.z - z;
            double distance = Math.sqrt((dx * dx) + (dy * dy) + (dz * dz));
            double fallSpeedMultiplier = Math.max(0.1D, session.settings.getFallSpeedMultiplier());
            boolean fastFallSegment = isFastFallSegment(dy, distance);
            // On steep descents the same budget covers fallSpeedMultiplier times more distance,
            // for example 0.2 budget with a multiplier of 2 reaches 0.4 blocks.
            double reachableDistance = fastFallSegment ? (remainingStep * fallSpeedMultiplier) : remainingStep;

            // Already within tolerance: snap onto the target if it is not exactly there, then move
            // on to the next index.
            if (distance <= arrivalTolerance) {
                if (distance > EPSILON) {
                    x = target.x;
                    y = target.y;
                    z = target.z;
                    moveDx = dx;
                    moveDz = dz;
                    moved = true;
                    remainingStep = consumeSegmentStep(remainingStep, distance, fastFallSegment, fallSpeedMultiplier);
                }

                // The wait comes from the point just reached, before advancing changes which point
                // is the target.
                int targetWaitTicks = Math.max(0, target.waitTicks);
                boolean hasNextPoint = advanceToNextPoint(session);
                if (targetWaitTicks > 0) {
                    session.waitTicksRemaining = targetWaitTicks;
                    // With no point left, the wait still plays out and the session ends when it
                    // expires.
                    session.stopAfterWait = !hasNextPoint;
                    if (moved) {
                        applyPosition(session, x, y, z, moveDx, moveDz);
                    }
                    return true;
                }
                if (!hasNextPoint) {
                    if (moved) {
                        applyPosition(session, x, y, z, moveDx, moveDz);
                    }
                    return false;
                }
                // Leftover budget is spent on the following segment in the same tick.
                continue;
            }

            // The whole target is reachable this tick: land on it exactly, charge the distance,
            // and handle its wait or the end of the path as above.
            if (reachableDistance + EPSILON >= distance) {
                x = target.x;
                y = target.y;
                z = target.z;
                moveDx = dx;
                moveDz = dz;
                moved = true;
                remainingStep = consumeSegmentStep(remainingStep, distance, fastFallSegment, fallSpeedMultiplier);
                int targetWaitTicks = Math.max(0, target.waitTicks);
                boolean hasNextPoint = advanceToNextPoint(session);
                if (targetWaitTicks > 0) {
                    session.waitTicksRemaining = targetWaitTicks;
                    session.stopAfterWait = !hasNextPoint;
                    applyPosition(session, x, y, z, moveDx, moveDz);
                    return true;
                }
                if (!hasNextPoint) {
                    applyPosition(session, x, y, z, moveDx, moveDz);
                    return false;
                }
                continue;
            }

            // Partial move along the segment: with 0.2 reachable of a 0.8 distance, the ratio is
            // 0.25 and the NPC covers a quarter of the way, using up the budget.
            double ratio = reachableDistance / distance;
            x += dx * ratio;
            y += dy * ratio;
            z += dz * ratio;
            moveDx = dx;
            moveDz = dz;
            moved = true;
            remainingStep = 0.0D;
        }

        // The direction of the last segment moved on drives the yaw.
        if (moved) {
            applyPosition(session, x, y, z, moveDx, moveDz);
        }
        return true;
    }

    /**
     * Worked example: dy of -0.5 over a distance of 0.6 gives a steepness of about 0.83, which is
     * at least 0.45, so the segment falls fast.
     */
    private boolean isFastFallSegment(double dy, double distance) {
        if (distance <= EPSILON) {
            return false;
        }
        if (dy >= -FALL_DESCENT_MIN) {
            return false;
        }
        double steepness = (-dy) / distance;
        return steepness >= FALL_STEEPNESS_THRESHOLD;
    }

    /**
     * Charges fast-fall distance divided by the multiplier so it matches reachableDistance; moving
     * 0.4 with multiplier 2 costs 0.2 of the budget.
     */
    private double consumeSegmentStep(double remainingStep, double movedDistance, boolean fastFallSegment, double fallSpeedMultiplier) {
        if (movedDistance <= EPSILON) {
            return remainingStep;
        }
        double normalizedDistance = fastFallSegment
                ? (movedDistance / Math.max(0.1D, fallSpeedMultiplier))
                : movedDistance;
        return Math.max(0.0D, remainingStep - normalizedDistance);
    }

    /**
     * Writes the position and a yaw into NpcData, then hands the same object to the visual
     * manager.
     */
    private void applyPosition(MovementSession session, double x, double y, double z, double dx, double dz) {
        session.npcData.setX(x);
        session.npcData.setY(y);
        session.npcData.setZ(z);
        // FIXED mode keeps the yaw captured when the session started, ignoring the direction of
        // travel.
        if (session.settings.getYawMode() == MovementYawMode.FIXED) {
            session.npcData.setYaw(session.fixedYaw);
        } else {
            session.npcData.setYaw(calculateYaw(dx, dz, session.npcData.getYaw()));
        }
        visuals.updateNpcTransform(session.npcKey, session.npcData);
    }

    /**
     * Steps the index in the current direction. At either end, ONCE stops, LOOP restarts at index
     * 0 going forward, and PING_PONG reverses. For example, with 5 points and index 4 going
     * forward, next is 5, so the direction becomes -1 and the index becomes 3. After LOOP the tick
     * loop moves in a straight line from the last point to the spawn sample.
     */
    private boolean advanceToNextPoint(MovementSession session) {
        int next = session.nextPointIndex + session.direction;
        if (next >= 0 && next < session.points.size()) {
            session.nextPointIndex = next;
            return true;
        }

        return switch (session.settings.getLoopMode()) {
            case ONCE -> false;
            case LOOP -> {
                session.direction = 1;
                session.nextPointIndex = 0;
                yield true;
            }
            case PING_PONG -> {
                session.direction = session.direction * -1;
                int bounced = session.nextPointIndex + session.direction;
                if (bounced < 0 || bounced >= session.points.size()) {
                    yield false;
                }
                session.nextPointIndex = bounced;
                yield true;
            }
        };
    }

    /**
     * Uses atan2(-dx, dz), so moving toward +z gives 0 degrees and moving toward +x gives -90;
     * purely vertical motion keeps the previous yaw.
     */
    private float calculateYaw(double dx, double dz, float fallback) {
        if (Math.abs(dx) < EPSILON && Math.abs(dz) < EPSILON) {
            return fallback;
        }
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /**
     * Waypoint coordinates are used as absolute world positions, with the spawn prepended as the
     * first route point.
     */
    private List<Point3> buildAbsoluteRoute(Location spawn, List<MovementWaypoint> waypoints) {
        List<Point3> route = new ArrayList<>();
        route.add(new Point3(spawn.getX(), spawn.getY(), spawn.getZ()));
        for (MovementWaypoint waypoint : waypoints) {
            route.add(new Point3(waypoint.getX(), waypoint.getY(), waypoint.getZ()));
        }
        return route;
    }

    /**
     * With pathfinding on, each leg is walked with A* and sampled with jump and drop transitions.
     * A leg that cannot be found is bridged with a curved flight. If the walked samples end away
     * from the leg's target, because the path's last y or collision clamping differs, the gap is
     * closed with a flight from where the walk ended.
     */
    private List<PathPoint> buildSampledPath(
            World world,
            List<Point3> route,
            MovementProfile profile,
            MovementSettings settings,
            List<String> warnings
    ) {
        if (!settings.isPathfinding()) {
            return buildLegacySampledPath(world, route, profile, settings);
        }

        List<PathPoint> out = new ArrayList<>();
        if (route.size() < 2 || world == null) {
            return out;
        }
        out.add(new PathPoint(route.get(0).x, route.get(0).y, route.get(0).z, 0));

        for (int i = 0; i < route.size() - 1; i++) {
            Point3 from = route.get(i);
            Point3 to = route.get(i + 1);
            List<Point3> segment = findPathSegment(world, from, to);
            if (segment == null || segment.size() < 2) {
                appendFlightSegmentSamples(world, out, from, to, settings.getSampleDistance());
                continue;
            }
            appendPathSegmentSamples(world, out, segment, settings.getSampleDistance());

            PathPoint sampledEnd = out.isEmpty() ? null : out.get(out.size() - 1);
            if (sampledEnd == null) {
                appendFlightSegmentSamples(world, out, from, to, settings.getSampleDistance());
                continue;
            }
            Point3 walkedEnd = new Point3(sampledEnd.x, sampledEnd.y, sampledEnd.z);
            // Tolerance of 0.01 blocks: only a noticeable gap gets an extra flight segment.
            if (!approximatelySamePoint(walkedEnd, to, 0.01D)) {
                appendFlightSegmentSamples(world, out, walkedEnd, to, settings.getSampleDistance());
            }
        }
        return out;
    }

    /**
     * Without pathfinding, legs are straight, with jump and drop shaping. With rounding on, each
     * interior corner is replaced by a quadratic curve that starts radius before the corner and
     * ends radius after it.
     */
    private List<PathPoint> buildLegacySampledPath(
            World world,
            List<Point3> route,
            MovementProfile profile,
            MovementSettings settings
    ) {
        List<PathPoint> out = new ArrayList<>();
        if (route.size() < 2) {
            return out;
        }
        out.add(new PathPoint(route.get(0).x, route.get(0).y, route.get(0).z, 0));
        if (!settings.isRoundPath()) {
            for (int i = 0; i < route.size() - 1; i++) {
                appendTransitionSegment(world, out, route.get(i), route.get(i + 1), settings.getSampleDistance());
            }
            return out;
        }

        Point3 cursor = route.get(0);
        for (int i = 1; i < route.size() - 1; i++) {
            Point3 prev = route.get(i - 1);
            Point3 current = route.get(i);
            Point3 next = route.get(i + 1);
            // Route index i maps to waypoint i - 1 because of the prepended spawn; a waypoint with
            // its own wait keeps a sharp corner so the NPC reaches it exactly.
            MovementWaypoint waypoint = profile.getWaypoints().get(i - 1);
            boolean hardStop = waypoint.getWaitTicks() > 0;
            if (hardStop) {
                appendTransitionSegment(world, out, cursor, current, settings.getSampleDistance());
                cursor = current;
                continue;
            }

            Vector3 in = Vector3.from(prev, current);
            Vector3 outVec = Vector3.from(current, next);
            double inLen = in.length();
            double outLen = outVec.length();
            // The radius is limited to half the shorter adjoining leg so neighbouring corner
            // curves cannot overlap; legs of 4 and 1 with a round radius of 2 give a radius of
            // 0.5.
            double maxRadius = Math.min(inLen * 0.5D, outLen * 0.5D);
            double radius = Math.min(settings.getRoundRadius(), maxRadius);
            if (radius <= EPSILON || inLen <= EPSILON || outLen <= EPSILON) {
                appendTransitionSegment(world, out, cursor, current, settings.getSampleDistance());
                cursor = current;
                continue;
            }

            Vector3 inDir = in.normalized();
            Vector3 outDir = outVec.normalized();
            Point3 start = new Point3(
                    current.x - (inDir.x * radius),
                    current.y - (inDir.y * radius),
                    current.z - (inDir.z * radius)
            );
            Point3 end = new Point3(
                    current.x + (outDir.x * radius),
                    current.y + (outDir.y * radius),
                    current.z + (outDir.z * radius)
            );
            // In rounded mode the approach to a curve is a plain line, without jump or drop
            // shaping.
            addLineSamples(out, cursor, start, settings.getSampleDistance(), world);
            addQuadraticSamples(out, start, current, end, settings.getSampleDistance(), world);
            cursor = end;
        }
        // The last leg always runs from the end of the final curve, or the last hard stop, to the
        // final waypoint.
        appendTransitionSegment(world, out, cursor, route.get(route.size() - 1), settings.getSampleDistance());
        return out;
    }

    /**
     * Samples each consecutive pair of A* points in turn, so every grid step gets its own jump,
     * drop or straight transition.
     */
    private void appendPathSegmentSamples(World world, List<PathPoint> out, List<Point3> segment, double sampleDistance) {
        if (segment == null || segment.size() < 2) {
            return;
        }
        Point3 previous = segment.get(0);
        for (int i = 1; i < segment.size(); i++) {
            Point3 next = segment.get(i);
            appendTransitionSegment(world, out, previous, next, sampleDistance);
            previous = next;
        }
    }

    /**
     * A rise of more than 0.45 becomes a jump and a fall of more than 0.45 becomes a drop, so a
     * full block step is always shaped; smaller changes are straight lines.
     */
    private void appendTransitionSegment(World world, List<PathPoint> out, Point3 from, Point3 to, double sampleDistance) {
        double yDelta = to.y - from.y;
        if (yDelta > STEP_VERTICAL_THRESHOLD) {
            appendJumpTransition(world, out, from, to, sampleDistance);
            return;
        }
        if ((from.y - to.y) > STEP_VERTICAL_THRESHOLD) {
            appendDropTransition(world, out, from, to, sampleDistance);
            return;
        }
        addLineSamples(out, from, to, sampleDistance, world);
    }

    /**
     * Walks level to a takeoff point about 1 block before the landing, then follows a quadratic
     * arc whose control point lies 68% of the way along and 0.62 above the higher end, lifted if
     * blocked. With a horizontal distance of 3 the takeoff ratio is 2/3. With 1 it is 0.01, so the
     * arc starts almost at once. With 20 the ratio of 0.95 is capped to 0.9, so takeoff is 2
     * blocks out.
     */
    private void appendJumpTransition(World world, List<PathPoint> out, Point3 from, Point3 to, double sampleDistance) {
        double horizontalDistance = horizontalDistance(from, to);
        double takeoffDistance = Math.min(Math.max(0.0D, horizontalDistance - 0.01D), JUMP_TAKEOFF_TARGET_DISTANCE);
        double takeoffRatio = horizontalDistance <= EPSILON
                ? 0.0D
                : Math.min(0.9D, Math.max(0.0D, (horizontalDistance - takeoffDistance) / horizontalDistance));
        Point3 takeoff = new Point3(
                from.x + ((to.x - from.x) * takeoffRatio),
                from.y,
                from.z + ((to.z - from.z) * takeoffRatio)
        );

        Point3 apexBase = new Point3(
                from.x + ((to.x - from.x) * JUMP_CONTROL_RATIO),
                Math.max(from.y, to.y) + JUMP_APEX_BASE,
                from.z + ((to.z - from.z) * JUMP_CONTROL_RATIO)
        );
        Point3 apex = raisePointUntilClear(world, apexBase, COLLISION_LIFT_MAX);
        addLineSamples(out, from, takeoff, sampleDistance, world);
        addQuadraticSamples(out, takeoff, apex, to, sampleDistance, world);
    }

    /**
     * Three lines: level at the start height to 72% of the way, then a diagonal down to 0.06 above
     * the landing, then a short settle onto it.
     */
    private void appendDropTransition(World world, List<PathPoint> out, Point3 from, Point3 to, double sampleDistance) {
        Point3 offEdge = new Point3(
                from.x + ((to.x - from.x) * DROP_OFF_EDGE_RATIO),
                from.y,
                from.z + ((to.z - from.z) * DROP_OFF_EDGE_RATIO)
        );
        Point3 preLanding = new Point3(to.x, to.y + DROP_BUFFER_Y, to.z);
        addLineSamples(out, from, offEdge, sampleDistance, world);
        addLineSamples(out, offEdge, preLanding, sampleDistance, world);
        addLineSamples(out, preLanding, to, sampleDistance, world);
    }

    /**
     * Bridges a gap the grid search could not walk. Gaps of at most 0.35 both horizontally and
     * vertically are straight lines. Larger ones arc over the midpoint, lifted by 0.2 times the
     * horizontal distance plus 0.3 times any rise, clamped to between 0.35 and 1.2. A horizontal
     * distance of 5 with a rise of 1 gives 1.3, which clamps to 1.2.
     */
    private void appendFlightSegmentSamples(World world, List<PathPoint> out, Point3 from, Point3 to, double sampleDistance) {
        if (from == null || to == null) {
            return;
        }
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        double horizontal = Math.sqrt((dx * dx) + (dz * dz));
        boolean curveNeeded = horizontal > 0.35D || Math.abs(dy) > 0.35D;
        if (!curveNeeded) {
            addLineSamples(out, from, to, sampleDistance, world);
            return;
        }

        double lift = Math.min(1.2D, Math.max(0.35D, (horizontal * 0.2D) + (Math.max(0.0D, dy) * 0.3D)));
        Point3 control = new Point3(
                (from.x + to.x) * 0.5D,
                Math.max(from.y, to.y) + lift,
                (from.z + to.z) * 0.5D
        );
        addQuadraticSamples(out, from, control, to, sampleDistance, world);
    }

    /**
     * Compares squared distances, with the tolerance never below EPSILON.
     */
    private boolean approximatelySamePoint(Point3 a, Point3 b, double tolerance) {
        if (a == null || b == null) {
            return false;
        }
        double tol = Math.max(tolerance, EPSILON);
        double dx = a.x - b.x;
        double dy = a.y - b.y;
        double dz = a.z - b.z;
        return (dx * dx) + (dy * dy) + (dz * dz) <= (tol * tol);
    }

    private double horizontalDistance(Point3 from, Point3 to) {
        if (from == null || to == null) {
            return 0.0D;
        }
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        return Math.sqrt((dx * dx) + (dz * dz));
    }

    /**
     * A* over standable block positions between the standable spots nearest each endpoint. Stale
     * queue entries are skipped rather than removed, and a goal counts as reached on its column
     * within 1 block of height. Path nodes become block centres at feet height; the first is
     * replaced by the exact start and the last keeps its path y but takes the target's exact x and
     * z.
     */
    private List<Point3> findPathSegment(World world, Point3 fromPoint, Point3 toPoint) {
        BlockNode start = resolveNearestStandable(world, fromPoint);
        BlockNode goal = resolveNearestStandable(world, toPoint);
        if (start == null || goal == null) {
            return null;
        }

        PriorityQueue<SearchNode> open = new PriorityQueue<>(Comparator.comparingDouble(SearchNode::fScore));
        Map<BlockNode, SearchNode> best = new HashMap<>();
        Set<BlockNode> closed = new HashSet<>();

        SearchNode startNode = new SearchNode(start, null, 0.0D, heuristic(start, goal));
        best.put(start, startNode);
        open.add(startNode);

        int expansions = 0;
        SearchNode goalFound = null;
        while (!open.isEmpty() && expansions < MAX_PATH_EXPANSIONS) {
            SearchNode current = open.poll();
            // An entry that was superseded in best by a cheaper one is a stale duplicate in the
            // queue.
            if (best.get(current.node) != current) {
                continue;
            }
            if (isGoal(current.node, goal)) {
                goalFound = current;
                break;
            }
            // A node is expanded at most once, and only real expansions count toward the cap.
            if (!closed.add(current.node)) {
                continue;
            }
            expansions++;

            for (BlockNode next : neighbors(world, current.node)) {
                if (closed.contains(next)) {
                    continue;
                }
                double tentativeG = current.gScore + stepCost(current.node, next);
                SearchNode existing = best.get(next);
                // Only a strictly cheaper route replaces the recorded one.
                if (existing != null && tentativeG >= existing.gScore) {
                    continue;
                }
                SearchNode candidate = new SearchNode(next, current.node, tentativeG, tentativeG + heuristic(next, goal));
                best.put(next, candidate);
                open.add(candidate);
            }
        }

        if (goalFound == null) {
            return null;
        }
        List<BlockNode> path = reconstructNodes(goalFound, best);
        if (path.isEmpty()) {
            return null;
        }
        List<Point3> points = new ArrayList<>();
        for (BlockNode node : path) {
            points.add(new Point3(node.x + 0.5D, node.y, node.z + 0.5D));
        }
        points.set(0, new Point3(fromPoint.x, fromPoint.y, fromPoint.z));
        Point3 last = points.get(points.size() - 1);
        points.set(points.size() - 1, new Point3(toPoint.x, last.y, toPoint.z));
        return points;
    }

    private boolean isGoal(BlockNode node, BlockNode goal) {
        if (node == null || goal == null) {
            return false;
        }
        return node.x == goal.x && node.z == goal.z && Math.abs(node.y - goal.y) <= 1;
    }

    /**
     * Yields up to 8 neighbours. A diagonal is allowed only when both orthogonal side columns are
     * standable, which stops the path cutting block corners. Each neighbour takes the highest
     * standable y in its search band, not the nearest.
     */
    private List<BlockNode> neighbors(World world, BlockNode origin) {
        List<BlockNode> out = new ArrayList<>(8);
        int[][] directions = {
                {1, 0},
                {-1, 0},
                {0, 1},
                {0, -1},
                {1, 1},
                {1, -1},
                {-1, 1},
                {-1, -1}
        };
        for (int[] dir : directions) {
            if (dir[0] != 0 && dir[1] != 0 && !canTraverseDiagonal(world, origin, dir[0], dir[1])) {
                continue;
            }
            int nx = origin.x + dir[0];
            int nz = origin.z + dir[1];
            Integer nextY = findNeighborStandY(world, nx, nz, origin.y);
            if (nextY == null) {
                continue;
            }
            out.add(new BlockNode(nx, nextY, nz));
        }
        return out;
    }

    private boolean canTraverseDiagonal(World world, BlockNode origin, int dx, int dz) {
        if (world == null || origin == null || dx == 0 || dz == 0) {
            return false;
        }
        Integer sideX = findNeighborStandY(world, origin.x + dx, origin.z, origin.y);
        if (sideX == null) {
            return false;
        }
        Integer sideZ = findNeighborStandY(world, origin.x, origin.z + dz, origin.y);
        return sideZ != null;
    }

    /**
     * Scans top-down, so from preferred y 64 it tries 66 first and 60 last, preferring climbing
     * over dropping.
     */
    private Integer findNeighborStandY(World world, int x, int z, int preferredY) {
        for (int y = preferredY + NEIGHBOR_SEARCH_UP; y >= preferredY - NEIGHBOR_SEARCH_DOWN; y--) {
            if (isStandable(world, x, y, z)) {
                return y;
            }
        }
        return null;
    }

    /**
     * Searches squares of half-width 0, 1 and 2 around the point's block, each column from 3 above
     * to 5 below the point's y. It returns the first standable spot, so nearer squares win, and
     * within a column the highest y wins. Returns null when nothing in range qualifies.
     */
    private BlockNode resolveNearestStandable(World world, Point3 near) {
        if (world == null || near == null) {
            return null;
        }
        int bx = (int) Math.floor(near.x);
        int by = (int) Math.floor(near.y);
        int bz = (int) Math.floor(near.z);
        for (int ring = 0; ring <= GOAL_SEARCH_RADIUS; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    int x = bx + dx;
                    int z = bz + dz;
                    for (int y = by + GOAL_SEARCH_UP; y >= by - GOAL_SEARCH_DOWN; y--) {
                        if (isStandable(world, x, y, z)) {
                            return new BlockNode(x, y, z);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * A spot is standable when the block below is solid ground and the feet and head blocks are
     * free space. y must be above the minimum height so the block below exists, and y + 1 must be
     * below the maximum.
     */
    private boolean isStandable(World world, int x, int y, int z) {
        if (world == null) {
            return false;
        }
        if (y <= world.getMinHeight() || y + 1 >= world.getMaxHeight()) {
            return false;
        }
        Block below = world.getBlockAt(x, y - 1, z);
        Block feet = world.getBlockAt(x, y, z);
        Block head = world.getBlockAt(x, y + 1, z);
        return isSolidGround(below)
                && isFreeSpace(feet)
                && isFreeSpace(head);
    }

    /**
     * Solid and not liquid, per the Bukkit material and block checks.
     */
    private boolean isSolidGround(Block block) {
        if (block == null) {
            return false;
        }
        return block.getType().isSolid() && !block.isLiquid();
    }

    /**
     * Passable and not liquid, so water and lava count as blocked.
     */
    private boolean isFreeSpace(Block block) {
        if (block == null) {
            return false;
        }
        return block.isPassable() && !block.isLiquid();
    }

    /**
     * Horizontal Euclidean distance plus 0.8 per block of height difference, which weighs height
     * more than stepCost's 0.45 per climb and 0.15 per drop.
     */
    private double heuristic(BlockNode a, BlockNode b) {
        double dx = b.x - a.x;
        double dz = b.z - a.z;
        double horizontal = Math.sqrt((dx * dx) + (dz * dz));
        double vertical = Math.abs(b.y - a.y) * 0.8D;
        return horizontal + vertical;
    }

    /**
     * Example: a diagonal step up one block costs sqrt(2) + 0.45, about 1.86.
     */
    private double stepCost(BlockNode from, BlockNode to) {
        double horizontal = Math.sqrt(Math.pow(to.x - from.x, 2) + Math.pow(to.z - from.z, 2));
        int climb = Math.max(0, to.y - from.y);
        int drop = Math.max(0, from.y - to.y);
        return horizontal + (climb * 0.45D) + (drop * 0.15D);
    }

    /**
     * Follows parent keys through best back to the start. This works because a node's best entry
     * no longer changes once it is closed, so each parent lookup finds the entry that was
     * expanded.
     */
    private List<BlockNode> reconstructNodes(SearchNode goalState, Map<BlockNode, SearchNode> best) {
        List<BlockNode> reversed = new ArrayList<>();
        SearchNode cursor = goalState;
        while (cursor != null) {
            reversed.add(cursor.node);
            BlockNode parent = cursor.parent;
            cursor = parent == null ? null : best.get(parent);
        }
        List<BlockNode> ordered = new ArrayList<>(reversed.size());
        for (int i = reversed.size() - 1; i >= 0; i--) {
            ordered.add(reversed.get(i));
        }
        return ordered;
    }

    /**
     * Puts each waypoint's wait, or the default pause when its own wait is not positive, on the
     * sample nearest that waypoint. When a sample already has a wait, the larger of the two is
     * kept. The default pause therefore also lands on the final point.
     */
    private void annotateWaypointWaits(List<PathPoint> points, List<Point3> absoluteRoute, List<MovementWaypoint> waypoints, int defaultWaitTicks) {
        int searchFrom = 0;
        for (int i = 0; i < waypoints.size(); i++) {
            int wait = waypoints.get(i).getWaitTicks();
            int actualWait = wait > 0 ? wait : defaultWaitTicks;
            // Route offset +1 skips the spawn. The wait goes on the nearest sample, since
            // pathfinding may not put a point exactly on the waypoint; ties go to the earliest
            // sample. The search starts at the previous waypoint's sample, so a waypoint that
            // revisits an earlier spot (or the spawn) gets its own later sample.
            Point3 absolute = absoluteRoute.get(i + 1);
            int nearestIndex = -1;
            double nearestDistanceSquared = Double.MAX_VALUE;
            for (int index = searchFrom; index < points.size(); index++) {
                PathPoint pathPoint = points.get(index);
                double dx = pathPoint.x - absolute.x;
                double dy = pathPoint.y - absolute.y;
                double dz = pathPoint.z - absolute.z;
                double distanceSquared = (dx * dx) + (dy * dy) + (dz * dz);
                if (distanceSquared < nearestDistanceSquared) {
                    nearestDistanceSquared = distanceSquared;
                    nearestIndex = index;
                }
            }
            if (nearestIndex >= 0) {
                searchFrom = nearestIndex;
            }
            if (nearestIndex >= 0 && actualWait > 0) {
                PathPoint existing = points.get(nearestIndex);
                points.set(nearestIndex, new PathPoint(
                        existing.x,
                        existing.y,
                        existing.z,
                        Math.max(existing.waitTicks, actualWait)
                ));
            }
        }
    }

    /**
     * Convenience overload with no world, so no collision lifting or clamping is applied.
     */
    private void addLineSamples(List<PathPoint> out, Point3 start, Point3 end, double sampleDistance) {
        addLineSamples(out, start, end, sampleDistance, null);
    }

    /**
     * Adds samples after start up to and including end, leaving out start because it is normally
     * already the last sample. The step count is ceil(length divided by max(sampleDistance,
     * 0.05)), so length 1 at sample distance 0.3 gives 4 samples spaced 0.25 apart. A zero-length
     * line adds only end.
     */
    private void addLineSamples(List<PathPoint> out, Point3 start, Point3 end, double sampleDistance, World world) {
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        double dz = end.z - start.z;
        double length = Math.sqrt((dx * dx) + (dy * dy) + (dz * dz));
        if (length <= EPSILON) {
            addDistinctPoint(out, end.x, end.y, end.z, world);
            return;
        }
        int steps = Math.max(1, (int) Math.ceil(length / Math.max(sampleDistance, 0.05D)));
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            addDistinctPoint(out, start.x + (dx * t), start.y + (dy * t), start.z + (dz * t), world);
        }
    }

    /**
     * Convenience overload with no world.
     */
    private void addQuadraticSamples(List<PathPoint> out, Point3 start, Point3 control, Point3 end, double sampleDistance) {
        addQuadraticSamples(out, start, control, end, sampleDistance, null);
    }

    /**
     * The step count uses the control-polygon length, which is at least the curve's length, and
     * never falls below 2. t runs from 1/steps to 1, so start is skipped and end is added exactly.
     */
    private void addQuadraticSamples(List<PathPoint> out, Point3 start, Point3 control, Point3 end, double sampleDistance, World world) {
        double approxLength = start.distance(control) + control.distance(end);
        int steps = Math.max(2, (int) Math.ceil(approxLength / Math.max(sampleDistance, 0.05D)));
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            double inv = 1.0D - t;
            double x = (inv * inv * start.x) + (2.0D * inv * t * control.x) + (t * t * end.x);
            double y = (inv * inv * start.y) + (2.0D * inv * t * control.y) + (t * t * end.y);
            double z = (inv * inv * start.z) + (2.0D * inv * t * control.z) + (t * t * end.z);
            addDistinctPoint(out, x, y, z, world);
        }
    }

    /**
     * Convenience overload with no world.
     */
    private void addDistinctPoint(List<PathPoint> out, double x, double y, double z) {
        addDistinctPoint(out, x, y, z, null);
    }

    /**
     * Lifts the candidate up to 1.2 blocks until the body fits, then clamps the straight move from
     * the last sample to its last clear probe. The result is dropped if it lies within 1.0e-4
     * blocks of the last sample (squared 1.0e-8). Without a world, the point is added as given.
     */
    private void addDistinctPoint(List<PathPoint> out, double x, double y, double z, World world) {
        Point3 candidate = raisePointUntilClear(world, new Point3(x, y, z), COLLISION_LIFT_MAX);
        if (world != null && !out.isEmpty()) {
            PathPoint last = out.get(out.size() - 1);
            candidate = clampSegmentToClear(world, new Point3(last.x, last.y, last.z), candidate);
        }
        x = candidate.x;
        y = candidate.y;
        z = candidate.z;

        if (!out.isEmpty()) {
            PathPoint last = out.get(out.size() - 1);
            double dx = last.x - x;
            double dy = last.y - y;
            double dz = last.z - z;
            if ((dx * dx) + (dy * dy) + (dz * dz) <= 1.0e-8D) {
                return;
            }
        }
        out.add(new PathPoint(x, y, z, 0));
    }

    /**
     * Probes the segment every 0.12 blocks or less, lifting each probe, and returns the last clear
     * one before the first blocked probe; a distance of 0.5 gives 5 probes 0.1 apart. If from is
     * itself blocked, to is returned unchanged.
     */
    private Point3 clampSegmentToClear(World world, Point3 from, Point3 to) {
        if (world == null || from == null || to == null) {
            return to;
        }
        if (!isBodyClear(world, from.x, from.y, from.z)) {
            return to;
        }

        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        double distance = Math.sqrt((dx * dx) + (dy * dy) + (dz * dz));
        if (distance <= EPSILON) {
            // A zero-length move keeps to if it is clear, else stays at from.
            return isBodyClear(world, to.x, to.y, to.z) ? to : from;
        }

        int steps = Math.max(1, (int) Math.ceil(distance / SEGMENT_COLLISION_STEP));
        Point3 lastClear = from;
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            Point3 sample = new Point3(
                    from.x + (dx * t),
                    from.y + (dy * t),
                    from.z + (dz * t)
            );
            Point3 liftedSample = raisePointUntilClear(world, sample, COLLISION_LIFT_MAX);
            if (!isBodyClear(world, liftedSample.x, liftedSample.y, liftedSample.z)) {
                return lastClear;
            }
            lastClear = liftedSample;
        }
        return lastClear;
    }

    /**
     * Raises the point in 0.08 steps, about 15 tries for a limit of 1.2, returning the first clear
     * height. If none is clear, the original point comes back, still blocked.
     */
    private Point3 raisePointUntilClear(World world, Point3 point, double maxLift) {
        if (world == null || point == null) {
            return point;
        }
        if (isBodyClear(world, point.x, point.y, point.z)) {
            return point;
        }
        double limit = Math.max(0.0D, maxLift);
        double lifted = point.y;
        double totalLift = 0.0D;
        while (totalLift < limit) {
            lifted += COLLISION_LIFT_STEP;
            totalLift += COLLISION_LIFT_STEP;
            if (isBodyClear(world, point.x, lifted, point.z)) {
                return new Point3(point.x, lifted, point.z);
            }
        }
        return point;
    }

    /**
     * Checks the centre column and four columns at BODY_RADIUS along the x and z axes; the
     * diagonal corners are not tested. Non-finite coordinates count as blocked.
     */
    private boolean isBodyClear(World world, double x, double y, double z) {
        if (world == null || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return false;
        }
        if (!isColumnClear(world, x, y, z)) {
            return false;
        }
        if (!isColumnClear(world, x + BODY_RADIUS, y, z)) {
            return false;
        }
        if (!isColumnClear(world, x - BODY_RADIUS, y, z)) {
            return false;
        }
        if (!isColumnClear(world, x, y, z + BODY_RADIUS)) {
            return false;
        }
        return isColumnClear(world, x, y, z - BODY_RADIUS);
    }

    /**
     * Tests the feet and head blocks, floor(y) and floor(y + 1), so y 64.3 checks blocks 64 and
     * 65; heights outside the world count as blocked.
     */
    private boolean isColumnClear(World world, double x, double y, double z) {
        if (world == null || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return false;
        }
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        int byFeet = (int) Math.floor(y);
        int byHead = (int) Math.floor(y + 1.0D);
        if (byFeet < world.getMinHeight() || byHead >= world.getMaxHeight()) {
            return false;
        }
        Block feet = world.getBlockAt(bx, byFeet, bz);
        Block head = world.getBlockAt(bx, byHead, bz);
        return isFreeSpace(feet) && isFreeSpace(head);
    }

    /**
     * Any non-null text returned by applyInput is collected as a warning and does not stop the
     * start.
     */
    private List<String> applyOverrides(MovementSettings settings, Map<String, String> overrides) {
        List<String> warnings = new ArrayList<>();
        if (settings == null || overrides == null || overrides.isEmpty()) {
            return warnings;
        }
        for (Map.Entry<String, String> entry : overrides.entrySet()) {
            String warning = settings.applyInput(entry.getKey(), entry.getValue());
            if (warning != null) {
                warnings.add(warning);
            }
        }
        return warnings;
    }

    /**
     * Reads key=value tokens from args starting at fromIndex, trimming both sides and lowercasing
     * keys. Tokens with no '=', or with nothing before or after it, are skipped, and a later
     * duplicate key overwrites an earlier one. For example, "Speed=2" becomes speed to 2, while
     * "=x" and "a=" are ignored.
     */
    public static Map<String, String> parseOverrides(String[] args, int fromIndex) {
        Map<String, String> out = new HashMap<>();
        if (args == null || fromIndex >= args.length) {
            return out;
        }
        for (int i = fromIndex; i < args.length; i++) {
            String token = args[i] == null ? "" : args[i].trim();
            if (token.isBlank()) {
                continue;
            }
            int idx = token.indexOf('=');
            if (idx <= 0 || idx >= token.length() - 1) {
                continue;
            }
            String key = token.substring(0, idx).trim().toLowerCase(Locale.ROOT);
            String value = token.substring(idx + 1).trim();
            if (!key.isBlank() && !value.isBlank()) {
                out.put(key, value);
            }
        }
        return out;
    }

    /**
     * Success carries an empty message and an unmodifiable copy of the warnings; failure carries a
     * fallback message if given null.
     */
    public record StartResult(boolean success, String message, List<String> warnings) {
        public static StartResult success(List<String> warnings) {
            return new StartResult(true, "", warnings == null ? List.of() : List.copyOf(warnings));
        }

        public static StartResult fail(String message) {
            return new StartResult(false, message == null ? "Movement could not start." : message, List.of());
        }
    }

    /**
     * pointIndex is the index being moved toward, and pointCount is the number of samples, not
     * waypoints.
     */
    public record MovementStatus(
            boolean running,
            String movementName,
            MovementLoopMode loopMode,
            MovementYawMode yawMode,
            double speed,
            int pointIndex,
            int pointCount,
            int direction,
            int waitTicksRemaining
    ) {
        /**
         * Placeholder for NPCs without a session; the loop and yaw modes here are fixed defaults,
         * not read from any settings.
         */
        public static MovementStatus stopped() {
            return new MovementStatus(
                    false,
                    "",
                    MovementLoopMode.LOOP,
                    MovementYawMode.FACE_PATH,
                    0.0D,
                    0,
                    0,
                    1,
                    0
            );
        }
    }

    /**
     * Per-NPC mutable progress over an immutable sampled path; it is changed only by tickSession
     * and advanceToNextPoint.
     */
    private static final class MovementSession {
        private final String npcKey;
        private final NpcData npcData;
        private final String worldName;
        private final String profileName;
        private final MovementSettings settings;
        private final List<PathPoint> points;

        /**
         * Index of the point currently moved toward; direction is +1 or -1 and is only flipped by
         * PING_PONG.
         */
        private int nextPointIndex;
        private int direction;
        private int waitTicksRemaining;
        /**
         * Set when a wait starts on the last reachable point, so the session ends as soon as that
         * wait expires.
         */
        private boolean stopAfterWait;
        private final float fixedYaw;

        private MovementSession(
                String npcKey,
                NpcData npcData,
                String worldName,
                String profileName,
                MovementSettings settings,
                List<PathPoint> points,
                int nextPointIndex,
                int direction,
                int waitTicksRemaining,
                float fixedYaw
        ) {
            this.npcKey = npcKey;
            this.npcData = npcData;
            this.worldName = worldName;
            this.profileName = profileName;
            this.settings = settings;
            this.points = points;
            this.nextPointIndex = nextPointIndex;
            this.direction = direction;
            this.waitTicksRemaining = waitTicksRemaining;
            this.fixedYaw = fixedYaw;
        }
    }

    /**
     * One sample of the route; waitTicks is 0 except where annotateWaypointWaits attached a pause.
     */
    private record PathPoint(double x, double y, double z, int waitTicks) {
    }

    private record Point3(double x, double y, double z) {
        private double distance(Point3 other) {
            double dx = x - other.x;
            double dy = y - other.y;
            double dz = z - other.z;
            return Math.sqrt((dx * dx) + (dy * dy) + (dz * dz));
        }
    }

    /**
     * Direction between two points; normalizing a near-zero vector yields the zero vector instead
     * of dividing by zero.
     */
    private record Vector3(double x, double y, double z) {
        private static Vector3 from(Point3 a, Point3 b) {
            return new Vector3(b.x - a.x, b.y - a.y, b.z - a.z);
        }

        private double length() {
            return Math.sqrt((x * x) + (y * y) + (z * z));
        }

        private Vector3 normalized() {
            double length = length();
            if (length <= EPSILON) {
                return new Vector3(0.0D, 0.0D, 0.0D);
            }
            return new Vector3(x / length, y / length, z / length);
        }
    }

    /**
     * Block coordinates of the feet position; record equality lets it serve as the key of the
     * search maps and sets.
     */
    private record BlockNode(int x, int y, int z) {
    }

    /**
     * parent is stored as a block key and resolved through best, and fScore is gScore plus the
     * heuristic used to order the queue.
     */
    private record SearchNode(BlockNode node, BlockNode parent, double gScore, double fScore) {
    }
}
