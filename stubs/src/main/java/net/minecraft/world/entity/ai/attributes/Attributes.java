package net.minecraft.world.entity.ai.attributes;

/**
 * Stand-in of the server internals reached by reflection (not the game's code): the plug-in reads
 * the static SCALE field for an NPC's size.
 */
public final class Attributes {
    public static final Attribute SCALE = new Attribute("scale", 1.0D);

    private Attributes() {
    }
}
