package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;

/**
 * Stand-in of the server internals reached by reflection (not the game's code): puts an entity at
 * its absolute position and rotation.
 */
public final class ClientboundTeleportEntityPacket {
    private final int id;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;

    public ClientboundTeleportEntityPacket(Entity entity) {
        id = entity.getId();
        x = entity.getX();
        y = entity.getY();
        z = entity.getZ();
        yaw = entity.getYRot();
        pitch = entity.getXRot();
    }

    @Override
    public String toString() {
        return "ClientboundTeleportEntityPacket id=" + id + " x=" + x + " y=" + y + " z=" + z
                + " yaw=" + yaw + " pitch=" + pitch;
    }
}
