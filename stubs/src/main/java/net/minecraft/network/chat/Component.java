package net.minecraft.network.chat;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.chat.ComponentSerializer;

/**
 * Stand-in of the server internals reached by reflection (not the game's code): chat text, kept
 * as legacy text with its colour codes. The plug-in builds an NPC's custom name from chat JSON
 * through Serializer.
 */
public final class Component {
    private final String text;

    private Component(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    /** Reads chat JSON, the form the plug-in turns a coloured display name into. */
    public static final class Serializer {
        private Serializer() {
        }

        public static Component fromJson(String json) {
            return new Component(BaseComponent.toLegacyText(ComponentSerializer.parse(json)));
        }
    }
}
