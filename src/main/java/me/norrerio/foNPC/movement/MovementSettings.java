/*
 * Stores the tunable values for one movement profile, with defaults set on the fields and each
 * numeric setter forcing its value into a fixed range. Text commands reach the fields through
 * applyInput, which resolves key aliases with normalizeKey, parses the value and hands it to the
 * matching setter, so typed input and loaded data pass through the same clamping. Loop and yaw
 * modes are never left null: the setters and getters substitute LOOP and FACE_PATH.
 */
package me.norrerio.foNPC.movement;

import java.util.Locale;

import me.norrerio.foNPC.util.NpcParsers;

public final class MovementSettings {

    // 1.0 multiplier
    private static final double NORMAL_PLAYER_WALK_BPS = 4.317;
    /**
     * Bounds used by the setters below; a value outside a range is pulled to the nearer bound,
     * while NaN or infinity falls back to the field's default.
     */
    private static final double SPEED_MIN = 0.1;
    private static final double SPEED_MAX = 6.0;
    private static final double ROUND_RADIUS_MIN = 0.0;
    private static final double ROUND_RADIUS_MAX = 3.0;
    private static final double SAMPLE_DISTANCE_MIN = 0.05;
    private static final double SAMPLE_DISTANCE_MAX = 1.0;
    private static final double ARRIVAL_TOLERANCE_MIN = 0.05;
    private static final double ARRIVAL_TOLERANCE_MAX = 1.0;
    private static final double FALL_SPEED_MULTIPLIER_MIN = 0.1;
    private static final double FALL_SPEED_MULTIPLIER_MAX = 4.0;
    private static final int WAYPOINT_PAUSE_MIN = 0;
    private static final int WAYPOINT_PAUSE_MAX = 1200;

    /**
     * These defaults match the fallbacks passed to clamp in each setter, so a non-finite input
     * restores the same value a fresh object starts with.
     */
    private double speedMultiplier = 1.0;
    private MovementLoopMode loopMode = MovementLoopMode.LOOP;
    private MovementYawMode yawMode = MovementYawMode.FACE_PATH;
    private boolean pathfinding = true;
    private boolean roundPath = true;
    private double roundRadius = 0.8;
    private double sampleDistance = 0.2;
    private double arrivalTolerance = 0.15;
    private double fallSpeedMultiplier = 1.5;
    private int pauseOnWaypointTicks = 0;

    public double getSpeedMultiplier() {
        return speedMultiplier;
    }

    public void setSpeedMultiplier(double speedMultiplier) {
        // For example 10 becomes 6.0, 0 becomes 0.1 and NaN becomes 1.0.
        this.speedMultiplier = clamp(speedMultiplier, SPEED_MIN, SPEED_MAX, 1.0);
    }

    /**
     * Scales the base walk rate, e.g. a multiplier of 2.0 gives 2.0 × 4.317 = 8.634 blocks per
     * second.
     */
    public double getEffectiveBlocksPerSec() {
        return speedMultiplier * NORMAL_PLAYER_WALK_BPS;
    }

    public static double normalPlayerWalkBlocksPerSec() {
        return NORMAL_PLAYER_WALK_BPS;
    }

    public MovementLoopMode getLoopMode() {
        // Repeats the null guard of setLoopMode, so callers never see a null mode.
        return loopMode == null ? MovementLoopMode.LOOP : loopMode;
    }

    public void setLoopMode(MovementLoopMode loopMode) {
        this.loopMode = loopMode == null ? MovementLoopMode.LOOP : loopMode;
    }

    public MovementYawMode getYawMode() {
        return yawMode == null ? MovementYawMode.FACE_PATH : yawMode;
    }

    public void setYawMode(MovementYawMode yawMode) {
        this.yawMode = yawMode == null ? MovementYawMode.FACE_PATH : yawMode;
    }

    public boolean isPathfinding() {
        return pathfinding;
    }

    public void setPathfinding(boolean pathfinding) {
        this.pathfinding = pathfinding;
    }

