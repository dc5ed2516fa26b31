package org.bukkit.profile;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Stand-in of the Paper API (not the server): a player's name, UUID and textures. */
public interface PlayerProfile {
    UUID getUniqueId();

    String getName();

    PlayerTextures getTextures();

    void setTextures(PlayerTextures textures);

    CompletableFuture<PlayerProfile> update();
}
