package standin;

import java.net.URL;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/**
 * Stand-in server (not Minecraft): a player profile held as data. update() completes with the
 * profile as it is, since the stand-in server looks nothing up.
 */
public final class StandInProfile implements PlayerProfile {
    private final UUID id;
    private final String name;
    private final Textures textures = new Textures();

    public StandInProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    private static final class Textures implements PlayerTextures {
        private volatile URL skin;

        @Override
        public URL getSkin() {
            return skin;
        }

        @Override
        public void setSkin(URL value) {
            skin = value;
        }
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PlayerTextures getTextures() {
        return textures;
    }

    /** Copies the skin of the given textures. */
    @Override
    public void setTextures(PlayerTextures value) {
        textures.setSkin(value == null ? null : value.getSkin());
    }

    @Override
    public CompletableFuture<PlayerProfile> update() {
        return CompletableFuture.completedFuture(this);
    }

    @Override
    public String toString() {
        return "PlayerProfile[" + id + " " + name + " skin=" + textures.getSkin() + "]";
    }
}