    public boolean isRoundPath() {
        return roundPath;
    }

    public void setRoundPath(boolean roundPath) {
        this.roundPath = roundPath;
    }

    public double getRoundRadius() {
        return roundRadius;
    }

    public void setRoundRadius(double roundRadius) {
        // Zero is allowed here, unlike the sample and arrival distances, whose lower bound is
        // 0.05.
        this.roundRadius = clamp(roundRadius, ROUND_RADIUS_MIN, ROUND_RADIUS_MAX, 0.8);
    }

    public double getSampleDistance() {
        return sampleDistance;
    }

    public void setSampleDistance(double sampleDistance) {
        this.sampleDistance = clamp(sampleDistance, SAMPLE_DISTANCE_MIN, SAMPLE_DISTANCE_MAX, 0.2);
    }

    public double getArrivalTolerance() {
        return arrivalTolerance;
    }

    public void setArrivalTolerance(double arrivalTolerance) {
        this.arrivalTolerance = clamp(arrivalTolerance, ARRIVAL_TOLERANCE_MIN, ARRIVAL_TOLERANCE_MAX, 0.15);
    }

    public double getFallSpeedMultiplier() {
        return fallSpeedMultiplier;
    }

    public void setFallSpeedMultiplier(double fallSpeedMultiplier) {
        this.fallSpeedMultiplier = clamp(
                fallSpeedMultiplier,
                FALL_SPEED_MULTIPLIER_MIN,
                FALL_SPEED_MULTIPLIER_MAX,
                1.5
        );
    }

    public int getPauseOnWaypointTicks() {
        return pauseOnWaypointTicks;
    }

    public void setPauseOnWaypointTicks(int pauseOnWaypointTicks) {
        // The int is widened to double, clamped to 0–1200 and cast back; the result is always a
        // whole number in range, and an int is always finite, so the fallback of 0 is never
        // chosen.
        this.pauseOnWaypointTicks = (int) clamp(
                pauseOnWaypointTicks,
                WAYPOINT_PAUSE_MIN,
                WAYPOINT_PAUSE_MAX,
                0
        );
    }

    /**
     * Modes are read through their getters so the copy never holds a null mode; other fields are
     * assigned directly, skipping the setters' clamping, since the values are already in range.
     */
    public MovementSettings deepCopy() {
        MovementSettings copy = new MovementSettings();
        copy.speedMultiplier = speedMultiplier;
        copy.loopMode = getLoopMode();
        copy.yawMode = getYawMode();
        copy.pathfinding = pathfinding;
        copy.roundPath = roundPath;
        copy.roundRadius = roundRadius;
        copy.sampleDistance = sampleDistance;
        copy.arrivalTolerance = arrivalTolerance;
        copy.fallSpeedMultiplier = fallSpeedMultiplier;
        copy.pauseOnWaypointTicks = pauseOnWaypointTicks;
        return copy;
    }

