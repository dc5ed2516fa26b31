package me.norrerio.foNPC.model;

/**
 * One step of an NPC's click chain. It is immutable: editors replace an entry with a new action
 * instead of changing it, so a list copied from NpcData never shares changes with the original.
 */
public final class NpcAction {
    private final NpcActionType type;
    private final String value;

    public NpcAction(NpcActionType type, String value) {
        this.type = type;
        this.value = value;
    }

    public NpcActionType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
