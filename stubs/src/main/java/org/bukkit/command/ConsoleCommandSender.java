package org.bukkit.command;

/** Stand-in of the Paper API (not the server): the server console as a command sender. */
public interface ConsoleCommandSender extends CommandSender {
}
