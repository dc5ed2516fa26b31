package org.bukkit;

import java.util.UUID;

import org.bukkit.profile.PlayerProfile;

/** Stand-in of the Paper API (not the server): a player known by name and UUID, online or not. */
public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    PlayerProfile getPlayerProfile();
}
