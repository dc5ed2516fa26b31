package net.minecraft.world.entity.ai.attributes;

/**
 * Stand-in of the server internals reached by reflection (not the game's code): one entity's
 * value of an attribute. The plug-in sets the base value; the attributes packet reads it.
 */
public final class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.defaultValue();
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double baseValue) {
        this.baseValue = baseValue;
    }
}
