package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in of the Paper API (not the server): a position with rotation in a world. It saves into
 * YAML as a map holding the world's name, and loads back through {@link Bukkit#getWorld(String)}.
 */
public final class Location implements Cloneable {
    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0.0f, 0.0f);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() {
        return world;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public float getYaw() {
        return yaw;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    /** Moves this location and returns it, for chaining such as {@code clone().add(0, 1.62, 0)}. */
    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    /** Locations in different worlds, or without a world, have no distance. */
    public double distanceSquared(Location other) {
        Objects.requireNonNull(other, "other");
        if (world == null || other.world == null || !world.equals(other.world)) {
            throw new IllegalArgumentException("Cannot measure distance between "
                    + worldName(world) + " and " + worldName(other.world));
        }
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distance(Location other) {
        return Math.sqrt(distanceSquared(other));
    }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    /** The map that YAML saves; the world is kept by name. */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (world != null) {
            map.put("world", world.getName());
        }
        map.put("x", x);
        map.put("y", y);
        map.put("z", z);
        map.put("yaw", yaw);
        map.put("pitch", pitch);
        return map;
    }

    /**
     * The reverse of {@link #serialize()}. Null when the map names a world the server does not
     * have, so that the caller can keep the raw values instead of losing the world's name.
     */
    public static Location deserialize(Map<?, ?> map) {
        World found = null;
        Object worldName = map.get("world");
        if (worldName != null) {
            found = Bukkit.getWorld(String.valueOf(worldName));
            if (found == null) {
                return null;
            }
        }
        return new Location(found, number(map.get("x")), number(map.get("y")), number(map.get("z")),
                (float) number(map.get("yaw")), (float) number(map.get("pitch")));
    }

    private static double number(Object value) {
        return value instanceof Number number ? number.doubleValue() : 0.0d;
    }

    private static String worldName(World world) {
        return world == null ? "no world" : "'" + world.getName() + "'";
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Location that && Objects.equals(world, that.world)
                && Double.compare(x, that.x) == 0 && Double.compare(y, that.y) == 0
                && Double.compare(z, that.z) == 0 && Float.compare(yaw, that.yaw) == 0
                && Float.compare(pitch, that.pitch) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z, yaw, pitch);
    }

    @Override
    public String toString() {
        return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y
                + ",z=" + z + ",pitch=" + pitch + ",yaw=" + yaw + "}";
    }
}
