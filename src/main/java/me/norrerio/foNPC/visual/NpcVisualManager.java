package me.norrerio.foNPC.visual;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import me.norrerio.foNPC.model.NpcData;
import me.norrerio.foNPC.util.NpcPlaceholderResolver;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds the packet-side state of every NPC, keyed by NPC key, plus a reverse map from entity id to
 * NPC key. npcRuntimeMap, entityNpcKeyMap and noSampleWarned are plain HashMaps with no locking
 * here. Only the texture lookup maps are concurrent.
 */
public final class NpcVisualManager {

    private static final String MIRROR_SKIN_TOKEN = "@mirror";
    private static final String TEXTURE_URL_PREFIX = "https://textures.minecraft.net/texture/";
    /**
     * Defaults in server ticks, 20 ticks being one second at normal tick rate. Profiles carrying a
     * texture get longer delays: 80 ticks is 4 s and 120 ticks is 6 s.
     */
    private static final long TABLIST_REMOVE_DELAY_DEFAULT_TICKS = 20L;
    private static final long TABLIST_REMOVE_DELAY_TEXTURE_OVERRIDE_TICKS = 80L;
    private static final long TABLIST_REMOVE_DELAY_UNSIGNED_TEXTURE_URL_TICKS = 120L;
    /**
     * A successful lookup is reused for 30 minutes. A failed one expires after 2 minutes, so a
     * failed skin is retried far sooner than a good one is refreshed.
     */
    private static final long TEXTURE_LOOKUP_SUCCESS_TTL_MILLIS = TimeUnit.MINUTES.toMillis(30L);
    private static final long TEXTURE_LOOKUP_FAILURE_TTL_MILLIS = TimeUnit.MINUTES.toMillis(2L);
    private static final String MINESKIN_GENERATE_URL = "https://api.mineskin.org/generate/url?v2=true";

    private record CachedTextureLookup(Map.Entry<String, String> texture, long expiresAtMillis) {
        /**
         * Expiry is inclusive: an entry whose expiresAtMillis equals now already counts as
         * expired.
         */
        private boolean isExpired(long now) {
            return now >= expiresAtMillis;
        }
    }

    private final JavaPlugin plugin;
    private final NmsAccess nms;
    private long tablistRemoveDelayDefaultTicks;
    private long tablistRemoveDelayTextureOverrideTicks;
    private long tablistRemoveDelayUnsignedTextureUrlTicks;
    private final Map<String, RuntimeNpc> npcRuntimeMap = new HashMap<>();
    private final Map<Integer, String> entityNpcKeyMap = new HashMap<>();
    private final Set<String> noSampleWarned = new HashSet<>();
    private final Map<String, CachedTextureLookup> textureLookupCache = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<Map.Entry<String, String>>> pendingTextureLookups = new ConcurrentHashMap<>();
    private final Set<String> pendingTextureRefreshTargets = ConcurrentHashMap.newKeySet();

