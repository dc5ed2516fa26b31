package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Stand-in of the server internals reached by reflection (not the game's code): the handle of an
 * online player, and the entity the plug-in builds for a player NPC. The plug-in finds the
 * (server, level, profile) constructor by scanning, reads and replaces {@code gameProfile} by
 * field name, and sends packets through the public {@code connection} field.
 */
public final class ServerPlayer extends Entity {
    /** Null for an NPC until the plug-in copies a viewer's connection into it. */
    public ServerGamePacketListenerImpl connection;
    private GameProfile gameProfile;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(EntityType.PLAYER, level, profile.id());
        this.gameProfile = profile;
    }
}
