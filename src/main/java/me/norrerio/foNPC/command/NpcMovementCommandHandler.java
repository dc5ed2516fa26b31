/*
 * Turns the arguments of the movement-related /fonpc commands into edits of stored movement
 * profiles and into start, stop and status calls on the movement manager, and supplies tab
 * completions for the same commands. Callers pass the full argument array: index 0 holds the root
 * action word, and each handler reads fixed positions after it and reports each outcome through
 * the message service. Profiles live in a shared mutable map keyed by normalized name. Each
 * successful create, delete, setting change or waypoint edit changes that map or a profile inside
 * it, then writes the whole map through the storage's saveAll. NPC names may span several tokens,
 * so NPC lookups go through the injected resolver, which reports the index of the first token
 * after the name.
 */
package me.norrerio.foNPC.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import me.norrerio.foNPC.movement.MovementProfile;
import me.norrerio.foNPC.movement.MovementSettings;
import me.norrerio.foNPC.movement.MovementWaypoint;
import me.norrerio.foNPC.movement.NpcMovementManager;
import me.norrerio.foNPC.movement.NpcMovementStorage;
import me.norrerio.foNPC.service.MessageService;
import me.norrerio.foNPC.util.NpcParsers;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Holds no state of its own beyond the injected collaborators; all profile state is the shared
 * map, which this class reads and changes in place.
 */
final class NpcMovementCommandHandler {
    /**
     * Offered in tab completion after /fonpc movement; filterPrefix sorts its output, so the order
     * listed here never reaches the player.
     */
    private static final List<String> MOVEMENT_SUBCOMMANDS = List.of(
            "list", "create", "delete", "info", "set", "waypoint"
    );
    /**
     * Setting keys suggested both for movement set and as key= overrides of start_movement; only
     * completion reads this list, while validation happens in MovementSettings.applyInput.
     */
    private static final List<String> MOVEMENT_SETTINGS = List.of(
            "speed",
            "loop",
            "yaw",
            "pathfinding",
            "round_path",
            "round_radius",
            "sample_distance",
            "arrival_tolerance",
            "fall_speed_multiplier",
            "pause_on_waypoint_ticks"
    );
    /**
     * Gates the waypoint action before the profile lookup and also feeds completion; Set.of has no
     * fixed iteration order, which filterPrefix hides by sorting.
     */
    private static final Set<String> WAYPOINT_SUBCOMMANDS = Set.of(
            "list", "add", "insert", "set", "remove", "move", "clear"
    );

    private final MessageService messages;
    /**
     * Keyed by the form NpcMovementStorage.normalizeKey returns, mutated in place here and
     * persisted as a whole after each change.
     */
    private final Map<String, MovementProfile> movementProfiles;
    private final NpcMovementStorage movementStorage;
    private final NpcMovementManager movementManager;
    /**
     * Given the argument array and the index where the NPC name starts, returns the resolved NPC
     * with the index of the token after its name, or null when nothing matches.
     */
    private final BiFunction<String[], Integer, ResolvedNpc> npcResolver;
    /**
     * Receives a lower-cased prefix that may contain spaces and returns the matching NPC names.
     */
    private final Function<String, List<String>> npcNameCompleter;

    NpcMovementCommandHandler(MessageService messages,
                              Map<String, MovementProfile> movementProfiles,
                              NpcMovementStorage movementStorage,
                              NpcMovementManager movementManager,
                              BiFunction<String[], Integer, ResolvedNpc> npcResolver,
                              Function<String, List<String>> npcNameCompleter) {
        this.messages = messages;
        this.movementProfiles = movementProfiles;
        this.movementStorage = movementStorage;
        this.movementManager = movementManager;
        this.npcResolver = npcResolver;
        this.npcNameCompleter = npcNameCompleter;
    }

    /**
     * Dispatches on args[1], matched case-insensitively; a missing or unknown subcommand prints
     * the full movement usage instead of an error.
     */
    void handleMovement(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sendMovementUsage(sender);
            return;
        }

