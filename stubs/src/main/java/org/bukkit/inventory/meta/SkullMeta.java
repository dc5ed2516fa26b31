package org.bukkit.inventory.meta;

import java.util.Map;

/**
 * Stand-in of the Paper API (not the server): the meta of a player head, which also names the
 * player whose skin the head shows.
 */
public final class SkullMeta extends ItemMeta {
    private String owner;

    public boolean hasOwner() {
        return owner != null;
    }

    /** The owner's name, or null. */
    public String getOwner() {
        return owner;
    }

    /** Sets the owner by player name; null clears it. */
    public boolean setOwner(String name) {
        owner = name;
        return true;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (owner != null) {
            map.put("skull-owner", owner);
        }
        return map;
    }

    @Override
    public void load(Map<?, ?> map) {
        super.load(map);
        Object name = map.get("skull-owner");
        owner = name == null ? null : String.valueOf(name);
    }

    @Override
    public SkullMeta clone() {
        return (SkullMeta) super.clone();
    }
}
