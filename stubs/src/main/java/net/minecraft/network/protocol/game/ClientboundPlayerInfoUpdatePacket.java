package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in of the server internals reached by reflection (not the game's code): adds players to a
 * viewer's player list. The plug-in builds one Entry per NPC and passes it with a set of actions;
 * the entry's profile carries the skin as its "textures" property.
 */
public final class ClientboundPlayerInfoUpdatePacket {
    private final EnumSet<Action> actions;
    private final List<Entry> entries;

    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, List<Entry> entries) {
        this.actions = EnumSet.copyOf(actions);
        this.entries = List.copyOf(entries);
    }

    @Override
    public String toString() {
        return "ClientboundPlayerInfoUpdatePacket actions=" + actions + " entries=" + entries;
    }

    /** What the packet changes for each entry. */
    public enum Action {
        ADD_PLAYER,
        UPDATE_LISTED,
        UPDATE_DISPLAY_NAME
    }

    /** One listed player; listed is whether the player list shows it. */
    public record Entry(UUID profileId, GameProfile profile, boolean listed) {
        @Override
        public String toString() {
            Property skin = profile.properties().get("textures").stream().findFirst().orElse(null);
            String textures = skin == null ? "none"
                    : skin.value() + (skin.signature() == null || skin.signature().isBlank() ? " (unsigned)" : " (signed)");
            return "{uuid=" + profileId + " name=" + profile.name() + " listed=" + listed + " textures=" + textures + "}";
        }
    }
}
