package net.minecraft.world.entity;

import java.util.Locale;
import net.minecraft.server.level.ServerLevel;

/**
 * Stand-in of the server internals reached by reflection (not the game's code): entity types.
 * The plug-in matches a Bukkit entity type to the static field of the same name, and builds the
 * entity with create(level); TEXT_DISPLAY is the seat of a sitting NPC.
 */
public final class EntityType {
    public static final EntityType PLAYER = new EntityType("PLAYER");
    public static final EntityType ARMOR_STAND = new EntityType("ARMOR_STAND");
    public static final EntityType ZOMBIE = new EntityType("ZOMBIE");
    public static final EntityType SKELETON = new EntityType("SKELETON");
    public static final EntityType VILLAGER = new EntityType("VILLAGER");
    public static final EntityType COW = new EntityType("COW");
    public static final EntityType PIG = new EntityType("PIG");
    public static final EntityType CREEPER = new EntityType("CREEPER");
    public static final EntityType IRON_GOLEM = new EntityType("IRON_GOLEM");
    public static final EntityType WOLF = new EntityType("WOLF");
    public static final EntityType TEXT_DISPLAY = new EntityType("TEXT_DISPLAY");

    private final String name;

    private EntityType(String name) {
        this.name = name.toLowerCase(Locale.ROOT);
    }

    public Entity create(ServerLevel level) {
        return new Entity(this, level);
    }

    @Override
    public String toString() {
        return name;
    }
}
