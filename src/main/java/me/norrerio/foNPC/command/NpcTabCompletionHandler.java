/*
 * Builds tab completions for /fonpc. The first argument completes from the action set. Later
 * arguments are dispatched by action to the lifecycle, edit, movement and convert handlers, using
 * the lifecycle handler's longest-match resolution to tell where a multi-word NPC name ends. Any
 * exception is caught and logged, and an empty list is returned, so a completion failure never
 * reaches the command framework.
 */
package me.norrerio.foNPC.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

final class NpcTabCompletionHandler {

    private final JavaPlugin plugin;
    private final NpcLifecycleCommandHandler lifecycleHandler;
    private final NpcEditCommandHandler editHandler;
    private final NpcMovementCommandHandler movementHandler;
    private final NpcConvertCommandHandler convertHandler;
    private final Set<String> actions;

    NpcTabCompletionHandler(JavaPlugin plugin,
                            NpcLifecycleCommandHandler lifecycleHandler,
                            NpcEditCommandHandler editHandler,
                            NpcMovementCommandHandler movementHandler,
                            NpcConvertCommandHandler convertHandler,
                            Set<String> actions) {
        this.plugin = plugin;
        this.lifecycleHandler = lifecycleHandler;
        this.editHandler = editHandler;
        this.movementHandler = movementHandler;
        this.convertHandler = convertHandler;
        this.actions = actions;
    }

    List<String> onTabComplete(String[] args) {
        try {
            // For the first token, actions are filtered by the lower-cased prefix and sorted.
            if (args.length == 1) {
                String prefix = args[0].toLowerCase(Locale.ROOT);
                return actions.stream()
                        .filter(action -> action.startsWith(prefix))
                        .sorted()
                        .collect(Collectors.toList());
            }

            String action = args[0].toLowerCase(Locale.ROOT);
            // create takes a free-form new name, and reload and version take no arguments, so
            // nothing is suggested.
            if (action.equals("create")) {
                return Collections.emptyList();
            }
            if (action.equals("reload")
                || action.equals("version")) {
                return Collections.emptyList();
            }

            // Only the second token is completed, from online player names plus "all", matched
            // case-insensitively by prefix.
            if (action.equals("resetcooldown")) {
                if (args.length == 2) {
                    String prefix = args[1].toLowerCase(Locale.ROOT);
                    List<String> suggestions = Bukkit.getOnlinePlayers().stream()
                            .map(Player::getName)
                            .collect(Collectors.toCollection(ArrayList::new));
                    suggestions.add("all");

                    return suggestions.stream()
                            .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                            .sorted(String.CASE_INSENSITIVE_ORDER)
                            .collect(Collectors.toList());
                }
                return Collections.emptyList();
            }

            if (action.equals("copy")) {
                if (args.length == 2) {
                    return lifecycleHandler.completeNpcName(args[1].toLowerCase(Locale.ROOT));
                }

                // If a source NPC resolves, the rest is a free new name, so nothing is suggested.
                // Otherwise the whole typed remainder is treated as a partial source name, which
                // lets multi-word names complete.
                ResolvedNpc sourceNpc = lifecycleHandler.resolveExistingNpcFromArgs(args, 1);
                if (sourceNpc == null) {
                    String partialName = String.join(" ", slice(args, 1)).toLowerCase(Locale.ROOT);
                    return lifecycleHandler.completeNpcName(partialName);
                }

                return Collections.emptyList();
            }

            if (action.equals("convert")) {
                return convertHandler.completeConvert(args);
            }

            // Each of these takes a single NPC name spanning the rest of the arguments.
            if (action.equals("remove") || action.equals("info") || action.equals("teleport") || action.equals("debug")) {
                String partialName = String.join(" ", slice(args, 1)).toLowerCase(Locale.ROOT);
                return lifecycleHandler.completeNpcName(partialName);
            }

            if (action.equals("editor")) {
                String partialName = String.join(" ", slice(args, 1)).toLowerCase(Locale.ROOT);
                return lifecycleHandler.completeNpcName(partialName);
            }

            if (action.equals("edit")) {
                if (args.length == 2) {
                    return lifecycleHandler.completeNpcName(args[1].toLowerCase(Locale.ROOT));
                }

                // The typed tokens are split into NPC name, option and values, following the same
                // split handleEdit uses.
                ResolvedNpc resolvedNpc = lifecycleHandler.resolveExistingNpcFromArgs(args, 1);
                if (resolvedNpc == null) {
                    String partialName = String.join(" ", slice(args, 1)).toLowerCase(Locale.ROOT);
                    return lifecycleHandler.completeNpcName(partialName);
                }

                // The name took every token, e.g. edit Old Bob matching "Old Bob" gives nextIndex
                // 3. Every option name is offered.
                if (resolvedNpc.nextIndex() >= args.length) {
                    return editHandler.completeEditOptionNames("");
                }

                // Exactly one token follows the name, so it is completed as a partial option name.
                if (resolvedNpc.nextIndex() == args.length - 1) {
                    return editHandler.completeEditOptionNames(args[resolvedNpc.nextIndex()].toLowerCase(Locale.ROOT));
                }

                String option = args[resolvedNpc.nextIndex()].toLowerCase(Locale.ROOT);
                // Everything after the option is passed as its values, so the edit handler can
                // complete the last value in context.
                String[] values = slice(args, resolvedNpc.nextIndex() + 1);
                return editHandler.completeEditOptionValues(option, values, resolvedNpc);
            }

            if (action.equals("movement") || action.equals("start_movement") || action.equals("stop_movement") || action.equals("movement_status")) {
                return movementHandler.completeRootAction(action, args);
            }

            return Collections.emptyList();
        } catch (Exception exception) {
            // Only the exception message is logged, not the stack trace.
            plugin.getLogger().warning("Tab completion failed: " + exception.getMessage());
            return Collections.emptyList();
        }
    }

    private String[] slice(String[] input, int fromIndex) {
        // The guard returns an empty array when fromIndex is past the end, where copyOfRange would
        // throw.
        if (fromIndex >= input.length) {
            return new String[0];
        }
        return Arrays.copyOfRange(input, fromIndex, input.length);
    }
}
