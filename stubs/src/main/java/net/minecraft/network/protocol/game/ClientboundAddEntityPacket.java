package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Stand-in of the server internals reached by reflection (not the game's code): spawns an entity
 * for one viewer at the entity's position and rotation.
 */
public final class ClientboundAddEntityPacket {
    private final int id;
    private final UUID uuid;
    private final EntityType type;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;

    public ClientboundAddEntityPacket(Entity entity) {
        id = entity.getId();
        uuid = entity.getUUID();
        type = entity.getType();
        x = entity.getX();
        y = entity.getY();
        z = entity.getZ();
        yaw = entity.getYRot();
        pitch = entity.getXRot();
    }

    @Override
    public String toString() {
        return "ClientboundAddEntityPacket id=" + id + " type=" + type + " uuid=" + uuid
                + " x=" + x + " y=" + y + " z=" + z + " yaw=" + yaw + " pitch=" + pitch;
    }
}
