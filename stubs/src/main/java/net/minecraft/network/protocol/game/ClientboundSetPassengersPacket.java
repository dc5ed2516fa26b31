package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.world.entity.Entity;

/**
 * Stand-in of the server internals reached by reflection (not the game's code): the entities
 * riding a vehicle, as ids; the plug-in seats a sitting NPC this way.
 */
public final class ClientboundSetPassengersPacket {
    private final int vehicle;
    private final List<Integer> passengers;

    public ClientboundSetPassengersPacket(Entity vehicle) {
        this.vehicle = vehicle.getId();
        this.passengers = vehicle.getPassengers().stream().map(Entity::getId).toList();
    }

    @Override
    public String toString() {
        return "ClientboundSetPassengersPacket vehicle=" + vehicle + " passengers=" + passengers;
    }
}
