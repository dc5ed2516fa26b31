package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/**
 * Stand-in of the server internals reached by reflection (not the game's code): the entity base
 * that the plug-in's NpcVisualManager moves and sets up by method name, and that the packets read.
 * Ids count up from 1, so every entity has its own id above 0.
 */
public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final int id = NEXT_ID.incrementAndGet();
    private final EntityType type;
    /** Read by field name when the plug-in builds a seat for a sitting NPC. */
    private final ServerLevel level;
    /** Copied by field name onto a renamed copy of an NPC player, so both keep one identity. */
    private UUID uuid;
    /** Replaced by field name when the plug-in seats an NPC on this entity. */
    private List<Entity> passengers = List.of();
    private final SynchedEntityData entityData = new SynchedEntityData();
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;

    protected Entity(EntityType type, ServerLevel level) {
        this(type, level, UUID.randomUUID());
    }

    protected Entity(EntityType type, ServerLevel level, UUID uuid) {
        this.type = type;
        this.level = level;
        this.uuid = uuid;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public EntityType getType() {
        return type;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public List<Entity> getPassengers() {
        return passengers;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public void setGlowingTag(boolean glowing) {
        entityData.set("glowing", glowing);
    }

    public void setInvisible(boolean invisible) {
        entityData.set("invisible", invisible);
    }

    public void setSharedFlagOnFire(boolean onFire) {
        entityData.set("on_fire", onFire);
    }

    /** Frozen ticks above 0 make the entity shake. */
    public void setTicksFrozen(int ticks) {
        entityData.set("ticks_frozen", ticks);
    }

    public Pose getPose() {
        return (Pose) entityData.get("pose");
    }

    public void setPose(Pose pose) {
        entityData.set("pose", pose);
    }

    public void setCustomName(Component name) {
        entityData.set("custom_name", name);
    }

    public void setCustomNameVisible(boolean visible) {
        entityData.set("custom_name_visible", visible);
    }

    /** Each attribute starts at its default value the first time it is asked for. */
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }
}
