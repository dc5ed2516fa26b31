package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/**
 * Stand-in of the server internals reached by reflection (not the game's code): an entity's
 * attribute values (the NPC's scale), taken when the packet is built.
 */
public final class ClientboundUpdateAttributesPacket {
    private final int id;
    private final List<String> values;

    public ClientboundUpdateAttributesPacket(int id, Collection<AttributeInstance> attributes) {
        this.id = id;
        this.values = attributes.stream()
                .map(attribute -> attribute.getAttribute().name() + "=" + attribute.getBaseValue())
                .toList();
    }

    @Override
    public String toString() {
        return "ClientboundUpdateAttributesPacket id=" + id + " attributes=" + values;
    }
}
