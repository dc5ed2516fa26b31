/*
 * Holds every editable setting of one NPC: its identity, its position, its looks, who can see it,
 * its cooldown, its equipment and one action list per click type. createDefaults builds a complete
 * starting record. Setters for type, visibility, cooldown, scale and pose replace bad or empty
 * input with a default, so other code can read these fields without checking them. The equipment
 * and action collections are handed out as live objects. deepCopy gives a separate record whose
 * item stacks and action lists can change without touching this one.
 */
package me.norrerio.foNPC.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public final class NpcData {
    private String name;
    private String displayName;
    private String type;

    /**
     * Holds the world's name rather than a World object; toLocation looks the world up again each
     * time it is called.
     */
    private String world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    private String skinName;

    private boolean lookAtPlayer;
    private double lookRange;

    private boolean glowing;
    private ChatColor glowColor;
    private boolean showInTab;
    private boolean collidable;

    private NpcVisibilityMode visibilityMode;
    private String visibilityPermission;

    private long interactionCooldownMs;

    private double scale;

    private boolean attributeInvisible;
    private boolean attributeShaking;
    private NpcPose attributePose;
    private boolean attributeOnFire;

    /**
     * Slots with no item may have no entry at all; deepCopy skips entries whose value is null.
     */
    private final EnumMap<NpcEquipmentSlot, ItemStack> equipment = new EnumMap<>(NpcEquipmentSlot.class);
    /**
     * After ensureActionLists has run, each click type maps to its own list, which may be empty.
     */
    private final EnumMap<NpcClickType, List<NpcAction>> actions = new EnumMap<>(NpcClickType.class);

    /**
     * The display name starts equal to the name. Skin name and visibility permission stay null.
     * The location must not be null, because setLocation calls getWorld on it at once.
     */
    public static NpcData createDefaults(String name, Location location) {
        NpcData data = new NpcData();
        data.name = name;
        data.displayName = name;
        data.type = "PLAYER";
        data.setLocation(location);
        data.lookAtPlayer = false;
        data.lookRange = 8.0D;
        data.glowing = false;
        data.glowColor = ChatColor.WHITE;
        data.showInTab = false;
        data.collidable = true;
        data.visibilityMode = NpcVisibilityMode.ALL;
        data.interactionCooldownMs = 0L;
        data.scale = 1.0D;
        data.attributeInvisible = false;
        data.attributeShaking = false;
        data.attributePose = NpcPose.STANDING;
        data.attributeOnFire = false;
        data.ensureActionLists();
        return data;
    }

    /**
     * A location without a world keeps the stored world name. If no name is stored either, it uses
     * the first loaded world's name, or "world" when no world is loaded. Coordinates, yaw and
     * pitch are always overwritten.
     */
    public void setLocation(Location location) {
        World worldObj = location.getWorld();
        if (worldObj != null) {
            this.world = worldObj.getName();
        } else if (this.world == null || this.world.isBlank()) {
            this.world = Bukkit.getWorlds().isEmpty() ? "world" : Bukkit.getWorlds().get(0).getName();
        }

        this.x = location.getX();
        this.y = location.getY();
        this.z = location.getZ();
        this.yaw = location.getYaw();
        this.pitch = location.getPitch();
    }

    /**
     * Falls back to the first loaded world when the stored name is not loaded. If no world is
     * loaded at all, the returned Location has a null world.
     */
    public Location toLocation() {
        World worldObj = Bukkit.getWorld(this.world);
        if (worldObj == null && !Bukkit.getWorlds().isEmpty()) {
            worldObj = Bukkit.getWorlds().get(0);
        }

        return new Location(worldObj, this.x, this.y, this.z, this.yaw, this.pitch);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Reads a null or blank type as "PLAYER", even if the field itself is empty.
     */
    public String getType() {
        return type == null || type.isBlank() ? "PLAYER" : type;
    }

    public void setType(String type) {
        // Example: " zombie " is stored as "ZOMBIE". Null or blank input stores "PLAYER".
        this.type = type == null || type.isBlank() ? "PLAYER" : type.trim().toUpperCase(Locale.ROOT);
    }

    public String getWorld() {
        return world;
    }

    public void setWorld(String world) {
        this.world = world;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public float getYaw() {
        return yaw;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public String getSkinName() {
        return skinName;
    }

    public void setSkinName(String skinName) {
        this.skinName = skinName;
    }

    public boolean isLookAtPlayer() {
        return lookAtPlayer;
    }

    public void setLookAtPlayer(boolean lookAtPlayer) {
        this.lookAtPlayer = lookAtPlayer;
    }

    public double getLookRange() {
        return lookRange;
    }

    public void setLookRange(double lookRange) {
        this.lookRange = lookRange;
    }

    public boolean isGlowing() {
        return glowing;
    }

    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }

    public ChatColor getGlowColor() {
        return glowColor;
    }

    public void setGlowColor(ChatColor glowColor) {
        this.glowColor = glowColor;
    }

    public boolean isShowInTab() {
        return showInTab;
    }

    public void setShowInTab(boolean showInTab) {
        this.showInTab = showInTab;
    }

    public boolean isCollidable() {
        return collidable;
    }

    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    public NpcVisibilityMode getVisibilityMode() {
        // A null field reads as ALL, so callers never get null.
        return visibilityMode == null ? NpcVisibilityMode.ALL : visibilityMode;
    }

    public void setVisibilityMode(NpcVisibilityMode visibilityMode) {
        this.visibilityMode = visibilityMode == null ? NpcVisibilityMode.ALL : visibilityMode;
    }

    public String getVisibilityPermission() {
        return visibilityPermission;
    }

    public void setVisibilityPermission(String visibilityPermission) {
        // Blank text is stored as null, so readers only need a null check to see whether a
        // permission is set.
        this.visibilityPermission = visibilityPermission == null || visibilityPermission.isBlank() ? null : visibilityPermission;
    }

    public long getInteractionCooldownMs() {
        return interactionCooldownMs;
    }

    public void setInteractionCooldownMs(long interactionCooldownMs) {
        // Negative values are clamped, so -500 is stored as 0, meaning no cooldown.
        this.interactionCooldownMs = Math.max(0L, interactionCooldownMs);
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        // NaN, infinity, zero and negative values all become 1.0. A value such as 0.5 is kept.
        this.scale = Double.isFinite(scale) && scale > 0.0D ? scale : 1.0D;
    }

    public boolean isAttributeInvisible() {
        return attributeInvisible;
    }

    public void setAttributeInvisible(boolean attributeInvisible) {
        this.attributeInvisible = attributeInvisible;
    }

    public boolean isAttributeShaking() {
        return attributeShaking;
    }

    public void setAttributeShaking(boolean attributeShaking) {
        this.attributeShaking = attributeShaking;
    }

    public NpcPose getAttributePose() {
        return attributePose == null ? NpcPose.STANDING : attributePose;
    }

    public void setAttributePose(NpcPose attributePose) {
        this.attributePose = attributePose == null ? NpcPose.STANDING : attributePose;
    }

    public boolean isAttributeOnFire() {
        return attributeOnFire;
    }

    public void setAttributeOnFire(boolean attributeOnFire) {
        this.attributeOnFire = attributeOnFire;
    }

    public boolean hasDisplayName() {
        return displayName != null && !displayName.isBlank();
    }

    /**
     * Gives the live map, so writes to it change this NPC directly.
     */
    public EnumMap<NpcEquipmentSlot, ItemStack> getEquipment() {
        return equipment;
    }

    /**
     * Gives the live list for that click type, never null for a non-null type. EnumMap returns
     * null for a null key.
     */
    public List<NpcAction> getActions(NpcClickType clickType) {
        ensureActionLists();
        return actions.get(clickType);
    }

    /**
     * Stores a fresh list and drops null actions and actions with no type. A null list stores an
     * empty one. Each kept entry is rebuilt as a new NpcAction from its type and value. A null
     * clickType makes EnumMap.put throw NullPointerException.
     */
    public void setActions(NpcClickType clickType, List<NpcAction> actionList) {
        ensureActionLists();
        List<NpcAction> copy = new ArrayList<>();
        if (actionList != null) {
            for (NpcAction action : actionList) {
                if (action == null || action.getType() == null) {
                    continue;
                }
                copy.add(new NpcAction(action.getType(), action.getValue()));
            }
        }
        actions.put(clickType, copy);
    }

    /**
     * Gives the live map with all click types filled in.
     */
    public EnumMap<NpcClickType, List<NpcAction>> getActionMap() {
        ensureActionLists();
        return actions;
    }

    /**
     * Type, visibility mode and pose are copied through their getters, so an empty field in the
     * source becomes its default in the copy. Item stacks are cloned.
     */
    public NpcData deepCopy() {
        NpcData copy = new NpcData();
        copy.name = this.name;
        copy.displayName = this.displayName;
        copy.type = this.getType();
        copy.world = this.world;
        copy.x = this.x;
        copy.y = this.y;
        copy.z = this.z;
        copy.yaw = this.yaw;
        copy.pitch = this.pitch;
        copy.skinName = this.skinName;
        copy.lookAtPlayer = this.lookAtPlayer;
        copy.lookRange = this.lookRange;
        copy.glowing = this.glowing;
        copy.glowColor = this.glowColor;
        copy.showInTab = this.showInTab;
        copy.collidable = this.collidable;
        copy.visibilityMode = this.getVisibilityMode();
        copy.visibilityPermission = this.visibilityPermission;
        copy.interactionCooldownMs = this.interactionCooldownMs;
        copy.scale = this.scale;
        copy.attributeInvisible = this.attributeInvisible;
        copy.attributeShaking = this.attributeShaking;
        copy.attributePose = this.getAttributePose();
        copy.attributeOnFire = this.attributeOnFire;

        for (Map.Entry<NpcEquipmentSlot, ItemStack> entry : equipment.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            copy.equipment.put(entry.getKey(), entry.getValue().clone());
        }

        for (NpcClickType clickType : NpcClickType.values()) {
            // Going through setActions gives the copy new lists and new NpcAction objects,
            // filtered the same way as any other set.
            copy.setActions(clickType, this.getActions(clickType));
        }

        return copy;
    }

    // Makes sure every click type has a (possibly empty) action list.
    private void ensureActionLists() {
        for (NpcClickType clickType : NpcClickType.values()) {
            // computeIfAbsent leaves existing lists as they are, so repeated calls never clear
            // stored actions.
            actions.computeIfAbsent(clickType, ignored -> new ArrayList<>());
        }
    }
}
