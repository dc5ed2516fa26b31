/*
 * Runs the edit subcommand. It finds the NPC name in the arguments through the injected resolver
 * and checks the option against the allowed set. The change itself is handed to EditSupport, and
 * then the NPC is saved and its visual is refreshed. Action edits are only saved, with no respawn.
 * The equipment, attribute and glow options remove the visual before respawning it. Move and
 * rotate options try an in-place transform update first. The same option set also drives tab
 * completion for option names and values.
 */
package me.norrerio.foNPC.command;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import me.norrerio.foNPC.model.NpcData;
import me.norrerio.foNPC.storage.NpcStorage;
import me.norrerio.foNPC.visual.NpcVisualManager;

import org.bukkit.command.CommandSender;

final class NpcEditCommandHandler {

    /**
     * Callbacks supplied by the owner, so option parsing, action editing and message formatting
     * stay outside this handler.
     */
    interface EditSupport {
        boolean applyEditOption(CommandSender sender, String option, String[] values, NpcData npcData);

        boolean handleActionEdit(CommandSender sender, ResolvedNpc resolvedNpc, String[] actionArgs);

        List<String> completeEditOptionValues(String option, String[] values, ResolvedNpc resolvedNpc);

        void sendEditUsage(CommandSender sender);

        void send(CommandSender sender, String message);

        String keyword(String text);

        String[] slice(String[] input, int fromIndex);
    }

    private final NpcStorage storage;
    private final NpcVisualManager visuals;
    private final Map<String, File> npcFileMap;
    private final Set<String> editOptions;
    /**
     * Given the arguments and a start index, returns the matched NPC with nextIndex set to the
     * first token after its name, or null when no name matches.
     */
    private final BiFunction<String[], Integer, ResolvedNpc> npcResolver;
    private final EditSupport support;

    NpcEditCommandHandler(
            NpcStorage storage,
            NpcVisualManager visuals,
            Map<String, File> npcFileMap,
            Set<String> editOptions,
            BiFunction<String[], Integer, ResolvedNpc> npcResolver,
            EditSupport support
    ) {
        this.storage = storage;
        this.visuals = visuals;
        this.npcFileMap = npcFileMap;
        this.editOptions = editOptions;
        this.npcResolver = npcResolver;
        this.support = support;
    }

    void handleEdit(CommandSender sender, String[] args) {
        // At least three tokens are needed: the subcommand, one or more name tokens, and the
        // option.
        if (args.length < 3) {
            support.sendEditUsage(sender);
            return;
        }

        ResolvedNpc resolvedNpc = npcResolver.apply(args, 1);
        if (resolvedNpc == null) {
            support.send(sender, "NPC was not found. Use " + support.keyword("/fonpc list") + " to check names.");
            return;
        }

        // The name used up every remaining token, so no option was given.
        if (resolvedNpc.nextIndex() >= args.length) {
            support.sendEditUsage(sender);
            return;
        }

        // The option is lower-cased with Locale.ROOT before the lookup, so the set's entries are
        // compared in lower case.
        String option = args[resolvedNpc.nextIndex()].toLowerCase(Locale.ROOT);
        if (!editOptions.contains(option)) {
            support.sendEditUsage(sender);
            return;
        }

        String[] values = support.slice(args, resolvedNpc.nextIndex() + 1);
        // Action edits are saved only when handleActionEdit reports a change. This path sends no
        // confirmation and does no visual refresh.
        if (option.equals("actions")) {
            boolean changed = support.handleActionEdit(sender, resolvedNpc, values);
            if (changed) {
                storage.saveNpc(resolvedNpc.npcKey(), resolvedNpc.npcData(), npcFileMap);
            }
            return;
        }

        boolean changed = support.applyEditOption(sender, option, values, resolvedNpc.npcData());
        // When nothing changed, nothing is saved and the live NPC is left alone.
        if (!changed) {
            return;
        }

        storage.saveNpc(resolvedNpc.npcKey(), resolvedNpc.npcData(), npcFileMap);

        // Removing the visual first makes the following spawnOrUpdateNpc call build it fresh
        // rather than patch the existing one.
        boolean hardRefresh = requiresHardRefresh(option);
        if (hardRefresh) {
            visuals.removeNpc(resolvedNpc.npcKey());
        }

        final boolean spawned;
        if (isTransformOnly(option) && !hardRefresh) {
            // If the in-place update returns false, a full spawn or update is tried, so spawned is
            // false only when both attempts fail.
            boolean updatedInPlace = visuals.updateNpcTransform(resolvedNpc.npcKey(), resolvedNpc.npcData());
            spawned = updatedInPlace || visuals.spawnOrUpdateNpc(resolvedNpc.npcKey(), resolvedNpc.npcData());
        } else {
            spawned = visuals.spawnOrUpdateNpc(resolvedNpc.npcKey(), resolvedNpc.npcData());
        }

        if (spawned) {
            support.send(sender, "Updated " + support.keyword(resolvedNpc.npcData().getName()) + " with " + support.keyword(option) + ".");
        } else {
            // The data is already saved at this point, so a failure here affects only the live
            // visual, not the stored NPC.
            support.send(sender, "Updated and saved " + support.keyword(resolvedNpc.npcData().getName()) + " but failed to respawn it.");
        }
    }

    private boolean requiresHardRefresh(String option) {
        return option.equals("equipment")
                || option.equals("attribute")
                || option.equals("glow");
    }

    private boolean isTransformOnly(String option) {
        return option.equals("move_here")
                || option.equals("move_to")
                || option.equals("rotate");
    }

    /**
     * Uses a case-sensitive startsWith and sorts alphabetically. An empty prefix returns every
     * option.
     */
    List<String> completeEditOptionNames(String prefix) {
        return editOptions.stream()
                .filter(option -> option.startsWith(prefix))
                .sorted()
                .toList();
    }

    /**
     * An option outside the allowed set returns an empty list without consulting support.
     */
    List<String> completeEditOptionValues(String option, String[] values, ResolvedNpc resolvedNpc) {
        if (!editOptions.contains(option)) {
            return Collections.emptyList();
        }
        return support.completeEditOptionValues(option, values, resolvedNpc);
    }
}
