/*
 * Runs the action list an NPC has for a player's click, one action at a time, chaining each step
 * through callbacks so that WAIT actions can pause via the Bukkit scheduler and resume later.
 * execute gathers the ANY_CLICK actions followed by those for the specific click, applies a per
 * player and NPC cooldown, and can mark the interaction as busy until the chain ends. runQueue and
 * executeAction then advance index by index, and permission gates and random picks can end the
 * chain early. Two concurrent collections keyed by "playerUUID:lowercased npc key" hold the
 * cooldown and busy state, and the public cleanup methods prune them by that key shape.
 */
package me.norrerio.foNPC.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

import me.norrerio.foNPC.model.NpcAction;
import me.norrerio.foNPC.model.NpcActionType;
import me.norrerio.foNPC.model.NpcClickType;
import me.norrerio.foNPC.model.NpcData;
import me.norrerio.foNPC.movement.MovementProfile;
import me.norrerio.foNPC.movement.NpcMovementManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class NpcActionExecutor {

    /**
     * Caps how many EXECUTE_RANDOM_ACTION steps may chain into one another in a single pick. At
     * depth 8 the random step is skipped and the queue moves on, so random actions that target
     * random actions cannot recurse without end.
     */
    private static final int MAX_RANDOM_DEPTH = 8;

    private final JavaPlugin plugin;
    private final MessageService messages;
    private final NpcMovementManager movementManager;
    private final Function<String, MovementProfile> movementProfileResolver;
    /**
     * Interaction keys whose chain contains BLOCK_UNTIL_DONE and is still running. execute adds a
     * key, and the completion callback or a synchronous failure removes it.
     */
    private final Set<String> blockedInteractions = ConcurrentHashMap.newKeySet();
    /**
     * Epoch millisecond until which a key ignores clicks. Each accepted click overwrites its
     * entry, and only the cleanup and clear methods remove entries.
     */
    private final Map<String, Long> cooldownUntilByInteraction = new ConcurrentHashMap<>();

    public NpcActionExecutor(JavaPlugin plugin,
            MessageService messages,
            NpcMovementManager movementManager,
            Function<String, MovementProfile> movementProfileResolver) {
        this.plugin = plugin;
        this.messages = messages;
        this.movementManager = movementManager;
        // A null resolver becomes one that finds nothing, so handlePlayMovement reports a missing
        // profile instead of failing.
        this.movementProfileResolver = movementProfileResolver == null ? key -> null : movementProfileResolver;
    }

    public void execute(Player player, String npcKey, NpcData npcData, NpcClickType clickType) {
        if (player == null || npcData == null || npcKey == null || clickType == null || !player.isOnline()) {
            return;
        }

        List<NpcAction> queue = new ArrayList<>();
        // ANY_CLICK actions always come first, then those for the specific click. A click of type
        // ANY_CLICK does not add its list twice.
        queue.addAll(npcData.getActions(NpcClickType.ANY_CLICK));
        if (clickType != NpcClickType.ANY_CLICK) {
            queue.addAll(npcData.getActions(clickType));
        }
        if (queue.isEmpty()) {
            return;
        }

        String interactionKey = buildInteractionKey(player, npcKey);
        long cooldownMs = npcData.getInteractionCooldownMs();
        // Example: with a 1500 ms cooldown, a click at 10000 stores 11500. A click at 11000
        // returns early, while one at 11500 passes and stores 13000.
        if (cooldownMs > 0L) {
            long now = System.currentTimeMillis();
            long cooldownUntil = cooldownUntilByInteraction.getOrDefault(interactionKey, 0L);
            if (cooldownUntil > now) {
                return;
            }
            cooldownUntilByInteraction.put(interactionKey, now + cooldownMs);
        }

        // One BLOCK_UNTIL_DONE anywhere in the queue makes the whole chain exclusive. Set.add
        // returns false when the key is already present, so a second click while the chain is
        // still running, for example during a WAIT, is dropped.
        boolean shouldBlock = queue.stream().anyMatch(action -> action != null
                && action.getType() == NpcActionType.BLOCK_UNTIL_DONE);
        if (shouldBlock && !blockedInteractions.add(interactionKey)) {
            return;
        }

        // The callback releases the busy key once runQueue reaches the end, the player goes
        // offline, or a step terminates the chain. The catch only sees exceptions thrown on this
        // call stack, which means those raised before the first WAIT hands control to the
        // scheduler.
        try {
            runQueue(player, npcKey, npcData, queue, 0, () -> {
                if (shouldBlock) {
                    blockedInteractions.remove(interactionKey);
                }
            });
        } catch (RuntimeException exception) {
            if (shouldBlock) {
                blockedInteractions.remove(interactionKey);
            }
            messages.logWarning("Unhandled NPC action chain failure for '" + npcData.getName() + "': "
                    + exception.getMessage());
        }
    }

    private void runQueue(
            Player player,
            String npcKey,
            NpcData npcData,
            List<NpcAction> queue,
            int index,
            Runnable onComplete) {
        // Going offline mid chain ends it through onComplete, so the busy key is still released.
        if (!player.isOnline() || index >= queue.size()) {
            onComplete.run();
            return;
        }
        // Each step starts at random depth 0. onContinue recurses to the next index, while
        // onComplete is passed on as the terminate path.
        executeAction(
                player,
                npcKey,
                npcData,
                queue,
                index,
                0,
                () -> runQueue(player, npcKey, npcData, queue, index + 1, onComplete),
                onComplete);
    }

    private void executeAction(
            Player player,
            String npcKey,
            NpcData npcData,
            List<NpcAction> queue,
            int actionIndex,
            int randomDepth,
            Runnable onContinue,
            Runnable onTerminate) {
        // An out-of-range index, a null entry or a null type is skipped rather than ending the
        // chain.
        if (!player.isOnline() || actionIndex < 0 || actionIndex >= queue.size()) {
            onContinue.run();
            return;
        }

        NpcAction action = queue.get(actionIndex);
        if (action == null || action.getType() == null) {
            onContinue.run();
            return;
        }

        switch (action.getType()) {
            case WAIT -> {
                long ticks = parseWaitTicks(action.getValue());
                Bukkit.getScheduler().runTaskLater(plugin, onContinue, ticks);
            }
            case NEED_PERMISSION -> {
                // A failed gate calls onTerminate, which ends the whole queue, not just this step.
                if (passesPermissionGate(player, action.getValue())) {
                    onContinue.run();
                } else {
                    onTerminate.run();
                }
            }
            case EXECUTE_RANDOM_ACTION -> {
                if (randomDepth >= MAX_RANDOM_DEPTH) {
                    onContinue.run();
                    return;
                }
                List<Integer> options = parseRandomTargets(action.getValue(), queue.size(), actionIndex);
                if (options.isEmpty()) {
                    onContinue.run();
                    return;
                }
                // Example: targets "2,4" at index 0 give options [1,3], and one is picked
                // uniformly and run in place of this step. Both callbacks passed are onTerminate,
                // so after the picked action finishes the chain ends instead of returning to the
                // action after this one.
                int selected = options.get(ThreadLocalRandom.current().nextInt(options.size()));
                executeAction(player, npcKey, npcData, queue, selected, randomDepth + 1, onTerminate, onTerminate);
            }
            // This type is only a marker that execute reads, so here the chain simply moves on.
            case BLOCK_UNTIL_DONE -> onContinue.run();
            default -> {
                try {
                    // A failing action is logged and the chain continues with the next one.
                    executeImmediate(player, npcKey, npcData, action);
                } catch (RuntimeException exception) {
                    messages.logWarning(
                            "NPC action " + action.getType().key() + " failed for '" + npcData.getName() + "': "
                                    + exception.getMessage());
                }
                onContinue.run();
            }
        }
    }

    public void cleanupPlayer(UUID playerId) {
        if (playerId == null) {
            return;
        }
        // Keys are "uuid:npc", so the UUID plus colon prefix matches only this player's entries.
        String prefix = playerId.toString() + ":";
        blockedInteractions.removeIf(key -> key != null && key.startsWith(prefix));
        cooldownUntilByInteraction.keySet().removeIf(key -> key != null && key.startsWith(prefix));
    }

    public int clearCooldownsForPlayer(UUID playerId) {
        if (playerId == null) {
            return 0;
        }
        String prefix = playerId.toString() + ":";
        int before = cooldownUntilByInteraction.size();
        cooldownUntilByInteraction.keySet().removeIf(key -> key != null && key.startsWith(prefix));
        // The result is counted as a size difference. Entries added concurrently could make it
        // negative, and Math.max clamps that to 0.
        return Math.max(0, before - cooldownUntilByInteraction.size());
    }

    public int clearAllCooldowns() {
        int count = cooldownUntilByInteraction.size();
        cooldownUntilByInteraction.clear();
        return count;
    }

    public void cleanupNpc(String npcKey) {
        if (npcKey == null || npcKey.isBlank()) {
            return;
        }
        // The key is lowercased to match buildInteractionKey, and matching uses the suffix because
        // the player part varies.
        String suffix = ":" + npcKey.toLowerCase(Locale.ROOT);
        blockedInteractions.removeIf(key -> key != null && key.endsWith(suffix));
        cooldownUntilByInteraction.keySet().removeIf(key -> key != null && key.endsWith(suffix));
    }

    public void clearState() {
        blockedInteractions.clear();
        cooldownUntilByInteraction.clear();
    }

    private boolean passesPermissionGate(Player player, String rawValue) {
        String value = rawValue == null ? "" : rawValue.trim();
        if (value.isBlank()) {
            return true;
        }
        // A leading "!" inverts the check: "!vip.rank" passes only for players without vip.rank. A
        // bare "!" or a blank value lets everyone pass.
        boolean inverted = value.startsWith("!");
        String permission = inverted ? value.substring(1).trim() : value;
        if (permission.isBlank()) {
            return true;
        }
        boolean hasPermission = player.hasPermission(permission);
        return inverted ? !hasPermission : hasPermission;
    }

    private void executeImmediate(Player player, String npcKey, NpcData npcData, NpcAction action) {
        // Placeholders are filled in before the leading slash is stripped, so a player or NPC name
        // lands in the command text as is.
        String rawValue = action.getValue() == null ? "" : action.getValue();
        String value = applyPlaceholders(rawValue, player, npcData);
        switch (action.getType()) {
            case CONSOLE_COMMAND -> {
                String command = stripLeadingSlash(value);
                if (!command.isBlank()) {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                }
            }
            case PLAYER_COMMAND -> {
                String command = stripLeadingSlash(value);
                if (!command.isBlank()) {
                    player.performCommand(command);
                }
            }
            case PLAYER_COMMAND_AS_OP -> {
                String command = stripLeadingSlash(value);
                if (command.isBlank()) {
                    return;
                }
                // The op flag is granted only if the player lacked it. The finally block revokes
                // it even when the command throws, and a player who already had op keeps it.
                boolean wasOp = player.isOp();
                try {
                    if (!wasOp) {
                        player.setOp(true);
                    }
                    player.performCommand(command);
                } finally {
                    if (!wasOp) {
                        player.setOp(false);
                    }
                }
            }
            case MESSAGE -> player.sendMessage(ChatColor.translateAlternateColorCodes('&', value));
            case PLAY_SOUND -> playSound(player, value);
            case PLAY_MOVEMENT -> handlePlayMovement(player, npcKey, npcData, value);
            case STOP_MOVEMENT -> movementManager.stopMovement(npcKey);
            default -> {
            }
        }
    }

    private void handlePlayMovement(Player player, String npcKey, NpcData npcData, String value) {
        if (value == null || value.isBlank()) {
            return;
        }

        // The first token names the movement profile, and the remaining tokens go to
        // parseOverrides starting at index 1.
        String[] parts = value.trim().split("\\s+");
        if (parts.length == 0 || parts[0].isBlank()) {
            return;
        }

        MovementProfile profile = movementProfileResolver.apply(parts[0]);
        if (profile == null) {
            messages.send(player, "{bad}Movement profile not found{muted}: {theme}" + parts[0]);
            return;
        }

        Map<String, String> overrides = NpcMovementManager.parseOverrides(parts, 1);
        NpcMovementManager.StartResult start = movementManager.startMovement(npcKey, npcData, profile, overrides);
        if (!start.success()) {
            messages.send(player, "{bad}Could not start movement{muted}: {white}" + start.message());
            return;
        }

        for (String warning : start.warnings()) {
            messages.send(player, "{muted}Movement warning: {white}" + warning);
        }
    }

    private void playSound(Player player, String value) {
        // The format is "sound [volume] [pitch]". For example, "block.note_block.pling 0.5 2"
        // plays at volume 0.5 and pitch 2, and an unparsable number falls back to 1.
        String[] split = value.trim().split("\\s+");
        if (split.length == 0 || split[0].isBlank()) {
            return;
        }

        String sound = split[0];
        float volume = split.length >= 2 ? parseFloat(split[1], 1F) : 1F;
        float pitch = split.length >= 3 ? parseFloat(split[2], 1F) : 1F;

        try {
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (Exception ignored) {
            // Invalid sound names should never break interaction processing.
        }
    }

    private List<Integer> parseRandomTargets(String value, int actionCount, int currentIndex) {
        List<Integer> parsed = new ArrayList<>();
        // With no value, any later action in the queue may be picked, but never an earlier one.
        if (value == null || value.isBlank()) {
            for (int i = currentIndex + 1; i < actionCount; i++) {
                parsed.add(i);
            }
            return parsed;
        }

        // Semicolons and commas both separate 1-based positions. Example with 5 actions at index
        // 0: "1;3, 9,x" drops 1 because it is this step, keeps 3 as index 2, drops 9 as out of
        // range and x as not a number, giving [2]. Duplicates are kept, so listing a position
        // twice doubles its chance.
        String[] parts = value.replace(';', ',').split(",");
        for (String part : parts) {
            String trimmed = part.trim();
            if (trimmed.isBlank()) {
                continue;
            }
            Integer line = parseInteger(trimmed);
            if (line == null) {
                continue;
            }
            int index = line - 1;
            if (index >= 0 && index < actionCount && index != currentIndex) {
                parsed.add(index);
            }
        }
        return parsed;
    }

    /**
     * At 20 ticks per second, "5t" gives 5 ticks, "3s" or "3" gives 60, and "2m" gives 2400. A
     * blank, unparsable or negative value falls back to 20 ticks. The editor GUI reads a stored
     * wait through it too, so its dialog shows the ticks that the action will really wait.
     */
    public static long parseWaitTicks(String value) {
        if (value == null || value.isBlank()) {
            return 20L;
        }
        String trimmed = value.trim().toLowerCase(Locale.ROOT);
        long multiplier = 20L;
        String numberPart = trimmed;
        if (trimmed.endsWith("t")) {
            multiplier = 1L;
            numberPart = trimmed.substring(0, trimmed.length() - 1);
        } else if (trimmed.endsWith("s")) {
            multiplier = 20L;
            numberPart = trimmed.substring(0, trimmed.length() - 1);
        } else if (trimmed.endsWith("m")) {
            multiplier = 20L * 60L;
            numberPart = trimmed.substring(0, trimmed.length() - 1);
        }
        Integer parsed = parseInteger(numberPart);
        if (parsed == null || parsed < 0) {
            return 20L;
        }
        // parsed is an int but multiplier is a long, so the product is computed in long; "2m"
        // gives 2 × 1200 = 2400.
        return Math.max(0L, parsed * multiplier);
    }

    private String applyPlaceholders(String input, Player player, NpcData npcData) {
        // Both brace and percent forms are replaced, for the player name and the NPC name alike.
        return input
                .replace("{player}", player.getName())
                .replace("%player%", player.getName())
                .replace("%player_name%", player.getName())
                .replace("{npc}", npcData.getName())
                .replace("%npc%", npcData.getName())
                .replace("%npc_name%", npcData.getName());
    }

    private String stripLeadingSlash(String input) {
        if (input == null) {
            return "";
        }
        // Only one leading slash is removed, and surrounding whitespace is trimmed, so "/ say hi"
        // becomes "say hi".
        return input.startsWith("/") ? input.substring(1).trim() : input.trim();
    }

    private String buildInteractionKey(Player player, String npcKey) {
        // Because of the lowercasing, NPC keys that differ only in case share cooldown and busy
        // state.
        return player.getUniqueId() + ":" + npcKey.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns null instead of throwing for null, blank, non-numeric or out-of-range text, and
     * callers treat null as invalid input.
     */
    private static Integer parseInteger(String input) {
        try {
            return Integer.parseInt(input.trim());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Falls back to the given default for any text that does not parse as a float.
     */
    private float parseFloat(String input, float fallback) {
        try {
            return Float.parseFloat(input.trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
