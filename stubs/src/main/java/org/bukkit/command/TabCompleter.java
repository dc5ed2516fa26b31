package org.bukkit.command;

import java.util.List;

/** Stand-in of the Paper API (not the server): completes the last argument of a plug-in's command. */
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
