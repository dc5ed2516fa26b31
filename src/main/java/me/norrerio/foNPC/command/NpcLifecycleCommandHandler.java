/*
 * Implements the create, copy, teleport, remove, list and info subcommands over two shared maps:
 * normalized key to NpcData, and key to file. Changes are persisted through NpcStorage and shown
 * through NpcVisualManager. Names may span several arguments; they are joined with spaces and
 * passed through NpcNames.normalizeName to form keys. Create and copy put the NPC in the map, save
 * it, then spawn it. A spawn failure is reported but leaves the saved data in place. The class
 * also supplies name completion and the longest-match name resolution used by tab completion.
 */
package me.norrerio.foNPC.command;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import me.norrerio.foNPC.model.NpcClickType;
import me.norrerio.foNPC.model.NpcData;
import me.norrerio.foNPC.model.NpcVisibilityMode;
import me.norrerio.foNPC.service.MessageService;
import me.norrerio.foNPC.storage.NpcStorage;
import me.norrerio.foNPC.util.NpcNames;
import me.norrerio.foNPC.visual.NpcVisualManager;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

final class NpcLifecycleCommandHandler {

    private final JavaPlugin plugin;
    private final MessageService messages;
    private final NpcStorage storage;
    private final NpcVisualManager visuals;
    private final Map<String, NpcData> npcMap;
    private final Map<String, File> npcFileMap;
    /**
     * Called with the key after an NPC is removed. A null callback is replaced by a no-op so
     * handleRemove can call it unconditionally.
     */
    private final Consumer<String> onNpcRemoved;

    NpcLifecycleCommandHandler(JavaPlugin plugin,
                               MessageService messages,
                               NpcStorage storage,
                               NpcVisualManager visuals,
                               Map<String, NpcData> npcMap,
                               Map<String, File> npcFileMap,
                               Consumer<String> onNpcRemoved) {
        this.plugin = plugin;
        this.messages = messages;
        this.storage = storage;
        this.visuals = visuals;
        this.npcMap = npcMap;
        this.npcFileMap = npcFileMap;
        this.onNpcRemoved = onNpcRemoved == null ? ignored -> {
        } : onNpcRemoved;
    }

    void handleCreate(CommandSender sender, String[] args) {
        // Only a player has a location to place the new NPC at.
        if (!(sender instanceof Player player)) {
            send(sender, "Only " + keyword("players") + " can use " + keyword("create") + ".");
            return;
        }

        if (args.length < 2) {
            send(sender, "Usage: " + keyword("/fonpc create <npc name>"));
            return;
        }

        // Every argument after the subcommand forms the name, so "create Old Bob" creates "Old
        // Bob".
        String npcName = String.join(" ", slice(args, 1)).trim();
        if (npcName.isBlank()) {
            send(sender, "NPC name cannot be empty.");
            return;
        }

        String npcKey = NpcNames.normalizeName(npcName);
        // The duplicate check uses the normalized key, so two names that normalize the same way
        // count as one NPC.
        if (npcMap.containsKey(npcKey)) {
            send(sender, keyword(npcName) + " already exists. Use " + keyword("edit") + " instead.");
            return;
        }

        NpcData npcData = NpcData.createDefaults(npcName, player.getLocation());
        npcMap.put(npcKey, npcData);
        storage.saveNpc(npcKey, npcData, npcFileMap);

        // A failed spawn does not roll back the map entry or the saved file.
        if (visuals.spawnOrUpdateNpc(npcKey, npcData)) {
            send(sender, "Created NPC " + keyword(npcName) + ".");
            return;
        }

        send(sender, "Saved NPC " + keyword(npcName) + " but failed to spawn it.");
    }

