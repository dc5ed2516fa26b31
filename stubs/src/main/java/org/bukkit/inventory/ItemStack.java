package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Stand-in of the Paper API (not the server): a stack of one material with an optional meta. It
 * saves into YAML as a map of type, amount and meta.
 */
public final class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = Objects.requireNonNull(type, "type");
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.serialize().isEmpty();
    }

    /**
     * A copy of the meta, a fresh one when none is set yet (a SkullMeta for a player head), or
     * null for air, which has none.
     */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        if (meta != null) {
            return meta.clone();
        }
        return type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
    }

    /** Keeps a copy of the given meta; null clears it. Air takes no meta. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (type.isAir() || (itemMeta instanceof SkullMeta && type != Material.PLAYER_HEAD)) {
            return false;
        }
        meta = itemMeta.clone();
        return true;
    }

    /** Same material and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(metaMap(), other.metaMap());
    }

    private Map<String, Object> metaMap() {
        return meta == null ? Map.of() : meta.serialize();
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    /** The map that YAML saves. */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("amount", amount);
        if (hasItemMeta()) {
            map.put("meta", meta.serialize());
        }
        return map;
    }

    /**
     * The reverse of {@link #serialize()}; also reads "id" for the type and "count" for the
     * amount. Null when the type is missing or unknown.
     */
    public static ItemStack deserialize(Map<?, ?> map) {
        Object rawType = map.containsKey("type") ? map.get("type") : map.get("id");
        Material material = rawType == null ? null : Material.matchMaterial(String.valueOf(rawType));
        if (material == null) {
            return null;
        }
        Object rawAmount = map.containsKey("amount") ? map.get("amount") : map.get("count");
        ItemStack item = new ItemStack(material, rawAmount instanceof Number number ? number.intValue() : 1);
        if (map.get("meta") instanceof Map<?, ?> metaMap && !material.isAir()) {
            ItemMeta itemMeta = item.getItemMeta();
            itemMeta.load(metaMap);
            item.setItemMeta(itemMeta);
        }
        return item;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack that && amount == that.amount && isSimilar(that);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, metaMap());
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
