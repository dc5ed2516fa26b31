package net.minecraft.server;

/**
 * Stand-in of the server internals reached by reflection (not the game's code): the server object
 * that Server.getServer() hands out. The plug-in only passes it to the ServerPlayer constructor,
 * so it carries nothing.
 */
public final class MinecraftServer {
}