    void handleCopy(CommandSender sender, String[] args) {
        // The command needs the subcommand, a source name and a new name.
        if (args.length < 3) {
            send(sender, "Usage: " + keyword("/fonpc copy <npc to copy> <name of new npc>"));
            return;
        }

        ResolvedNpc sourceNpc = resolveExistingNpcFromArgs(args, 1);
        // A nextIndex at the end means the source name took every argument, leaving no new name.
        if (sourceNpc == null || sourceNpc.nextIndex() >= args.length) {
            send(sender, "Usage: " + keyword("/fonpc copy <npc to copy> <name of new npc>"));
            return;
        }

        String newName = String.join(" ", slice(args, sourceNpc.nextIndex())).trim();
        if (newName.isBlank()) {
            send(sender, "New NPC name cannot be empty.");
            return;
        }

        String newKey = NpcNames.normalizeName(newName);
        if (npcMap.containsKey(newKey)) {
            send(sender, keyword(newName) + " already exists. Choose another name.");
            return;
        }

        // The copy is renamed. Its display name follows the new name only when the source's
        // display name equalled its own name, so a custom display name is kept.
        NpcData copied = sourceNpc.npcData().deepCopy();
        copied.setName(newName);
        if (sourceNpc.npcData().getDisplayName() != null
                && sourceNpc.npcData().getDisplayName().equals(sourceNpc.npcData().getName())) {
            copied.setDisplayName(newName);
        }

        // A permission-required copy with no permission set gets a default permission built from
        // the new name.
        if (copied.getVisibilityMode() == NpcVisibilityMode.PERMISSION_REQUIRED
                && (copied.getVisibilityPermission() == null || copied.getVisibilityPermission().isBlank())) {
            copied.setVisibilityPermission(NpcNames.buildDefaultVisibilityPermission(newName));
        }

        npcMap.put(newKey, copied);
        storage.saveNpc(newKey, copied, npcFileMap);

        if (visuals.spawnOrUpdateNpc(newKey, copied)) {
            send(sender, "Copied " + keyword(sourceNpc.npcData().getName()) + " to " + keyword(newName) + ".");
            return;
        }

        send(sender, "Copied and saved " + keyword(newName) + " but failed to spawn it.");
    }

    void handleTeleport(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            send(sender, "Only " + keyword("players") + " can use " + keyword("teleport") + ".");
            return;
        }

        if (args.length < 2) {
            send(sender, "Usage: " + keyword("/fonpc teleport <npc name>"));
            return;
        }

        // Unlike copy, the whole remainder is looked up as one exact name, not by longest match.
        String npcName = String.join(" ", slice(args, 1)).trim();
        NpcData npcData = npcMap.get(NpcNames.normalizeName(npcName));
        if (npcData == null) {
            send(sender, "NPC " + keyword(npcName) + " was not found.");
            return;
        }

        Location target = npcData.toLocation();
        // getWorld is null when the stored world is not loaded or does not exist.
        if (target.getWorld() == null) {
            send(sender, "NPC " + keyword(npcData.getName()) + " has an invalid world.");
            return;
        }

