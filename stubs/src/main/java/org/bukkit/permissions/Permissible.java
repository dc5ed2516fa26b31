package org.bukkit.permissions;

/** Stand-in of the Paper API (not the server): permission checks for players and the console. */
public interface Permissible extends ServerOperator {
    boolean hasPermission(String name);
}