    /**
     * Returns null on success or a message describing the problem; on any failure the setting
     * keeps its old value. Key aliases resolve first, e.g. "Fall-Speed" becomes "fall_speed" and
     * then "fall_speed_multiplier".
     */
    public String applyInput(String rawKey, String rawValue) {
        if (rawKey == null || rawKey.isBlank()) {
            return "Setting key is required.";
        }

        String key = normalizeKey(rawKey);
        if (key == null) {
            return "Unknown movement setting: " + rawKey + ".";
        }

        switch (key) {
            case "speed" -> {
                // A number that parses is still clamped, so "speed 20" succeeds but stores 6.0.
                Double parsed = NpcParsers.parseDouble(rawValue);
                if (parsed == null) {
                    return "speed must be a valid number (1.0 = normal player speed).";
                }
                setSpeedMultiplier(parsed);
                return null;
            }
            case "loop" -> {
                MovementLoopMode parsed = MovementLoopMode.fromInput(rawValue);
                if (parsed == null) {
                    return "loop must be one of: loop, once, ping_pong.";
                }
                setLoopMode(parsed);
                return null;
            }
            case "yaw" -> {
                MovementYawMode parsed = MovementYawMode.fromInput(rawValue);
                if (parsed == null) {
                    return "yaw must be one of: face_path, face_next, fixed.";
                }
                setYawMode(parsed);
                return null;
            }
            case "pathfinding" -> {
                // Which words count as on or off is decided by NpcParsers.parseBoolean; only a
                // null result is treated as invalid.
                Boolean parsed = NpcParsers.parseBoolean(rawValue);
                if (parsed == null) {
                    return "pathfinding must be on or off.";
                }
                setPathfinding(parsed);
                return null;
            }
            case "round_path" -> {
                Boolean parsed = NpcParsers.parseBoolean(rawValue);
                if (parsed == null) {
                    return "round_path must be on or off.";
                }
                setRoundPath(parsed);
                return null;
            }
            case "round_radius" -> {
                Double parsed = NpcParsers.parseDouble(rawValue);
                if (parsed == null) {
                    return "round_radius must be a valid number.";
                }
                setRoundRadius(parsed);
                return null;
            }
            case "sample_distance" -> {
                Double parsed = NpcParsers.parseDouble(rawValue);
                if (parsed == null) {
                    return "sample_distance must be a valid number.";
                }
                setSampleDistance(parsed);
                return null;
            }
            case "arrival_tolerance" -> {
                Double parsed = NpcParsers.parseDouble(rawValue);
                if (parsed == null) {
                    return "arrival_tolerance must be a valid number.";
                }
                setArrivalTolerance(parsed);
                return null;
            }
            case "fall_speed_multiplier" -> {
                Double parsed = NpcParsers.parseDouble(rawValue);
                if (parsed == null) {
                    return "fall_speed_multiplier must be a valid number.";
                }
                setFallSpeedMultiplier(parsed);
                return null;
            }
            case "pause_on_waypoint_ticks" -> {
                // Out-of-range tick counts are accepted and clamped to 0–1200 rather than
                // rejected.
                Integer parsed = NpcParsers.parseInt(rawValue);
                if (parsed == null) {
                    return "pause_on_waypoint_ticks must be a valid number.";
                }
                setPauseOnWaypointTicks(parsed);
                return null;
            }
            default -> {
                return "Unknown movement setting: " + rawKey + ".";
            }
        }
    }

    /**
     * Trims, lowercases with Locale.ROOT and turns hyphens into underscores before matching
     * aliases, so "Round-Path" and "round" both give "round_path"; null, blank or unlisted keys
     * give null.
     */
    public static String normalizeKey(String rawKey) {
        if (rawKey == null || rawKey.isBlank()) {
            return null;
        }
        String normalized = rawKey.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        return switch (normalized) {
            case "speed", "speed_blocks_per_sec" -> "speed";
            case "loop", "loop_mode" -> "loop";
            case "yaw", "yaw_mode" -> "yaw";
            case "pathfinding", "path", "nav" -> "pathfinding";
            case "round", "round_path" -> "round_path";
            case "round_radius", "radius" -> "round_radius";
            case "sample_distance", "sample" -> "sample_distance";
            case "arrival_tolerance", "arrival" -> "arrival_tolerance";
            case "fall_speed_multiplier", "fall_speed", "fall_multiplier", "fall" -> "fall_speed_multiplier";
            case "pause_on_waypoint_ticks", "pause", "wait" -> "pause_on_waypoint_ticks";
            default -> null;
        };
    }

    /**
     * Double.isFinite rejects NaN and both infinities, which Math.min and Math.max would otherwise
     * pass through as NaN or pin to a bound; finite values are pulled inside [min, max].
     */
    private double clamp(double value, double min, double max, double fallback) {
        if (!Double.isFinite(value)) {
            return fallback;
        }
        return Math.max(min, Math.min(max, value));
    }
}
