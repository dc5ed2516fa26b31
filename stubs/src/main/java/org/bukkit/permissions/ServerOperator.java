package org.bukkit.permissions;

/** Stand-in of the Paper API (not the server): who is an operator; ops hold every permission not set otherwise. */
public interface ServerOperator {
    boolean isOp();

    void setOp(boolean value);
}
