package standin;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Stand-in server (not Minecraft): makes the internal handles that the Server, World and Player
 * stand-ins hand out through getServer() and getHandle(), which the plug-in reaches by
 * reflection. A player's handle prints every packet its connection is sent.
 */
public final class NmsHandles {
    private NmsHandles() {
    }

    public static Object newServer() {
        return new MinecraftServer();
    }

    public static Object newLevel(String worldName) {
        return new ServerLevel(worldName);
    }

    public static Object newPlayerHandle(Object server, Object level, UUID uuid, String name) {
        ServerPlayer player = new ServerPlayer((MinecraftServer) server, (ServerLevel) level, new GameProfile(uuid, name));
        player.connection = new ServerGamePacketListenerImpl(name);
        return player;
    }
}
