package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;

/**
 * Stand-in of the server internals reached by reflection (not the game's code): removes players
 * from a viewer's player list by profile id.
 */
public final class ClientboundPlayerInfoRemovePacket {
    private final List<UUID> profileIds;

    public ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) {
        this.profileIds = List.copyOf(profileIds);
    }

    @Override
    public String toString() {
        return "ClientboundPlayerInfoRemovePacket uuids=" + profileIds;
    }
}
