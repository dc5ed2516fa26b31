package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the Paper API (not the server): an item's display name, lore and glint. An item
 * hands out copies of its meta, so a change shows only after {@code setItemMeta}.
 */
public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Boolean glintOverride;

    public boolean hasDisplayName() {
        return displayName != null;
    }

    /** The name, or null when the item shows its default name. */
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    /** A copy of the lore lines, or null when there are none. */
    public List<String> getLore() {
        return hasLore() ? new ArrayList<>(lore) : null;
    }

    public void setLore(List<String> lines) {
        lore = lines == null ? null : new ArrayList<>(lines);
    }

    public boolean hasEnchantmentGlintOverride() {
        return glintOverride != null;
    }

    /** True or false forces the glint on or off; null gives the item's own look. */
    public Boolean getEnchantmentGlintOverride() {
        return glintOverride;
    }

    public void setEnchantmentGlintOverride(Boolean glint) {
        glintOverride = glint;
    }

    /** The map an item saves into YAML; empty when nothing is set. */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) {
            map.put("display-name", displayName);
        }
        if (hasLore()) {
            map.put("lore", new ArrayList<>(lore));
        }
        if (glintOverride != null) {
            map.put("enchantment-glint-override", glintOverride);
        }
        return map;
    }

    /** Reads back what {@link #serialize()} wrote, for keys this meta knows. */
    public void load(Map<?, ?> map) {
        Object name = map.get("display-name");
        displayName = name == null ? null : String.valueOf(name);
        lore = null;
        if (map.get("lore") instanceof List<?> lines) {
            lore = new ArrayList<>();
            lines.forEach(line -> lore.add(String.valueOf(line)));
        }
        glintOverride = map.get("enchantment-glint-override") instanceof Boolean glint ? glint : null;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass()
                && serialize().equals(((ItemMeta) other).serialize());
    }

    @Override
    public int hashCode() {
        return serialize().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + serialize();
    }
}
