package net.minecraft.server.network;

import standin.Out;

/**
 * Stand-in of the server internals reached by reflection (not the game's code): a player's
 * connection. Instead of encoding a packet it prints it, so the console and tests see what the
 * player would receive.
 */
public final class ServerGamePacketListenerImpl {
    private final String playerName;

    public ServerGamePacketListenerImpl(String playerName) {
        this.playerName = playerName;
    }

    public void send(Object packet) {
        Out.line("[packet -> " + playerName + "] " + packet);
    }
}
