package net.minecraft.network.protocol.game;

import java.util.Arrays;

/**
 * Stand-in of the server internals reached by reflection (not the game's code): removes entities
 * by id for one viewer.
 */
public final class ClientboundRemoveEntitiesPacket {
    private final int[] ids;

    public ClientboundRemoveEntitiesPacket(int... ids) {
        this.ids = ids.clone();
    }

    @Override
    public String toString() {
        return "ClientboundRemoveEntitiesPacket ids=" + Arrays.toString(ids);
    }
}
