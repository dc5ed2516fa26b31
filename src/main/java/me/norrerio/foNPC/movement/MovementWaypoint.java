package me.norrerio.foNPC.movement;

/**
 * A point of a movement profile in world coordinates, with the ticks the NPC waits there.
 */
public final class MovementWaypoint {
    private final double x;
    private final double y;
    private final double z;
    private final int waitTicks;

    public MovementWaypoint(double x, double y, double z, int waitTicks) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.waitTicks = waitTicks;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getWaitTicks() {
        return waitTicks;
    }

    /**
     * Waypoints hold no mutable state, but profiles copy them through this so that a copy never
     * depends on that.
     */
    public MovementWaypoint deepCopy() {
        return new MovementWaypoint(x, y, z, waitTicks);
    }
}
