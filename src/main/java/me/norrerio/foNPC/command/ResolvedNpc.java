/*
 * Matched NPC key and data, plus the argument index after its name.
 */
package me.norrerio.foNPC.command;

import me.norrerio.foNPC.model.NpcData;

public record ResolvedNpc(String npcKey, NpcData npcData, int nextIndex) {
}
