package net.minecraft.network.protocol.game;

import java.util.List;

/**
 * Stand-in of the server internals reached by reflection (not the game's code): an entity's
 * synced data values (glow, pose, invisible, shaking, fire, custom name) for one viewer.
 */
public final class ClientboundSetEntityDataPacket {
    private final int id;
    private final List<?> values;

    public ClientboundSetEntityDataPacket(int id, List<?> values) {
        this.id = id;
        this.values = List.copyOf(values);
    }

    @Override
    public String toString() {
        return "ClientboundSetEntityDataPacket id=" + id + " values=" + values;
    }
}
