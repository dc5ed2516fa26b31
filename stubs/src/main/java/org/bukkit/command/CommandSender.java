package org.bukkit.command;

import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

/** Stand-in of the Paper API (not the server): whoever runs a command and gets its messages. */
public interface CommandSender extends Permissible {
    void sendMessage(String message);

    String getName();

    Server getServer();
}
