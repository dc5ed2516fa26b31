package me.norrerio.foNPC.visual;

import java.util.AbstractMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import me.norrerio.foNPC.model.NpcPose;
import me.norrerio.foNPC.model.NpcVisibilityMode;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class NpcVisualManager {

    private static final long TEXTURE_LOOKUP_SUCCESS_TTL_MILLIS = TimeUnit.MINUTES.toMillis(30L);
    private static final long TEXTURE_LOOKUP_FAILURE_TTL_MILLIS = TimeUnit.MINUTES.toMillis(2L);

    private final JavaPlugin plugin;
    private final NmsAccess nms;
    private long tablistRemoveDelayDefaultTicks;
    private long tablistRemoveDelayTextureOverrideTicks;
    private long tablistRemoveDelayUnsignedTextureUrlTicks;
    private final Map<String, CachedTextureLookup> textureLookupCache = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<Map.Entry<String, String>>> pendingTextureLookups = new ConcurrentHashMap<>();
    private final Set<String> pendingTextureRefreshTargets = ConcurrentHashMap.newKeySet();

    private record InfoSource(Object serverPlayer, Map.Entry<String, String> textureOverride, String skinStateKey) {}

    private record CachedTextureLookup(Map.Entry<String, String> texture, long expiresAtMillis) {
        private boolean isExpired(long now) {
            return now >= expiresAtMillis;
        }
    }

    /**
     * Texture entries carry the texture value as key and the signature as value. Order matters
     * here: a signed immediate texture wins and refreshes the cache, then any cached success, then
     * an unsigned immediate texture, and otherwise the fallback. This method never waits for a
     * lookup; results arrive later through refreshAction.
     */
    private Map.Entry<String, String> resolveTextureEntryNonBlocking(String skinInput,
                                                                    Map.Entry<String, String> immediate,
                                                                    Map.Entry<String, String> fallback,
                                                                    String refreshTarget, Runnable refreshAction) {
        if (skinInput == null || skinInput.isBlank()) {
            return fallback;
        }

        String cacheKey = buildTextureLookupCacheKey(skinInput);
        Map.Entry<String, String> immediateEntry = immutableTextureEntry(immediate);
        if (isUsableTextureEntry(immediateEntry) && hasSignedTexture(immediateEntry)) {
            cacheTextureLookup(cacheKey, immediateEntry);
            return immediateEntry;
        }

        CachedTextureLookup cached = getCachedTextureLookup(cacheKey);
        // Only a successful cached lookup short-circuits here; a cached failure falls through so
        // an unsigned immediate texture can still be used.
        if (cached != null && isUsableTextureEntry(cached.texture())) {
            return cached.texture();
        }

        // An unsigned immediate texture is usable, but a signed one is still looked up in the background.
        if (isUsableTextureEntry(immediateEntry)) {
            if (cached == null) {
                requestTextureLookupAsync(cacheKey, skinInput, refreshTarget, refreshAction);
            }
            return isUsableTextureEntry(fallback) ? fallback : immediateEntry;
        }

        // A cached entry with no texture is a recorded failure. No new lookup starts until it
        // expires, so a bad input is retried at most once every two minutes.
        if (cached != null) {
            return fallback;
        }

        requestTextureLookupAsync(cacheKey, skinInput, refreshTarget, refreshAction);
        return fallback;
    }

    private void requestTextureLookupAsync(String cacheKey, String skinInput,
                                           String refreshTarget, Runnable refreshAction) {
        // computeIfAbsent shares one in-flight lookup per cache key, so concurrent callers for the
        // same skin start a single blocking resolve. supplyAsync without an executor runs it on
        // the common ForkJoinPool, off the server thread.
        CompletableFuture<Map.Entry<String, String>> future = pendingTextureLookups.computeIfAbsent(cacheKey,
                key -> CompletableFuture.supplyAsync(() -> immutableTextureEntry(
                                nms.resolveTextureEntryFromSkinInputBlocking(skinInput)))
                        .exceptionally(error -> null)
                        .whenComplete((result, error) -> {
                            // Caching before removing the pending entry means a caller that no
                            // longer sees a pending lookup finds the result in the cache instead
                            // of starting another one. Errors were mapped to null above, so
                            // failures are cached with the short TTL.
                            cacheTextureLookup(cacheKey, result);
                            pendingTextureLookups.remove(cacheKey);
                        }));

        if (refreshTarget == null || refreshAction == null) {
            return;
        }

        // This callback runs on whichever thread completes the future, so the refresh is handed to
        // the main thread through the scheduler.
        future.whenComplete((result, error) -> {
            // Failed lookups never trigger a refresh.
            if (!isUsableTextureEntry(result)) {
                return;
            }
            // Only one refresh per target may be queued at a time.
            if (!pendingTextureRefreshTargets.add(refreshTarget)) {
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                try {
                    refreshAction.run();
                } finally {
                    // Cleared in finally so an exception in refreshAction does not block every
                    // later refresh for this target.
                    pendingTextureRefreshTargets.remove(refreshTarget);
                }
            });
        });
    }

    private CachedTextureLookup getCachedTextureLookup(String cacheKey) {
        CachedTextureLookup cached = textureLookupCache.get(cacheKey);
        if (cached == null) {
            return null;
        }
        // The two-argument remove only drops this exact stale entry, not one that another thread
        // stored in the meantime.
        if (cached.isExpired(System.currentTimeMillis())) {
            textureLookupCache.remove(cacheKey, cached);
            return null;
        }
        return cached;
    }

    /**
     * A null or blank-keyed entry is stored as a failure. For example, a success cached at time t
     * expires at t + 1,800,000 ms, and a failure expires at t + 120,000 ms.
     */
    private void cacheTextureLookup(String cacheKey, Map.Entry<String, String> textureEntry) {
        Map.Entry<String, String> stored = immutableTextureEntry(textureEntry);
        if (stored == null) {
            // Do not overwrite a still valid successful lookup with a failure.
            CachedTextureLookup existing = getCachedTextureLookup(cacheKey);
            if (existing != null && isUsableTextureEntry(existing.texture())) {
                return;
            }
        }
        long ttl = stored == null ? TEXTURE_LOOKUP_FAILURE_TTL_MILLIS : TEXTURE_LOOKUP_SUCCESS_TTL_MILLIS;
        textureLookupCache.put(cacheKey, new CachedTextureLookup(stored, System.currentTimeMillis() + ttl));
    }

    /**
     * The prefixes keep URL inputs and player names in separate key spaces. Names are lowercased
     * with Locale.ROOT so "Steve" and "steve" share one entry regardless of the server locale.
     */
    private String buildTextureLookupCacheKey(String skinInput) {
        if (skinInput == null || skinInput.isBlank()) {
            return "";
        }
        String normalized = skinInput.trim();
        if (isTextureUrlSkin(normalized)) {
            return "url:" + normalizeTextureUrl(normalized);
        }
        return "player:" + normalized.toLowerCase(Locale.ROOT);
    }

    private boolean hasSignedTexture(Map.Entry<String, String> textureEntry) {
        return textureEntry != null
                && textureEntry.getValue() != null
                && !textureEntry.getValue().isBlank();
    }

    private boolean isUsableTextureEntry(Map.Entry<String, String> textureEntry) {
        return textureEntry != null
                && textureEntry.getKey() != null
                && !textureEntry.getKey().isBlank();
    }

    /**
     * Returns null for any entry without a usable texture value, so null consistently means "no
     * texture". A blank signature is kept as is.
     */
    private Map.Entry<String, String> immutableTextureEntry(Map.Entry<String, String> textureEntry) {
        if (!isUsableTextureEntry(textureEntry)) {
            return null;
        }
        return new AbstractMap.SimpleImmutableEntry<String, String>(
                textureEntry.getKey(),
                textureEntry.getValue()
        );
    }

    private Map.Entry<String, String> immutableTextureEntry(String textureValue, String textureSignature) {
        if (textureValue == null || textureValue.isBlank()) {
            return null;
        }
        return new AbstractMap.SimpleImmutableEntry<String, String>(textureValue, textureSignature);
    }

    /**
     * NPCs are visible only within the same world. In PERMISSION_REQUIRED mode, a missing or blank
     * permission hides the NPC from everyone; every other mode shows it to all players in the
     * world.
     */
    private boolean canViewerSee(RuntimeNpc runtime, Player viewer) {
        World viewerWorld = viewer.getWorld();
        if (viewerWorld == null || runtime.worldName == null || !runtime.worldName.equals(viewerWorld.getName())) {
            return false;
        }
        NpcVisibilityMode mode = runtime.data.getVisibilityMode();
        if (mode != NpcVisibilityMode.PERMISSION_REQUIRED) {
            return true;
        }
        String permission = runtime.data.getVisibilityPermission();
        if (permission == null || permission.isBlank()) {
            return false;
        }
        return viewer.hasPermission(permission);
    }

    /**
     * The checks run in order: hide if no longer visible, spawn if not yet shown, then respawn on
     * a placeholder skin change or when forced. The placeholder check is skipped when forced
     * because the respawn records the new state anyway.
     */
    private void syncViewer(RuntimeNpc runtime, Player viewer, boolean forceRespawn) {
        UUID playerId = viewer.getUniqueId();
        boolean shouldSee = canViewerSee(runtime, viewer);
        if (!shouldSee) {
            if (runtime.viewers.contains(playerId)) {
                despawnForViewer(runtime, viewer);
            }
            return;
        }
        if (!runtime.viewers.contains(playerId)) {
            spawnForViewer(runtime, viewer);
            return;
        }
        // Placeholder skins are respawned when their resolved state changed for this viewer.
        if (!forceRespawn && runtime.skinUsesPlaceholders) {
            String currentSkinState = resolvePlaceholderSkinStateKey(runtime, viewer);
            String previousSkinState = runtime.viewerSkinState.get(playerId);
            if (!Objects.equals(previousSkinState, currentSkinState)) {
                despawnForViewer(runtime, viewer);
                spawnForViewer(runtime, viewer);
                return;
            }
        }
        if (forceRespawn) {
            despawnForViewer(runtime, viewer);
            spawnForViewer(runtime, viewer);
        }
    }

    private void spawnForViewer(RuntimeNpc runtime, Player viewer) {
        if (runtime.serverPlayer == null) {
            return;
        }
        // Entity state is applied first so the packets built below reflect current data.
        applyEntityState(runtime);

        boolean isPlayerEntity = runtime.isPlayerEntity();
        InfoSource infoSource = null;
        Map.Entry<String, String> packetBuildTextureOverride = null;
        Object addInfoPacket = null;
        if (isPlayerEntity) {
            infoSource = buildInfoSourcePlayer(runtime, viewer);
            if (infoSource == null || infoSource.serverPlayer() == null) {
                if (shouldDebugSkin(runtime)) {
                    skinDebug("Info source player is null for NPC '" + runtime.data.getName() + "' viewer='"
                            + viewer.getName() + "'.");
                }
                // The viewer is not added to viewers on any early return, so the next sync retries
                // the spawn.
                return;
            }
            packetBuildTextureOverride = infoSource.textureOverride();
            addInfoPacket = nms.buildPlayerInfoAddPacket(infoSource.serverPlayer(), packetBuildTextureOverride, viewer);
        }

        Object addEntityPacket = nms.buildAddEntityPacket(runtime.serverPlayer);
        if (addEntityPacket == null || (isPlayerEntity && addInfoPacket == null)) {
            // The failure is logged once until a successful spawn resets the flag, so a broken
            // spawn does not warn on every sync.
            if (!runtime.spawnFailureLogged) {
                runtime.spawnFailureLogged = true;
                plugin.getLogger().warning("Failed building spawn packets for NPC '" + runtime.data.getName()
                        + "' (viewer=" + viewer.getName() + ", infoPacket=" + (addInfoPacket != null || !isPlayerEntity)
                        + ", entityPacket=" + (addEntityPacket != null) + ").");
                plugin.getLogger().warning("NMS diagnostics: " + nms.getAvailabilityDebug());
                if (isPlayerEntity) {
                    plugin.getLogger().warning("PlayerInfo diagnostics: " + nms.getLastPlayerInfoAddDebug());
                }
                plugin.getLogger().warning("AddEntity diagnostics: " + nms.getLastAddEntityDebug());
            }
            return;
        }

        runtime.spawnFailureLogged = false;
        if (isPlayerEntity && shouldDebugSkin(runtime)) {
            UUID infoSourceUuid = nms.getEntityUuid(infoSource.serverPlayer());
            skinDebug("Spawning NPC '" + runtime.data.getName() + "' for viewer='" + viewer.getName()
                    + "', infoSourceTexture=" + nms.describeProfileTextureState(infoSource.serverPlayer())
                    + ", infoOverrideTexture=" + (infoSource.textureOverride() != null)
                    + ", infoSourceUuid=" + infoSourceUuid
                    + ", runtimeEntityUuid=" + runtime.entityUuid
                    + ", playerInfoPath=" + nms.getLastPlayerInfoAddDebug()
                    + ", entityTexture=" + nms.describeProfileTextureState(runtime.serverPlayer));
        }
        // For player entities the player info packet is sent before the entity packet, so the
        // client knows the profile when the entity appears.
        if (isPlayerEntity) {
            nms.sendPlayerInfoAddPacket(viewer, addInfoPacket, infoSource.serverPlayer(), infoSource.textureOverride());
        }
        nms.sendPacket(viewer, addEntityPacket);

        Object scalePacket = nms.buildScaleAttributesPacket(runtime.serverPlayer, runtime.data.getScale());
        if (scalePacket != null) {
            nms.sendPacket(viewer, scalePacket);
        }
        Object metadataPacket = nms.buildEntityMetadataPacket(runtime.serverPlayer, runtime.entityId);
        if (metadataPacket != null) {
            nms.sendPacket(viewer, metadataPacket);
        }
        Object equipmentPacket = nms.buildSetEquipmentPacket(runtime.entityId, runtime.data.getEquipment());
        if (equipmentPacket != null) {
            nms.sendPacket(viewer, equipmentPacket);
        }

        float yaw = runtime.data.getYaw();
        float pitch = runtime.data.getPitch();
        Object teleportPacket = nms.buildTeleportPacket(runtime.serverPlayer);
        Object bodyRotatePacket = nms.buildBodyRotationPacket(runtime.serverPlayer, yaw, pitch);
        Object rotateHeadPacket = nms.buildRotateHeadPacket(runtime.serverPlayer, yaw);
        // A teleport packet already carries rotation, so body rotation is only a fallback. Head
        // yaw is sent separately in both cases.
        if (teleportPacket != null) {
            nms.sendPacket(viewer, teleportPacket);
        } else if (bodyRotatePacket != null) {
            nms.sendPacket(viewer, bodyRotatePacket);
        }
        if (rotateHeadPacket != null) {
            nms.sendPacket(viewer, rotateHeadPacket);
        }

        // The seat is sent after the NPC entity so the passengers packet can refer to both.
        syncSittingVehicleForViewer(runtime, viewer);
        runtime.viewers.add(viewer.getUniqueId());
        // Any older removal task for this viewer is cancelled before a new one may be scheduled
        // below.
        cancelPendingTabListRemoval(runtime, viewer.getUniqueId());
        if (isPlayerEntity && runtime.skinUsesPlaceholders) {
            // The recorded state is what syncViewer compares against to detect a placeholder skin
            // change.
            runtime.viewerSkinState.put(viewer.getUniqueId(), infoSource.skinStateKey());
        } else {
            runtime.viewerSkinState.remove(viewer.getUniqueId());
        }

        // Hidden NPCs are removed from the tab list after a delay so the client can load the skin first.
        if (isPlayerEntity && !runtime.data.isShowInTab()) {
            UUID npcUuid = runtime.entityUuid;
            UUID viewerId = viewer.getUniqueId();
            long removeDelayTicks = resolveTabListRemoveDelayTicks(runtime, infoSource);
            if (shouldDebugSkin(runtime)) {
                skinDebug("Scheduling tablist removal for NPC '" + runtime.data.getName() + "' viewer='"
                        + viewer.getName() + "' delayTicks=" + removeDelayTicks + ", unsignedTextureOverride="
                        + hasUnsignedTextureOverride(infoSource.textureOverride()));
            }
            // The array lets the lambda compare itself against the map entry. taskRef[0] is
            // assigned right after scheduling, before the task's first run.
            BukkitTask[] taskRef = new BukkitTask[1];
            BukkitTask scheduled = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                BukkitTask current = runtime.pendingTabListRemoveTasks.get(viewerId);
                // Skip when this task was cancelled or replaced in the meantime.
                if (current == null || current != taskRef[0]) {
                    return;
                }
                runtime.pendingTabListRemoveTasks.remove(viewerId);
                // These are rechecked at run time because the viewer may have left, been
                // despawned, or showInTab may have been turned on during the delay.
                if (viewer.isOnline() && runtime.viewers.contains(viewerId) && !runtime.data.isShowInTab()) {
                    Object removeInfo = nms.buildPlayerInfoRemovePacket(npcUuid);
                    if (removeInfo != null) {
                        nms.sendPacket(viewer, removeInfo);
                    }
                }
            }, removeDelayTicks);
            taskRef[0] = scheduled;
            runtime.pendingTabListRemoveTasks.put(viewerId, scheduled);
        }
    }

    /**
     * An unsigned texture override gets its own delay, a signed override another, and no override
     * uses the default.
     */
    private long resolveTabListRemoveDelayTicks(RuntimeNpc runtime, InfoSource infoSource) {
        if (runtime == null || runtime.data == null) {
            return tablistRemoveDelayDefaultTicks;
        }
        Map.Entry<String, String> textureOverride = infoSource == null ? null : infoSource.textureOverride();
        if (textureOverride != null && textureOverride.getKey() != null && !textureOverride.getKey().isBlank()) {
            if (hasUnsignedTextureOverride(textureOverride)) {
                return tablistRemoveDelayUnsignedTextureUrlTicks;
            }
            return tablistRemoveDelayTextureOverrideTicks;
        }
        return tablistRemoveDelayDefaultTicks;
    }

    private boolean hasUnsignedTextureOverride(Map.Entry<String, String> textureOverride) {
        if (textureOverride == null) {
            return false;
        }
        String value = textureOverride.getKey();
        if (value == null || value.isBlank()) {
            return false;
        }
        String signature = textureOverride.getValue();
        return signature == null || signature.isBlank();
    }

    private void despawnForViewer(RuntimeNpc runtime, Player viewer) {
        if (runtime.serverPlayer == null) {
            return;
        }
        // Cancelled first so a delayed tab-list removal cannot fire after the NPC is gone.
        cancelPendingTabListRemoval(runtime, viewer.getUniqueId());
        removeSittingVehicleForViewer(runtime, viewer);
        Object removeEntity = nms.buildRemoveEntityPacket(runtime.entityId);
        if (removeEntity != null) {
            nms.sendPacket(viewer, removeEntity);
        }
        if (runtime.isPlayerEntity()) {
            Object removeInfo = nms.buildPlayerInfoRemovePacket(runtime.entityUuid);
            if (removeInfo != null) {
                nms.sendPacket(viewer, removeInfo);
            }
        }
        runtime.viewers.remove(viewer.getUniqueId());
        runtime.viewerSkinState.remove(viewer.getUniqueId());
    }

    private void despawnForAllViewers(RuntimeNpc runtime) {
        cancelAllPendingTabListRemovals(runtime);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (runtime.viewers.contains(player.getUniqueId())) {
                despawnForViewer(runtime, player);
            }
        }
        // Clearing afterwards also drops viewers who are offline and so received no packets.
        runtime.viewers.clear();
    }

    private void cancelPendingTabListRemoval(RuntimeNpc runtime, UUID viewerId) {
        if (runtime == null || viewerId == null) {
            return;
        }
        BukkitTask pending = runtime.pendingTabListRemoveTasks.remove(viewerId);
        if (pending != null) {
            pending.cancel();
        }
    }

    private void cancelAllPendingTabListRemovals(RuntimeNpc runtime) {
        if (runtime == null || runtime.pendingTabListRemoveTasks.isEmpty()) {
            return;
        }
        for (BukkitTask pending : runtime.pendingTabListRemoveTasks.values()) {
            if (pending != null) {
                pending.cancel();
            }
        }
        runtime.pendingTabListRemoveTasks.clear();
    }

    private void syncSittingVehicleForViewer(RuntimeNpc runtime, Player viewer) {
        if (runtime == null || viewer == null || runtime.serverPlayer == null || runtime.data == null) {
            return;
        }
        if (runtime.data.getAttributePose() != NpcPose.SITTING) {
            removeSittingVehicleForViewer(runtime, viewer);
            return;
        }

        // The sitting pose is shown by mounting the NPC on a separate seat entity.
        Location seatLocation = runtime.data.toLocation();
        Object sittingVehicle = runtime.sittingVehicle;
        // The seat is created lazily once and reused for every viewer; an id of zero or less
        // counts as no seat.
        if (sittingVehicle == null || runtime.sittingVehicleId <= 0) {
            sittingVehicle = nms.createSittingVehicle(runtime.serverPlayer, seatLocation);
            runtime.sittingVehicle = sittingVehicle;
            runtime.sittingVehicleId = nms.getEntityId(sittingVehicle);
        }
        if (sittingVehicle == null || runtime.sittingVehicleId <= 0) {
            attributeDebug("Sitting vehicle create failed for NPC '" + runtime.data.getName() + "' viewer='"
                    + viewer.getName() + "'.");
            return;
        }

        nms.moveEntity(sittingVehicle, seatLocation);
        Object addSittingVehiclePacket = nms.buildAddEntityPacket(sittingVehicle);
        Object setPassengersPacket = nms.buildSetPassengersPacket(sittingVehicle, runtime.serverPlayer);
        // The seat must exist on the client before the passengers packet mounts the NPC on it.
        if (addSittingVehiclePacket != null) {
            nms.sendPacket(viewer, addSittingVehiclePacket);
        }
        if (setPassengersPacket != null) {
            nms.sendPacket(viewer, setPassengersPacket);
        }
        attributeDebug("Applied sitting vehicle NPC '" + runtime.data.getName() + "' viewer='"
                + viewer.getName() + "': seatId=" + runtime.sittingVehicleId
                + ", addSeatPacket=" + (addSittingVehiclePacket != null)
                + ", setPassengersPacket=" + (setPassengersPacket != null)
                + ", poseState=" + nms.describePoseState(runtime.serverPlayer));
    }

    /**
     * Only the viewer's copy is removed; runtime.sittingVehicle is kept for reuse.
     */
    private void removeSittingVehicleForViewer(RuntimeNpc runtime, Player viewer) {
        if (runtime == null || viewer == null || runtime.sittingVehicleId <= 0) {
            return;
        }
        Object removeVehicle = nms.buildRemoveEntityPacket(runtime.sittingVehicleId);
        if (removeVehicle != null) {
            nms.sendPacket(viewer, removeVehicle);
        }
    }

    private void updateLookAt(RuntimeNpc runtime) {
        Location npcLoc = runtime.data.toLocation();
        World world = npcLoc.getWorld();
        if (world == null) {
            return;
        }
        Player nearest = findNearestPlayer(world, npcLoc, runtime.data.getLookRange());
        if (nearest == null) {
            return;
        }

        Location target = nearest.getEyeLocation();
        double dx = target.getX() - npcLoc.getX();
        // Standard player eye height above the feet.
        double npcEyeY = npcLoc.getY() + 1.62;
        double dy = target.getY() - npcEyeY;
        double dz = target.getZ() - npcLoc.getZ();
        double xz = Math.sqrt(dx * dx + dz * dz);
        // The yaw convention has 0 facing +Z and -90 facing +X. For example, dx=1, dz=0 gives
        // atan2(-1, 0) = -90. For pitch, a target 1 block above at 1 block distance gives -45, so
        // looking up is negative.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, xz));

        // Changes of 1 degree or less are ignored to avoid sending packets for tiny movements.
        boolean changed = Math.abs(runtime.data.getYaw() - yaw) > 1.0F
                || Math.abs(runtime.data.getPitch() - pitch) > 1.0F;
        if (!changed) {
            return;
        }
        runtime.data.setYaw(yaw);
        runtime.data.setPitch(pitch);
        if (!nms.moveEntity(runtime.serverPlayer, runtime.data.toLocation())) {
            return;
        }

        Object teleportPacket = nms.buildTeleportPacket(runtime.serverPlayer);
        Object bodyRotatePacket = nms.buildBodyRotationPacket(runtime.serverPlayer, yaw, pitch);
        Object rotateHeadPacket = nms.buildRotateHeadPacket(runtime.serverPlayer, yaw);
        // If no rotation packet can be built, every viewer gets a full respawn instead.
        if (teleportPacket == null && bodyRotatePacket == null && rotateHeadPacket == null) {
            syncViewers(runtime, true);
            return;
        }
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (!runtime.viewers.contains(viewer.getUniqueId())) {
                continue;
            }
            if (teleportPacket != null) {
                nms.sendPacket(viewer, teleportPacket);
            }
            if (teleportPacket == null && bodyRotatePacket != null) {
                nms.sendPacket(viewer, bodyRotatePacket);
            }
            if (rotateHeadPacket != null) {
                nms.sendPacket(viewer, rotateHeadPacket);
            }
        }
    }

    /**
     * Squared distances avoid a square root. A player exactly at range still counts, and null
     * means nobody is in range. All players in the world are considered, not only those who can
     * see the NPC.
     */
    private Player findNearestPlayer(World world, Location source, double range) {
        Player nearest = null;
        double nearestDist = range * range;
        for (Player player : world.getPlayers()) {
            double dist = player.getLocation().distanceSquared(source);
            if (dist <= nearestDist) {
                nearestDist = dist;
                nearest = player;
            }
        }
        return nearest;
    }
}
