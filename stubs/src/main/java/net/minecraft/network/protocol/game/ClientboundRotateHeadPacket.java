package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;

/**
 * Stand-in of the server internals reached by reflection (not the game's code): turns an entity's
 * head. The yaw comes as a byte of 256 steps per turn and prints in degrees.
 */
public final class ClientboundRotateHeadPacket {
    private final int id;
    private final byte headYaw;

    public ClientboundRotateHeadPacket(Entity entity, byte headYaw) {
        this.id = entity.getId();
        this.headYaw = headYaw;
    }

    @Override
    public String toString() {
        return "ClientboundRotateHeadPacket id=" + id + " headYaw=" + ClientboundMoveEntityPacket.degrees(headYaw);
    }
}