        String subcommand = args[1].toLowerCase(Locale.ROOT);
        switch (subcommand) {
            case "list" -> handleMovementList(sender);
            case "create" -> handleMovementCreate(sender, args);
            case "delete" -> handleMovementDelete(sender, args);
            case "info" -> handleMovementInfo(sender, args);
            case "set" -> handleMovementSet(sender, args);
            case "waypoint" -> handleMovementWaypoint(sender, args);
            default -> sendMovementUsage(sender);
        }
    }

    void handleStartMovement(CommandSender sender, String[] args) {
        // Three tokens are the minimum (action, a one-token NPC name, movement name), but a longer
        // name needs more, which the check after resolution catches.
        if (args.length < 3) {
            send(sender, "Usage: " + keyword("/fonpc start_movement <npc> <movement> [key=value ...]"));
            return;
        }

        // Because the name can span tokens, the movement name is read at whatever index the
        // resolver reports; a name that consumes every token leaves no movement name and gets the
        // usage reply.
        ResolvedNpc resolvedNpc = npcResolver.apply(args, 1);
        if (resolvedNpc == null || resolvedNpc.nextIndex() >= args.length) {
            send(sender, "Usage: " + keyword("/fonpc start_movement <npc> <movement> [key=value ...]"));
            return;
        }

        String movementName = args[resolvedNpc.nextIndex()];
        MovementProfile profile = findProfile(movementName);
        if (profile == null) {
            send(sender, "Movement " + keyword(movementName) + " was not found.");
            return;
        }

        // Everything after the movement name is read as key=value overrides: for start_movement
        // guard patrol speed=1.5, a resolver reporting nextIndex 2 makes patrol the movement and
        // parsing start at index 3.
        Map<String, String> overrides = NpcMovementManager.parseOverrides(args, resolvedNpc.nextIndex() + 1);
        NpcMovementManager.StartResult result = movementManager.startMovement(
                resolvedNpc.npcKey(),
                resolvedNpc.npcData(),
                profile,
                overrides
        );
        // A failed start reports only the manager's message; warnings are printed only on success,
        // before the confirmation line.
        if (!result.success()) {
            send(sender, "Failed to start movement: " + result.message());
            return;
        }

        for (String warning : result.warnings()) {
            send(sender, "Movement override warning: " + warning);
        }
        send(sender, "Started movement " + keyword(profile.getName())
                + " on " + keyword(resolvedNpc.npcData().getName()) + ".");
    }

    void handleStopMovement(CommandSender sender, String[] args) {
        if (args.length < 2) {
            send(sender, "Usage: " + keyword("/fonpc stop_movement <npc>"));
            return;
        }

        ResolvedNpc resolvedNpc = npcResolver.apply(args, 1);
        // Unlike start_movement, a failed resolution here is reported as an unknown NPC rather
        // than with the usage text.
        if (resolvedNpc == null) {
            send(sender, "NPC was not found.");
            return;
        }

        // The boolean separates stopping an active run from an NPC that had none, so the reply can
        // tell the two apart.
        if (movementManager.stopMovement(resolvedNpc.npcKey())) {
            send(sender, "Stopped movement for " + keyword(resolvedNpc.npcData().getName()) + ".");
        } else {
            send(sender, keyword(resolvedNpc.npcData().getName()) + " is not currently moving.");
        }
    }

    void handleMovementStatus(CommandSender sender, String[] args) {
        if (args.length < 2) {
            send(sender, "Usage: " + keyword("/fonpc movement_status <npc>"));
            return;
        }

        ResolvedNpc resolvedNpc = npcResolver.apply(args, 1);
        if (resolvedNpc == null) {
            send(sender, "NPC was not found.");
            return;
        }

        // Every field printed below comes from this one returned status object.
        NpcMovementManager.MovementStatus status = movementManager.getStatus(resolvedNpc.npcKey());
        if (!status.running()) {
            send(sender, keyword(resolvedNpc.npcData().getName()) + " is currently " + keyword("stopped") + ".");
            return;
        }

        // A direction of zero counts as forward.
        String directionLabel = status.direction() >= 0 ? "forward" : "backward";
        // Converts the zero-based index to a one-based display clamped to 1..pointCount: index 0
        // of 5 shows 1/5, index 7 of 5 shows 5/5, a negative index shows 1, and with zero points
        // min wins and it shows 0/0.
        int pointIndexDisplay = Math.min(status.pointCount(), Math.max(1, status.pointIndex() + 1));
        send(sender, "Movement status for "
                + keyword(resolvedNpc.npcData().getName()) + ": profile=" + keyword(status.movementName())
                + ", loop=" + keyword(status.loopMode().key())
                + ", yaw=" + keyword(status.yawMode().key())
                + ", speed=" + keyword(fmt(status.speed()) + "x")
                + ", point=" + keyword(pointIndexDisplay + "/" + status.pointCount())
                + ", direction=" + keyword(directionLabel)
                + ", wait_ticks=" + keyword(String.valueOf(status.waitTicksRemaining())));
    }

    /**
     * The action is matched exactly as given, without lower-casing, and any other action gets no
     * suggestions.
     */
    List<String> completeRootAction(String action, String[] args) {
        return switch (action) {
            case "movement" -> completeMovement(args);
            case "start_movement" -> completeStartMovement(args);
            case "stop_movement" -> completeStopMovement(args);
            case "movement_status" -> completeMovementStatus(args);
            default -> Collections.emptyList();
        };
    }

    private void handleMovementList(CommandSender sender) {
        if (movementProfiles.isEmpty()) {
            send(sender, "No movement profiles saved. Use " + keyword("/fonpc movement create <name>") + ".");
            return;
        }

        // Joins display names sorted ignoring case, separated by the message service's muted
        // comma; the emptiness check above guarantees the reduce has a value, so the fallback only
        // covers an empty stream.
        String names = movementProfiles.values().stream()
                .map(MovementProfile::getName)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .map(this::keyword)
                .reduce((left, right) -> left + messages.guiText("{muted}, ") + right)
                .orElse(keyword("<empty>"));

        send(sender, "Movement profiles: " + names);
    }

    private void handleMovementCreate(CommandSender sender, String[] args) {
        if (args.length < 3) {
            send(sender, "Usage: " + keyword("/fonpc movement create <name>"));
            return;
        }

        String rawName = args[2];
        // normalizeKey returns null for names it rejects; the accepted form becomes both the map
        // key and the profile's stored name, so the confirmation shows the key, not the raw input.
        String key = NpcMovementStorage.normalizeKey(rawName);
        if (key == null) {
            send(sender, "Movement name must match " + keyword("[a-z0-9_-]{1,64}") + ".");
            return;
        }

        // Duplicates are found by normalized key, so two inputs that normalize alike count as the
        // same profile.
        if (movementProfiles.containsKey(key)) {
            send(sender, "Movement " + keyword(rawName) + " already exists.");
            return;
        }

        // The map is updated before saving so the new profile is part of what saveAll writes;
        // saveAll always receives the whole map, not just the new entry.
        movementProfiles.put(key, new MovementProfile(key));
        movementStorage.saveAll(movementProfiles);
        send(sender, "Created movement profile " + keyword(key) + ".");
    }

    private void handleMovementDelete(CommandSender sender, String[] args) {
        if (args.length < 3) {
            send(sender, "Usage: " + keyword("/fonpc movement delete <name>"));
            return;
        }

        // Lookup and removal use separate keys: the profile is found by normalizing the input,
        // then removed under the normalized form of its stored name.
        MovementProfile profile = findProfile(args[2]);
        if (profile == null) {
            send(sender, "Movement " + keyword(args[2]) + " was not found.");
            return;
        }

        String key = NpcMovementStorage.normalizeKey(profile.getName());
        // Either a name that fails to normalize or a removal that finds nothing gives the same
        // not-found reply, and nothing is saved.
        if (key == null || movementProfiles.remove(key) == null) {
            send(sender, "Movement " + keyword(args[2]) + " was not found.");
            return;
        }

        movementStorage.saveAll(movementProfiles);
        send(sender, "Deleted movement profile " + keyword(profile.getName()) + ".");
    }

    private void handleMovementInfo(CommandSender sender, String[] args) {
        if (args.length < 3) {
            send(sender, "Usage: " + keyword("/fonpc movement info <name>"));
            return;
        }

        MovementProfile profile = findProfile(args[2]);
        if (profile == null) {
            send(sender, "Movement " + keyword(args[2]) + " was not found.");
            return;
        }

        MovementSettings settings = profile.getSettings();
        // Prints the waypoint count and every setting on one line; decimal settings go through
        // fmt, so they always show two places.
        send(sender, "Movement " + keyword(profile.getName())
                + ": waypoints=" + keyword(String.valueOf(profile.getWaypoints().size()))
                + ", speed=" + keyword(fmt(settings.getSpeedMultiplier()) + "x")
                + ", loop=" + keyword(settings.getLoopMode().key())
                + ", yaw=" + keyword(settings.getYawMode().key())
                + ", pathfinding=" + keyword(String.valueOf(settings.isPathfinding()))
                + ", round_path=" + keyword(String.valueOf(settings.isRoundPath()))
                + ", round_radius=" + keyword(fmt(settings.getRoundRadius()))
                + ", sample_distance=" + keyword(fmt(settings.getSampleDistance()))
                + ", arrival_tolerance=" + keyword(fmt(settings.getArrivalTolerance()))
                + ", fall_speed_multiplier=" + keyword(fmt(settings.getFallSpeedMultiplier()))
                + ", pause_on_waypoint_ticks=" + keyword(String.valueOf(settings.getPauseOnWaypointTicks())));
    }

    private void handleMovementSet(CommandSender sender, String[] args) {
        // Expects args[2] as profile, args[3] as setting and args[4] as value; later tokens are
        // ignored, so only the first word of a spaced value reaches applyInput.
        if (args.length < 5) {
            send(sender, "Usage: " + keyword("/fonpc movement set <name> <setting> <value>"));
            return;
        }

        MovementProfile profile = findProfile(args[2]);
        if (profile == null) {
            send(sender, "Movement " + keyword(args[2]) + " was not found.");
            return;
        }

        // applyInput validates and applies in one call, returning null on success or the message
        // to show; the settings object changes in place, so saving the whole map afterwards stores
        // it.
        String error = profile.getSettings().applyInput(args[3], args[4]);
        if (error != null) {
            send(sender, error);
            return;
        }

        movementStorage.saveAll(movementProfiles);
        send(sender, "Updated " + keyword(args[3]) + " for " + keyword(profile.getName()) + ".");
    }

    private void handleMovementWaypoint(CommandSender sender, String[] args) {
        // The layout is args[2] action, args[3] profile name and args[4] onward action parameters,
        // so even list and clear need four tokens.
        if (args.length < 4) {
            sendMovementWaypointUsage(sender);
            return;
        }

        String waypointAction = args[2].toLowerCase(Locale.ROOT);
        // Checking the action before the profile means a mistyped action yields the usage text,
        // not a not-found message.
        if (!WAYPOINT_SUBCOMMANDS.contains(waypointAction)) {
            sendMovementWaypointUsage(sender);
            return;
        }

        MovementProfile profile = findProfile(args[3]);
        if (profile == null) {
            send(sender, "Movement " + keyword(args[3]) + " was not found.");
            return;
        }

        switch (waypointAction) {
            case "list" -> handleWaypointList(sender, profile);
            case "add" -> handleWaypointAdd(sender, profile, args);
            case "insert" -> handleWaypointInsert(sender, profile, args);
            case "set" -> handleWaypointSet(sender, profile, args);
            case "remove" -> handleWaypointRemove(sender, profile, args);
            case "move" -> handleWaypointMove(sender, profile, args);
            case "clear" -> handleWaypointClear(sender, profile);
            default -> sendMovementWaypointUsage(sender);
        }
    }

    private void handleWaypointList(CommandSender sender, MovementProfile profile) {
        if (profile.getWaypoints().isEmpty()) {
            send(sender, "Movement " + keyword(profile.getName()) + " has no waypoints.");
            return;
        }

        send(sender, "Waypoints for " + keyword(profile.getName()) + ":");
        // Positions are printed one-based to match the indices that insert, set, remove and move
        // accept.
        for (int i = 0; i < profile.getWaypoints().size(); i++) {
            MovementWaypoint waypoint = profile.getWaypoints().get(i);
            send(sender, keyword(String.valueOf(i + 1)) + ". x=" + keyword(fmt(waypoint.getX()))
                    + ", y=" + keyword(fmt(waypoint.getY()))
                    + ", z=" + keyword(fmt(waypoint.getZ()))
                    + ", wait_ticks=" + keyword(String.valueOf(waypoint.getWaitTicks())));
        }
    }

    private void handleWaypointAdd(CommandSender sender, MovementProfile profile, String[] args) {
        MovementWaypoint waypoint;
        // Seven or more tokens mean explicit coordinates in args[4..6] plus optional wait ticks in
        // args[7], defaulting to 0. Fewer tokens switch to capturing the sender's position, so a
        // player typing add route 5 6 gets 5 read as wait ticks and 6 ignored.
        if (args.length >= 7) {
            waypoint = parseWaypoint(args[4], args[5], args[6], args.length >= 8 ? args[7] : "0");
            if (waypoint == null) {
                send(sender, "x, y, z and wait_ticks must be valid numbers.");
                return;
            }
        } else {
            if (!(sender instanceof Player player)) {
                send(sender, "Usage: " + keyword("/fonpc movement waypoint add <name> <x> <y> <z> [wait_ticks]")
                        + " or " + keyword("/fonpc movement waypoint add <name> [wait_ticks]")
                        + " (player-only auto capture).");
                return;
            }

            // Omitted wait ticks default to 0; a value that fails to parse or is negative is
            // refused.
            Integer waitTicks = args.length >= 5 ? NpcParsers.parseInt(args[4]) : Integer.valueOf(0);
            if (waitTicks == null || waitTicks < 0) {
                send(sender, "wait_ticks must be a valid number.");
                return;
            }

            // Only the player's x, y and z are kept; world, yaw and pitch are not stored in the
            // waypoint.
            Location playerLocation = player.getLocation();
            waypoint = new MovementWaypoint(
                    playerLocation.getX(),
                    playerLocation.getY(),
                    playerLocation.getZ(),
                    waitTicks
            );
        }

        // Appends at the end, so the size reported next is the one-based position of the new
        // waypoint.
        profile.getWaypoints().add(waypoint);
        movementStorage.saveAll(movementProfiles);
        send(sender, "Added waypoint " + keyword(String.valueOf(profile.getWaypoints().size()))
                + " to " + keyword(profile.getName()) + ".");
    }

    private void handleWaypointInsert(CommandSender sender, MovementProfile profile, String[] args) {
        // Needs the index in args[4] and coordinates in args[5..7]; wait ticks in args[8] are
        // optional and default to 0.
        if (args.length < 8) {
            send(sender, "Usage: " + keyword("/fonpc movement waypoint insert <name> <index> <x> <y> <z> [wait_ticks]"));
            return;
        }

        Integer index = NpcParsers.parseInt(args[4]);
        // One past the current size is allowed and appends: with 3 waypoints, index 4 becomes
        // add(3, waypoint), the new last entry.
        int maxIndex = profile.getWaypoints().size() + 1;
        if (index == null || index < 1 || index > maxIndex) {
            send(sender, "Index must be between " + keyword("1") + " and " + keyword(String.valueOf(maxIndex)) + ".");
            return;
        }

        MovementWaypoint waypoint = parseWaypoint(args[5], args[6], args[7], args.length >= 9 ? args[8] : "0");
        if (waypoint == null) {
            send(sender, "x, y, z and wait_ticks must be valid numbers.");
            return;
        }

        // Converts the one-based index to a zero-based position, pushing the entry there and every
        // later one back by one.
        profile.getWaypoints().add(index - 1, waypoint);
        movementStorage.saveAll(movementProfiles);
        send(sender, "Inserted waypoint at " + keyword(String.valueOf(index))
                + " in " + keyword(profile.getName()) + ".");
    }

    private void handleWaypointSet(CommandSender sender, MovementProfile profile, String[] args) {
        if (args.length < 8) {
            send(sender, "Usage: " + keyword("/fonpc movement waypoint set <name> <index> <x> <y> <z> [wait_ticks]"));
            return;
        }

        // Checked before the index so an empty profile gets its own message instead of an
        // impossible 1..0 range.
        if (profile.getWaypoints().isEmpty()) {
            send(sender, "Movement " + keyword(profile.getName()) + " has no waypoints to set.");
            return;
        }

        Integer index = NpcParsers.parseInt(args[4]);
        if (index == null || index < 1 || index > profile.getWaypoints().size()) {
            send(sender, "Index must be between " + keyword("1")
                    + " and " + keyword(String.valueOf(profile.getWaypoints().size())) + ".");
            return;
        }

        MovementWaypoint waypoint = parseWaypoint(args[5], args[6], args[7], args.length >= 9 ? args[8] : "0");
        if (waypoint == null) {
            send(sender, "x, y, z and wait_ticks must be valid numbers.");
            return;
        }

        // Replaces the whole waypoint, wait ticks included, which fall back to 0 when args[8] is
        // omitted.
        profile.getWaypoints().set(index - 1, waypoint);
        movementStorage.saveAll(movementProfiles);
        send(sender, "Updated waypoint " + keyword(String.valueOf(index))
                + " in " + keyword(profile.getName()) + ".");
    }

    private void handleWaypointRemove(CommandSender sender, MovementProfile profile, String[] args) {
        if (args.length < 5) {
            send(sender, "Usage: " + keyword("/fonpc movement waypoint remove <name> <index>"));
            return;
        }

        // As in set, an empty list is reported before the index is parsed.
        if (profile.getWaypoints().isEmpty()) {
            send(sender, "Movement " + keyword(profile.getName()) + " has no waypoints to remove.");
            return;
        }

        Integer index = NpcParsers.parseInt(args[4]);
        if (index == null || index < 1 || index > profile.getWaypoints().size()) {
            send(sender, "Index must be between " + keyword("1")
                    + " and " + keyword(String.valueOf(profile.getWaypoints().size())) + ".");
            return;
        }

        // Later waypoints shift forward, so each of their displayed numbers drops by one.
        profile.getWaypoints().remove(index - 1);
        movementStorage.saveAll(movementProfiles);
        send(sender, "Removed waypoint " + keyword(String.valueOf(index))
                + " from " + keyword(profile.getName()) + ".");
    }

    private void handleWaypointMove(CommandSender sender, MovementProfile profile, String[] args) {
        if (args.length < 6) {
            send(sender, "Usage: " + keyword("/fonpc movement waypoint move <name> <from> <to>"));
            return;
        }

        // With one waypoint the only valid pair is 1 to 1, and with none there is no valid pair,
        // so the command is refused early.
        if (profile.getWaypoints().size() < 2) {
            send(sender, "Need at least " + keyword("2") + " waypoints to move indices.");
            return;
        }

        Integer from = NpcParsers.parseInt(args[4]);
        Integer to = NpcParsers.parseInt(args[5]);
        if (from == null || to == null
                || from < 1 || from > profile.getWaypoints().size()
                || to < 1 || to > profile.getWaypoints().size()) {
            send(sender, "Indices must be between " + keyword("1")
                    + " and " + keyword(String.valueOf(profile.getWaypoints().size())) + ".");
            return;
        }

        // Uses equals because == on boxed Integers compares identity outside the small cached
        // range.
        if (from.equals(to)) {
            send(sender, "Source and destination index are the same.");
            return;
        }

        // Removing first shrinks the list, so to-1 is the final position: [A,B,C,D] with from 1,
        // to 3 becomes [B,C,D], then [B,C,A,D], leaving A third. to is at most the old size, which
        // is still a valid add position after the removal.
        MovementWaypoint moved = profile.getWaypoints().remove(from - 1);
        profile.getWaypoints().add(to - 1, moved);
        movementStorage.saveAll(movementProfiles);
        send(sender, "Moved waypoint " + keyword(String.valueOf(from))
                + " to " + keyword(String.valueOf(to))
                + " in " + keyword(profile.getName()) + ".");
    }

    private void handleWaypointClear(CommandSender sender, MovementProfile profile) {
        // Takes no index or confirmation, and saves even when the list was already empty.
        profile.getWaypoints().clear();
        movementStorage.saveAll(movementProfiles);
        send(sender, "Cleared all waypoints in " + keyword(profile.getName()) + ".");
    }

    /**
     * Returns null if any of the four values fails to parse, letting each caller print one shared
     * error; no range check happens here.
     */
    private MovementWaypoint parseWaypoint(String xRaw, String yRaw, String zRaw, String waitTicksRaw) {
        Double x = NpcParsers.parseDouble(xRaw);
        Double y = NpcParsers.parseDouble(yRaw);
        Double z = NpcParsers.parseDouble(zRaw);
        Integer waitTicks = NpcParsers.parseInt(waitTicksRaw);
        if (x == null || y == null || z == null || waitTicks == null) {
            return null;
        }
        return new MovementWaypoint(x, y, z, waitTicks);
    }

    /**
     * Every name lookup goes through normalizeKey, so inputs that normalize alike find the same
     * profile and input it rejects is simply not found.
     */
    private MovementProfile findProfile(String input) {
        String normalized = NpcMovementStorage.normalizeKey(input);
        if (normalized == null) {
            return null;
        }

        return movementProfiles.get(normalized);
    }

    /**
     * In completion the token being typed is the last element, so args.length tells which position
     * is being completed.
     */
    private List<String> completeMovement(String[] args) {
        if (args.length == 2) {
            return filterPrefix(MOVEMENT_SUBCOMMANDS, args[1]);
        }

        String subcommand = args[1].toLowerCase(Locale.ROOT);
        return switch (subcommand) {
            case "delete", "info" -> args.length == 3 ? completeProfileNames(args[2]) : Collections.emptyList();
            case "set" -> {
                if (args.length == 3) {
                    yield completeProfileNames(args[2]);
                }
                if (args.length == 4) {
                    yield filterPrefix(MOVEMENT_SETTINGS, args[3]);
                }
                if (args.length == 5) {
                    // The typed setting is normalized before choosing value hints; settings
                    // without a case below, such as round_radius and pause_on_waypoint_ticks, get
                    // no suggestions.
                    String setting = MovementSettings.normalizeKey(args[3]);
                    if (setting == null) {
                        yield Collections.emptyList();
                    }
                    yield switch (setting) {
                        case "speed" -> filterPrefix(
                                List.of("0.5", "1.0", "1.25", "1.5", "2.0"),
                                args[4]
                        );
                        case "loop" -> filterPrefix(List.of("loop", "once", "ping_pong"), args[4]);
                        case "yaw" -> filterPrefix(List.of("face_path", "face_next", "fixed"), args[4]);
                        case "pathfinding" -> filterPrefix(List.of("on", "off"), args[4]);
                        case "round_path" -> filterPrefix(List.of("on", "off"), args[4]);
                        case "sample_distance" -> filterPrefix(List.of("0.20", "0.25", "0.30", "0.40"), args[4]);
                        case "arrival_tolerance" -> filterPrefix(List.of("0.10", "0.15", "0.20"), args[4]);
                        case "fall_speed_multiplier" -> filterPrefix(List.of("1.0", "1.25", "1.5", "1.75", "2.0"), args[4]);
                        default -> Collections.emptyList();
                    };
                }
                yield Collections.emptyList();
            }
            case "waypoint" -> completeWaypointCommand(args);
            default -> Collections.emptyList();
        };
    }

    private List<String> completeWaypointCommand(String[] args) {
        if (args.length == 3) {
            // Copied into a list because filterPrefix takes a List; its sorting gives a stable
            // order despite Set.of.
            return filterPrefix(new ArrayList<>(WAYPOINT_SUBCOMMANDS), args[2]);
        }

        if (args.length == 4) {
            return completeProfileNames(args[3]);
        }

        // From the fifth token on, hints need the named profile so index ranges follow its current
        // waypoint count.
        String action = args[2].toLowerCase(Locale.ROOT);
        MovementProfile profile = findProfile(args[3]);
        if (profile == null) {
            return Collections.emptyList();
        }

        return switch (action) {
            // Insert offers one past the last index, matching the append case that
            // handleWaypointInsert accepts.
            case "insert" -> args.length == 5
                    ? completeIndices(args[4], 1, profile.getWaypoints().size() + 1)
                    : Collections.emptyList();
            case "set", "remove" -> args.length == 5
                    ? completeIndices(args[4], 1, profile.getWaypoints().size())
                    : Collections.emptyList();
            // Both from and to draw on the same range, one token each.
            case "move" -> {
                if (args.length == 5) {
                    yield completeIndices(args[4], 1, profile.getWaypoints().size());
                }
                if (args.length == 6) {
                    yield completeIndices(args[5], 1, profile.getWaypoints().size());
                }
                yield Collections.emptyList();
            }
            // add, list and clear get no suggestions past the profile name.
            default -> Collections.emptyList();
        };
    }

    private List<String> completeStartMovement(String[] args) {
        if (args.length == 2) {
            return completeNpcNames(args[1]);
        }

        // A null resolution means the tokens so far do not yet name an NPC, so all of them are
        // rejoined with spaces and completed as one multi-word prefix.
        ResolvedNpc resolvedNpc = npcResolver.apply(args, 1);
        if (resolvedNpc == null) {
            String partialName = String.join(" ", Arrays.copyOfRange(args, 1, args.length))
                    .toLowerCase(Locale.ROOT);
            return completeNpcNames(partialName);
        }

        // nextIndex points at the last token, or past it when the name took in the trailing empty
        // token, so the user is typing the movement name.
        if (resolvedNpc.nextIndex() >= args.length - 1) {
            return completeProfileNames(args[args.length - 1]);
        }

        // Past the movement name each token is completed as a setting key ending in '=', e.g. sp
        // becomes speed=; keys already used earlier are offered again.
        String token = args[args.length - 1].toLowerCase(Locale.ROOT);
        return filterPrefix(MOVEMENT_SETTINGS.stream().map(setting -> setting + "=").toList(), token);
    }

    private List<String> completeStopMovement(String[] args) {
        if (args.length < 2) {
            return Collections.emptyList();
        }

        // NPC names may contain spaces, so every token after the action is rejoined into one
        // prefix.
        String partialName = String.join(" ", Arrays.copyOfRange(args, 1, args.length))
                .toLowerCase(Locale.ROOT);
        return completeNpcNames(partialName);
    }

    private List<String> completeMovementStatus(String[] args) {
        // Shares stop_movement's completion because both take only an NPC name.
        return completeStopMovement(args);
    }

    private List<String> completeNpcNames(String prefix) {
        // Null becomes empty and the text is lower-cased, so the completer always gets a non-null
        // lower-case prefix.
        String normalizedPrefix = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        return npcNameCompleter.apply(normalizedPrefix);
    }

    private List<String> completeProfileNames(String prefix) {
        String normalizedPrefix = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        // Matches ignoring case on the display name but returns names as stored, sorted ignoring
        // case.
        return movementProfiles.values().stream()
                .map(MovementProfile::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(normalizedPrefix))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /**
     * Builds decimal strings from min to max inclusive and keeps those starting with the prefix:
     * min 1, max 12 and prefix 1 give 1, 10, 11, 12. max below min, as with set on an empty
     * profile, gives nothing.
     */
    private List<String> completeIndices(String prefix, int min, int max) {
        if (max < min) {
            return Collections.emptyList();
        }

        // The prefix is compared as typed, since digits have no case.
        String normalizedPrefix = prefix == null ? "" : prefix;
        List<String> out = new ArrayList<>();
        for (int i = min; i <= max; i++) {
            String value = String.valueOf(i);
            if (value.startsWith(normalizedPrefix)) {
                out.add(value);
            }
        }
        return out;
    }

    /**
     * Matches ignoring case but sorts by natural String order, so the result order does not depend
     * on the input list's order.
     */
    private List<String> filterPrefix(List<String> values, String prefix) {
        String normalizedPrefix = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(normalizedPrefix))
                .sorted(Comparator.naturalOrder())
                .toList();
    }

    private void sendMovementUsage(CommandSender sender) {
        send(sender, "Movement commands: "
                + keyword("/fonpc movement list") + ", "
                + keyword("/fonpc movement create <name>") + ", "
                + keyword("/fonpc movement delete <name>") + ", "
                + keyword("/fonpc movement info <name>") + ", "
                + keyword("/fonpc movement set <name> <setting> <value>") + ", "
                + keyword("/fonpc movement waypoint <list|add|insert|set|remove|move|clear> ...") + ".");
    }

    private void sendMovementWaypointUsage(CommandSender sender) {
        send(sender, "Waypoint commands: "
                + keyword("/fonpc movement waypoint list <name>") + ", "
                + keyword("add <name> <x> <y> <z> [wait_ticks]") + " or "
                + keyword("add <name> [wait_ticks]") + ", "
                + keyword("insert <name> <index> <x> <y> <z> [wait_ticks]") + ", "
                + keyword("set <name> <index> <x> <y> <z> [wait_ticks]") + ", "
                + keyword("remove <name> <index>") + ", "
                + keyword("move <name> <from> <to>") + ", "
                + keyword("clear <name>") + ".");
    }

    /**
     * All replies and highlighted fragments come from MessageService; this class only assembles
     * the text.
     */
    private void send(CommandSender sender, String message) {
        messages.send(sender, message);
    }

    private String keyword(String text) {
        return messages.keyword(text);
    }

    /**
     * Locale.US forces a dot decimal separator whatever the server's default locale, and %.2f
     * always gives two places, so 1.5 prints as 1.50.
     */
    private String fmt(double value) {
        return String.format(Locale.US, "%.2f", value);
    }
}