        player.teleport(target);
        send(sender, "Teleported to " + keyword(npcData.getName()) + ".");
    }

    void handleRemove(CommandSender sender, String[] args) {
        if (args.length < 2) {
            send(sender, "Usage: " + keyword("/fonpc remove <npc name>"));
            return;
        }

        String npcName = String.join(" ", slice(args, 1)).trim();
        String npcKey = NpcNames.normalizeName(npcName);

        // The map entry goes first. If the NPC is missing, nothing else is touched.
        NpcData removed = npcMap.remove(npcKey);
        if (removed == null) {
            send(sender, "NPC " + keyword(npcName) + " was not found.");
            return;
        }

        // The visual is removed and the removal callback runs before the file is dropped from the
        // map.
        visuals.removeNpc(npcKey);
        onNpcRemoved.accept(npcKey);

        File file = npcFileMap.remove(npcKey);
        // A failed delete is only logged. The NPC is already gone from both maps, but its file may
        // stay on disk.
        if (file != null && file.exists() && !file.delete()) {
            messages.logWarning("Failed to delete NPC file: " + file.getAbsolutePath());
        }

        send(sender, "Removed NPC " + keyword(removed.getName()) + ".");
    }

    void handleList(CommandSender sender) {
        if (npcMap.isEmpty()) {
            send(sender, "No NPCs saved yet. Use " + keyword("/fonpc create <name>") + ".");
            return;
        }

        // Each name is formatted with keyword before sorting, so the sort compares the formatted
        // strings. Entries are joined with the muted-colour separator.
        String names = npcMap.values().stream()
                .map(data -> keyword(data.getName()))
                .sorted(String::compareToIgnoreCase)
                .collect(Collectors.joining(messages.guiText("{muted}, ")));

        send(sender, "Saved NPCs: " + names);
    }

    void handleInfo(CommandSender sender, String[] args) {
        if (args.length < 2) {
            send(sender, "Usage: " + keyword("/fonpc info <npc name>"));
            return;
        }

        String npcName = String.join(" ", slice(args, 1)).trim();
        NpcData npcData = npcMap.get(NpcNames.normalizeName(npcName));

        if (npcData == null) {
            send(sender, "NPC " + keyword(npcName) + " was not found.");
            return;
        }

        // Gives one key=count entry per NpcClickType value, including types with no actions.
        String actionSummary = Arrays.stream(NpcClickType.values())
                .map(type -> type.key() + "=" + npcData.getActions(type).size())
                .collect(Collectors.joining(", "));

        // A null permission shows as "<unset>".
        String visibility = npcData.getVisibilityMode() == NpcVisibilityMode.PERMISSION_REQUIRED
                ? "permission_required(" + (npcData.getVisibilityPermission() == null ? "<unset>" : npcData.getVisibilityPermission()) + ")"
                : "all";

        String attributeSummary = "invisible=" + (npcData.isAttributeInvisible() ? "on" : "off")
                + ", shaking=" + (npcData.isAttributeShaking() ? "on" : "off")
                + ", pose=" + npcData.getAttributePose().key()
                + ", on_fire=" + (npcData.isAttributeOnFire() ? "on" : "off");

        send(sender,
            "Info for " + keyword(npcData.getName())
                + ": type=" + keyword(npcData.getType())
                + " displayname=" + keyword(npcData.hasDisplayName() ? npcData.getDisplayName() : "@none")
                + ", skin=" + keyword(npcData.getSkinName() == null ? "none" : npcData.getSkinName())
                + ", look_at_player=" + keyword(String.valueOf(npcData.isLookAtPlayer()))
                + ", glow=" + keyword(String.valueOf(npcData.isGlowing()))
                + ", collidable=" + keyword(String.valueOf(npcData.isCollidable()))
                + ", visibility=" + keyword(visibility)
                + ", interaction_cooldown_ms=" + keyword(String.valueOf(npcData.getInteractionCooldownMs()))
                + ", scale=" + keyword(fmt(npcData.getScale()))
                + ", attributes=" + keyword(attributeSummary)
                + ", actions=" + keyword(actionSummary)
                + ", location=" + keyword(npcData.getWorld() + " " + fmt(npcData.getX()) + " " + fmt(npcData.getY()) + " " + fmt(npcData.getZ())));
    }

    /**
     * partialName must already be lower case, because only the stored names are lower-cased before
     * startsWith. Returns display names, not keys, sorted case-insensitively.
     */
    List<String> completeNpcName(String partialName) {
        return npcMap.values().stream()
                .map(NpcData::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(partialName))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .collect(Collectors.toList());
    }

    /**
     * Tries the longest span first, from all remaining arguments down to one, and returns the
     * first span whose normalized key exists. nextIndex is that span's exclusive end. For example,
     * with an NPC named "Old Bob", the arguments copy Old Bob New Bob try "Old Bob New Bob", then
     * "Old Bob New", then match "Old Bob" with nextIndex 3. Returns null when no span matches.
     */
    ResolvedNpc resolveExistingNpcFromArgs(String[] args, int fromIndex) {
        for (int i = args.length; i > fromIndex; i--) {
            String candidateName = String.join(" ", Arrays.copyOfRange(args, fromIndex, i)).trim();
            if (candidateName.isBlank()) {
                continue;
            }
            String candidateKey = NpcNames.normalizeName(candidateName);
            NpcData candidateData = npcMap.get(candidateKey);
            if (candidateData != null) {
                return new ResolvedNpc(candidateKey, candidateData, i);
            }
        }
        return null;
    }

    private void send(CommandSender sender, String message) {
        messages.send(sender, message);
    }

    private String keyword(String text) {
        return messages.keyword(text);
    }

    private String[] slice(String[] input, int fromIndex) {
        // The guard returns an empty array when fromIndex is past the end, where copyOfRange would
        // throw.
        if (fromIndex >= input.length) {
            return new String[0];
        }
        return Arrays.copyOfRange(input, fromIndex, input.length);
    }

    private String fmt(double value) {
        // Two decimals with Locale.US so the separator is always a dot, e.g. 1.5 becomes "1.50".
        return String.format(Locale.US, "%.2f", value);
    }
}
