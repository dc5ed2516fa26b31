package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;

/**
 * Stand-in of the server internals reached by reflection (not the game's code): display entities.
 * The plug-in seats a sitting NPC on a text display it builds with the (type, level) constructor.
 */
public abstract class Display extends Entity {
    protected Display(EntityType type, ServerLevel level) {
        super(type, level);
    }

    /** The seat of a sitting NPC. */
    public static final class TextDisplay extends Display {
        public TextDisplay(EntityType type, ServerLevel level) {
            super(type, level);
        }
    }
}
