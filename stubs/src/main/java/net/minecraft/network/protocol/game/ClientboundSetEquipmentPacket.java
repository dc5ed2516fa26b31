package net.minecraft.network.protocol.game;

import com.mojang.datafixers.util.Pair;
import java.util.List;
import java.util.stream.Collectors;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in of the server internals reached by reflection (not the game's code): the items an
 * entity holds and wears, as (slot, item) pairs.
 */
public final class ClientboundSetEquipmentPacket {
    private final int id;
    private final List<Pair<EquipmentSlot, ItemStack>> slots;

    public ClientboundSetEquipmentPacket(int id, List<Pair<EquipmentSlot, ItemStack>> slots) {
        this.id = id;
        this.slots = List.copyOf(slots);
    }

    @Override
    public String toString() {
        return "ClientboundSetEquipmentPacket id=" + id + " equipment="
                + slots.stream().map(slot -> slot.first() + "=" + slot.second()).collect(Collectors.joining(", ", "[", "]"));
    }
}