    public NpcVisualManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.nms = new NmsAccess(plugin);
        reloadSettings();
    }

    public boolean supportsNonPlayerEntityTypes() {
        return nms.supportsNonPlayerEntityTypes();
    }

    public void reloadSettings() {
        tablistRemoveDelayDefaultTicks = readTablistDelayTicks(
                "tablist.remove_delay.default_ticks", TABLIST_REMOVE_DELAY_DEFAULT_TICKS);
        tablistRemoveDelayTextureOverrideTicks = readTablistDelayTicks(
                "tablist.remove_delay.signed_texture_ticks", TABLIST_REMOVE_DELAY_TEXTURE_OVERRIDE_TICKS);
        tablistRemoveDelayUnsignedTextureUrlTicks = readTablistDelayTicks(
                "tablist.remove_delay.unsigned_texture_ticks", TABLIST_REMOVE_DELAY_UNSIGNED_TEXTURE_URL_TICKS);
    }

    private void skinDebug(String message) {
    }

    /**
     * Every delay is clamped to at least 1 tick, so a zero or negative config value becomes 1. A
     * blank path skips the config and uses the clamped fallback.
     */
    private long readTablistDelayTicks(String path, long fallback) {
        if (path == null || path.isBlank()) {
            return Math.max(1L, fallback);
        }
        return Math.max(1L, plugin.getConfig().getLong(path, fallback));
    }

    private void attributeDebug(String message) {
    }

    private boolean shouldDebugSkin(RuntimeNpc runtime) {
        String skin = runtime.data == null ? null : runtime.data.getSkinName();
        return skin != null && !skin.isBlank();
    }

    /**
     * Returns false on a blank key or null data. The runtime entry stays in the map even when
     * ensureRuntime fails, so a later tick or update retries the spawn.
     */
    public boolean spawnOrUpdateNpc(String npcKey, NpcData npcData) {
        if (npcKey == null || npcKey.isBlank() || npcData == null) {
            return false;
        }

        RuntimeNpc runtime = npcRuntimeMap.computeIfAbsent(npcKey, ignored -> new RuntimeNpc(npcKey));
        runtime.data = npcData;
        if (!ensureRuntime(runtime)) {
            return false;
        }

        updateScoreboardState(runtime);
        syncViewers(runtime, true);
        return true;
    }

    /**
     * Despawn and scoreboard cleanup run before the entity id is unregistered. unregisterEntity
     * only drops the id if it still maps to this key.
     */
    public void removeNpc(String npcKey) {
        RuntimeNpc runtime = npcRuntimeMap.remove(npcKey);
        if (runtime == null) {
            return;
        }
        despawnForAllViewers(runtime);
        cleanupScoreboardState(runtime);
        unregisterEntity(runtime.entityId, npcKey);
    }

    public void removeAll() {
        // Iterates a copy because removeNpc removes from npcRuntimeMap. The final clear drops any
        // id mappings no runtime still owned.
        for (String key : new ArrayList<>(npcRuntimeMap.keySet())) {
            removeNpc(key);
        }
        entityNpcKeyMap.clear();
    }

    /**
     * Returns null for ids that belong to no NPC.
     */
    public String findNpcKeyByEntityId(int entityId) {
        return entityNpcKeyMap.get(entityId);
    }

    public void tickLookAtPlayers(Map<String, NpcData> npcMap) {
        tickLookAtPlayers(npcMap, null);
    }

    /**
     * Runs each tick. Viewers are synced without forced respawn, and look-at updates are skipped
     * for keys the predicate accepts.
     */
    public void tickLookAtPlayers(Map<String, NpcData> npcMap, Predicate<String> skipLookAtNpcKey) {
        if (npcMap == null || npcMap.isEmpty()) {
            return;
        }

        for (Map.Entry<String, NpcData> entry : npcMap.entrySet()) {
            String npcKey = entry.getKey();
            NpcData npcData = entry.getValue();
            if (npcKey == null || npcKey.isBlank() || npcData == null) {
                continue;
            }

            RuntimeNpc runtime = npcRuntimeMap.computeIfAbsent(npcKey, ignored -> new RuntimeNpc(npcKey));
            runtime.data = npcData;
            if (!ensureRuntime(runtime)) {
                continue;
            }
            updateScoreboardState(runtime);

            syncViewers(runtime, false);

            boolean shouldSkipLook = skipLookAtNpcKey != null && skipLookAtNpcKey.test(npcKey);
            if (npcData.isLookAtPlayer() && !shouldSkipLook) {
                updateLookAt(runtime);
            }
        }
    }

    /**
     * Forces a respawn for this one viewer across every NPC, for example after a join or world
     * change.
     */
    public void refreshViewer(Player viewer) {
        if (viewer == null || !viewer.isOnline()) {
            return;
        }
        for (RuntimeNpc runtime : npcRuntimeMap.values()) {
            if (runtime == null || runtime.data == null) {
                continue;
            }
            if (ensureRuntime(runtime)) {
                updateScoreboardState(runtime);
                syncViewer(runtime, viewer, true);
            }
        }
    }

    public boolean updateNpcTransform(String npcKey, NpcData npcData) {
        if (npcKey == null || npcKey.isBlank() || npcData == null) {
            return false;
        }

        RuntimeNpc runtime = npcRuntimeMap.computeIfAbsent(npcKey, ignored -> new RuntimeNpc(npcKey));
        runtime.data = npcData;
        // Passes false so ensureRuntime does not move the entity itself. Otherwise the transform
        // captured below would already equal the target and the relative move would carry no
        // delta. A rebuild still applies full state.
        if (!ensureRuntime(runtime, false) || runtime.serverPlayer == null) {
            return false;
        }

        Location targetLocation = runtime.data.toLocation();
        EntityTransform previousTransform = nms.captureEntityTransform(runtime.serverPlayer);
        if (!nms.moveEntity(runtime.serverPlayer, targetLocation)) {
            return false;
        }

        float yaw = runtime.data.getYaw();
        float pitch = runtime.data.getPitch();
        Object relativeMovePacket = nms.buildRelativeMovePacket(runtime.serverPlayer, previousTransform, targetLocation,
                yaw, pitch);
        // A teleport packet is built only when no relative move packet could be built.
        Object teleportPacket = relativeMovePacket == null
                ? nms.buildTeleportPacket(runtime.serverPlayer)
                : null;
        if (relativeMovePacket != null) {
            runtime.relativeMoveActiveLogged = true;
            runtime.relativeMoveFallbackWarned = false;
        } else {
            runtime.relativeMoveFallbackWarned = true;
            runtime.relativeMoveActiveLogged = false;
        }
        Object bodyRotatePacket = nms.buildBodyRotationPacket(runtime.serverPlayer, yaw, pitch);
        Object rotateHeadPacket = nms.buildRotateHeadPacket(runtime.serverPlayer, yaw);
        // With neither a move nor a teleport packet available, the NPC is fully respawned for all
        // viewers instead.
        if (relativeMovePacket == null && teleportPacket == null) {
            syncViewers(runtime, true);
            return true;
        }

        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (!runtime.viewers.contains(viewer.getUniqueId())) {
                continue;
            }
            if (relativeMovePacket != null) {
                nms.sendPacket(viewer, relativeMovePacket);
            } else if (teleportPacket != null) {
                nms.sendPacket(viewer, teleportPacket);
            } else if (bodyRotatePacket != null) {
                nms.sendPacket(viewer, bodyRotatePacket);
            }
            if (rotateHeadPacket != null) {
                nms.sendPacket(viewer, rotateHeadPacket);
            }
            // Any sitting vehicle is resent after each move so it follows the NPC for that viewer.
            syncSittingVehicleForViewer(runtime, viewer);
        }
        return true;
    }

    private boolean ensureRuntime(RuntimeNpc runtime) {
        return ensureRuntime(runtime, true);
    }

    /**
     * Returns true when a usable entity exists. It rebuilds the entity when any input it was built
     * from changes: world, profile, type, skin, placeholder use, or resolved texture.
     */
    private boolean ensureRuntime(RuntimeNpc runtime, boolean applyStateWhenUnchanged) {
        if (!nms.isAvailable()) {
            return false;
        }

        Location location = runtime.data.toLocation();
        if (location.getWorld() == null) {
            plugin.getLogger().warning("NPC '" + runtime.data.getName() + "' has no valid world.");
            return false;
        }

        EntityType entityType = resolveNpcEntityType(runtime.data);
        boolean isPlayerEntity = entityType == EntityType.PLAYER;
        String configuredSkin = runtime.data.getSkinName();
        // Placeholder skins and display names only matter for player NPCs. Other types always
        // record false here.
        boolean skinUsesPlaceholders = isPlayerEntity
                && NpcPlaceholderResolver.containsPlaceholder(configuredSkin);
        boolean displayNameUsesPlaceholders = isPlayerEntity
                && NpcPlaceholderResolver.containsPlaceholder(runtime.data.getDisplayName());
        ProfileIdentity profile = resolveProfileIdentity(runtime.key, runtime.data);
        String skinInput = configuredSkin == null ? "" : configuredSkin.trim();
        String normalizedSkinInput = isTextureUrlSkin(skinInput) ? normalizeTextureUrl(skinInput) : skinInput;
        // Player NPCs need an online player as packet context. The first online player is used,
        // and a player NPC cannot be built while nobody is online.
        Player sample = isPlayerEntity ? Bukkit.getOnlinePlayers().stream().findFirst().orElse(null) : null;
        // Texture lookup does not block. While a lookup is pending, the previously applied texture
        // is returned, so resolvedTextureChanged stays false until the result arrives.
        Map.Entry<String, String> configuredTexture = isPlayerEntity && !skinUsesPlaceholders
                && !normalizedSkinInput.isBlank() && !isMirrorSkin(normalizedSkinInput)
                ? resolveRuntimeTextureEntryNonBlocking(runtime, sample, profile.profileName(), normalizedSkinInput)
                : null;
        boolean resolvedTextureChanged = isPlayerEntity
                && !skinUsesPlaceholders
                && !normalizedSkinInput.isBlank()
                && !isMirrorSkin(normalizedSkinInput)
                && (!Objects.equals(runtime.skinTextureValue, configuredTexture == null ? null : configuredTexture.getKey())
                || !Objects.equals(runtime.skinTextureSignature, configuredTexture == null ? null : configuredTexture.getValue()));
        boolean requiresRebuild = runtime.serverPlayer == null
                || !Objects.equals(runtime.worldName, location.getWorld().getName())
                || !Objects.equals(runtime.profileName, profile.profileName())
                || !Objects.equals(runtime.profileUuid, profile.uuid())
                || runtime.entityType != entityType
                || !Objects.equals(runtime.skinName, configuredSkin)
                || runtime.skinUsesPlaceholders != skinUsesPlaceholders
                || runtime.displayNameUsesPlaceholders != displayNameUsesPlaceholders
                || resolvedTextureChanged;

        if (!requiresRebuild) {
            if (applyStateWhenUnchanged) {
                applyEntityState(runtime);
            }
            return true;
        }

        // Old entity teardown: its id mapping, viewer copies, scoreboard state and vehicle link go
        // before a new entity is created.
        unregisterEntity(runtime.entityId, runtime.key);
        despawnForAllViewers(runtime);
        cleanupScoreboardState(runtime);
        runtime.sittingVehicle = null;
        runtime.sittingVehicleId = -1;
        if (isPlayerEntity && sample == null) {
            // Set.add returns false for a key already warned, so the warning is logged once per
            // key. It is re-armed on the next successful rebuild.
            if (noSampleWarned.add(runtime.key)) {
                plugin.getLogger().warning("NPC '" + runtime.data.getName()
                        + "' could not spawn yet: no online players available for packet context.");
            }
            return false;
        }
        noSampleWarned.remove(runtime.key);

        Object runtimeEntity;
        if (isPlayerEntity) {
            // Stored before creation so the next resolvedTextureChanged check compares against
            // this texture. Cleared again below when the entity was built without it.
            runtime.skinTextureValue = configuredTexture == null ? null : configuredTexture.getKey();
            runtime.skinTextureSignature = configuredTexture == null ? null : configuredTexture.getValue();

            if (shouldDebugSkin(runtime)) {
                skinDebug("Rebuilding NPC '" + runtime.data.getName() + "' skin='" + skinInput
                        + "', profileUuid=" + profile.uuid()
                        + ", resolvedTexture=" + (configuredTexture != null)
                        + (configuredTexture != null ? ", valueLen=" + configuredTexture.getKey().length()
                        + ", hasSignature=" + (configuredTexture.getValue() != null
                        && !configuredTexture.getValue().isBlank()) : ""));
            }

            if (!skinInput.isBlank() && !isMirrorSkin(skinInput) && configuredTexture != null) {
                runtimeEntity = nms.createServerPlayer(sample, location, profile.uuid(), profile.profileName(), configuredTexture);
            } else {
                runtimeEntity = nms.createServerPlayer(sample, location, profile.uuid(), profile.profileName());
            }
            if (runtimeEntity == null) {
                plugin.getLogger().warning("Failed to create packet NPC for '" + runtime.data.getName() + "'.");
                return false;
            }
            if (!skinInput.isBlank() && !isMirrorSkin(skinInput) && configuredTexture != null) {
                // When the server uses a packet-only profile override, the runtime entity's
                // profile is left untouched.
                boolean skipRuntimeMutation = nms.shouldUsePacketOnlySkinProfileOverride();
                boolean applied = skipRuntimeMutation ? false : nms.applyTextureEntry(runtimeEntity, configuredTexture);
                if (shouldDebugSkin(runtime)) {
                    skinDebug("Runtime profile texture apply NPC '" + runtime.data.getName() + "': applied="
                            + applied + ", packetOnlyProfileOverride=" + skipRuntimeMutation
                            + ", packetOverrideWillBeUsed=true, state="
                            + nms.describeProfileTextureState(runtimeEntity));
                }
            } else {
                runtime.skinTextureValue = null;
                runtime.skinTextureSignature = null;
            }
        } else {
            if (!nms.supportsNonPlayerEntityTypes()) {
                plugin.getLogger().warning("NPC type '" + entityType.name().toLowerCase(Locale.ROOT)
                        + "' requires 1.21.5+ entity-factory path support on this server build.");
                return false;
            }
            runtime.skinTextureValue = null;
            runtime.skinTextureSignature = null;
            runtimeEntity = nms.createEntity(location, entityType);
            if (runtimeEntity == null) {
                plugin.getLogger().warning("Failed to create packet NPC for '" + runtime.data.getName()
                        + "' with type '" + entityType.name().toLowerCase(Locale.ROOT) + "'.");
                return false;
            }
        }

        // These fields are exactly what requiresRebuild compares on the next call. Per-viewer skin
        // state is cleared so every viewer is re-evaluated against the new entity.
        runtime.serverPlayer = runtimeEntity;
        runtime.entityType = entityType;
        runtime.entityId = nms.getEntityId(runtimeEntity);
        runtime.entityUuid = nms.getEntityUuid(runtimeEntity);
        runtime.profileName = profile.profileName();
        runtime.profileUuid = profile.uuid();
        runtime.worldName = location.getWorld().getName();
        runtime.skinName = configuredSkin;
        runtime.skinUsesPlaceholders = skinUsesPlaceholders;
        runtime.displayNameUsesPlaceholders = displayNameUsesPlaceholders;
        runtime.viewerSkinState.clear();
        registerEntity(runtime.entityId, runtime.key);
        applyEntityState(runtime);
        return true;
    }

    private void registerEntity(int entityId, String npcKey) {
        // Ids of zero or below are never recorded.
        if (entityId <= 0 || npcKey == null) {
            return;
        }
        entityNpcKeyMap.put(entityId, npcKey);
    }

    private void unregisterEntity(int entityId, String npcKey) {
        if (entityId <= 0) {
            return;
        }
        String mappedNpc = entityNpcKeyMap.get(entityId);
        if (mappedNpc == null) {
            return;
        }
        // A null key removes the mapping unconditionally. Otherwise it is removed only if it still
        // belongs to this NPC, so an id reused by another NPC is kept.
        if (npcKey == null || mappedNpc.equals(npcKey)) {
            entityNpcKeyMap.remove(entityId);
        }
    }

    private void applyEntityState(RuntimeNpc runtime) {
        Location location = runtime.data.toLocation();
        nms.moveEntity(runtime.serverPlayer, location);
        nms.applyRuntimeDisplayName(runtime.serverPlayer, runtime.data, runtime.isPlayerEntity());
        nms.setGlowing(runtime.serverPlayer, runtime.data.isGlowing());
        nms.setCollidable(runtime.serverPlayer, runtime.data.isCollidable());
        nms.applyAttributes(runtime.serverPlayer, runtime.data);
        // Fingerprint of the applied attributes. For example, pose key P, invisible, not shaking,
        // not on fire, scale 1.0 gives "P|true|false|false|1.0". Only a change to it triggers the
        // debug line.
        String attributeStateKey = runtime.data.getAttributePose().key()
                + "|" + runtime.data.isAttributeInvisible()
                + "|" + runtime.data.isAttributeShaking()
                + "|" + runtime.data.isAttributeOnFire()
                + "|" + runtime.data.getScale();
        if (!Objects.equals(runtime.lastAppliedAttributeState, attributeStateKey)) {
            runtime.lastAppliedAttributeState = attributeStateKey;
            attributeDebug("Applied attributes NPC '" + runtime.data.getName()
                    + "': pose=" + runtime.data.getAttributePose().key()
                    + ", invisible=" + runtime.data.isAttributeInvisible()
                    + ", shaking=" + runtime.data.isAttributeShaking()
                    + ", on_fire=" + runtime.data.isAttributeOnFire()
                    + ", scale=" + runtime.data.getScale()
                    + ", runtimeState=" + nms.describePoseState(runtime.serverPlayer)
                    + ", poseApply=" + nms.getLastPoseApplyDebug());
        }
    }

    /**
     * Blank, unparseable and UNKNOWN types all fall back to PLAYER. Input is trimmed and
     * upper-cased, so " zombie " parses as ZOMBIE.
     */
    private EntityType resolveNpcEntityType(NpcData npcData) {
        if (npcData == null) {
            return EntityType.PLAYER;
        }
        String rawType = npcData.getType();
        if (rawType == null || rawType.isBlank()) {
            return EntityType.PLAYER;
        }
        try {
            EntityType parsed = EntityType.valueOf(rawType.trim().toUpperCase(Locale.ROOT));
            return parsed == EntityType.UNKNOWN ? EntityType.PLAYER : parsed;
        } catch (IllegalArgumentException ignored) {
            return EntityType.PLAYER;
        }
    }

    /**
     * Offline players are dropped from the viewer set and their pending tab-list removals are
     * cancelled before each online player is synced.
     */
    private void syncViewers(RuntimeNpc runtime, boolean forceRespawn) {
        Set<UUID> online = Bukkit.getOnlinePlayers().stream()
                .map(OfflinePlayer::getUniqueId)
                .collect(HashSet::new, Set::add, Set::addAll);
        runtime.viewers.retainAll(online);
        for (UUID pendingViewerId : new ArrayList<>(runtime.pendingTabListRemoveTasks.keySet())) {
            if (!online.contains(pendingViewerId)) {
                cancelPendingTabListRemoval(runtime, pendingViewerId);
            }
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            syncViewer(runtime, player, forceRespawn);
        }
    }

    /**
     * The lookup key "npc:" plus the NPC key ties the lookup to this NPC. The fallback is the
     * texture already applied, so a pending lookup never reverts the skin.
     */
    private Map.Entry<String, String> resolveRuntimeTextureEntryNonBlocking(RuntimeNpc runtime, Player viewer, String npcName, String skinInput) {
        String normalizedSkinInput = skinInput == null ? "" : skinInput.trim();
        Map.Entry<String, String> fallback = immutableTextureEntry(runtime.skinTextureValue, runtime.skinTextureSignature);
        return resolveTextureEntryNonBlocking(
                normalizedSkinInput,
                nms.resolveTextureEntryForViewer(viewer, npcName, normalizedSkinInput),
                fallback,
                "npc:" + runtime.key,
                () -> {
                    // On completion, the NPC is rebuilt only if it still exists, has the same
                    // non-placeholder, non-mirror skin after normalization, and someone is online
                    // to provide packet context.
                    RuntimeNpc current = npcRuntimeMap.get(runtime.key);
                    if (current == null || current.data == null) {
                        return;
                    }
                    String currentSkin = current.data.getSkinName();
                    if (current.skinUsesPlaceholders || currentSkin == null || currentSkin.isBlank() || isMirrorSkin(currentSkin)) {
                        return;
                    }
                    String normalizedCurrentSkin = isTextureUrlSkin(currentSkin)
                            ? normalizeTextureUrl(currentSkin)
                            : currentSkin.trim();
                    if (!normalizedSkinInput.equals(normalizedCurrentSkin)) {
                        return;
                    }
                    if (Bukkit.getOnlinePlayers().isEmpty()) {
                        return;
                    }
                    spawnOrUpdateNpc(current.key, current.data);
                }
        );
    }

    /**
     * Per-viewer lookup for placeholder skins. It has no fallback texture and uses a lookup key
     * per viewer UUID.
     */
    private Map.Entry<String, String> resolveViewerTextureEntryNonBlocking(RuntimeNpc runtime, Player viewer, String npcName, String skinInput, String skinStateKey) {
        String normalizedSkinInput = skinInput == null ? "" : skinInput.trim();
        return resolveTextureEntryNonBlocking(
                normalizedSkinInput,
                nms.resolveTextureEntryForViewer(viewer, npcName, normalizedSkinInput),
                null,
                "viewer:" + viewer.getUniqueId(),
                () -> {
                    // On completion, the viewer is refreshed only if still online, the NPC still
                    // uses a placeholder skin, and the skin resolved for that viewer is unchanged.
                    if (!viewer.isOnline()) {
                        return;
                    }
                    RuntimeNpc current = npcRuntimeMap.get(runtime.key);
                    if (current == null || current.data == null || !current.skinUsesPlaceholders) {
                        return;
                    }
                    String currentSkinState = resolvePlaceholderSkinStateKey(current, viewer);
                    if (!Objects.equals(currentSkinState, skinStateKey)) {
                        return;
                    }
                    refreshViewer(viewer);
                }
        );
    }

    private record ProfileIdentity(UUID uuid, String profileName) {
    }

    /**
     * Snapshot of position and rotation taken before a move, so a relative move packet can be
     * built from the difference.
     */
    private record EntityTransform(double x, double y, double z, float yaw, float pitch) {
    }

}
