package me.norrerio.foNPC.visual;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.PlayerInfoData;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedGameProfile;
import com.comphenix.protocol.wrappers.WrappedProfilePublicKey;
import com.comphenix.protocol.wrappers.WrappedRemoteChatSessionData;
import com.comphenix.protocol.wrappers.WrappedSignedProperty;
import com.google.common.collect.Multimap;

import me.norrerio.foNPC.model.NpcData;
import me.norrerio.foNPC.model.NpcEquipmentSlot;
import me.norrerio.foNPC.model.NpcPose;
import me.norrerio.foNPC.model.NpcVisibilityMode;
import me.norrerio.foNPC.util.NpcPlaceholderResolver;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Holds the packet-side state of every NPC, keyed by NPC key, plus a reverse map from entity id to
 * NPC key. npcRuntimeMap, entityNpcKeyMap and noSampleWarned are plain collections with no locking
 * here. Only the texture lookup collections are concurrent.
 * <p>
 * Builds and sends the packets that show an NPC to viewers. Much of the server API is reached
 * through reflection, so each lookup has fallbacks and returns null or gives up quietly when they
 * all fail.
 */
public final class NpcVisualManager {

    private static final String MIRROR_SKIN_TOKEN = "@mirror";
    private static final String TEXTURE_URL_PREFIX = "https://textures.minecraft.net/texture/";

    /**
     * Defaults in server ticks, 20 ticks being one second at normal tick rate. Profiles carrying a
     * texture get longer delays: 80 ticks is 4 s and 120 ticks is 6 s.
     */
    private static final long TABLIST_REMOVE_DELAY_DEFAULT_TICKS = 20L;
    private static final long TABLIST_REMOVE_DELAY_SIGNED_TEXTURE_TICKS = 80L;
    private static final long TABLIST_REMOVE_DELAY_UNSIGNED_TEXTURE_URL_TICKS = 120L;

    /**
     * A successful lookup is reused for 30 minutes. A failed one expires after 2 minutes, so a
     * failed skin is retried far sooner than a good one is refreshed.
     */
    private static final long TEXTURE_LOOKUP_SUCCESS_TTL_MILLIS = TimeUnit.MINUTES.toMillis(30L);
    private static final long TEXTURE_LOOKUP_FAILURE_TTL_MILLIS = TimeUnit.MINUTES.toMillis(2L);
    private static final String MINESKIN_GENERATE_URL = "https://api.mineskin.org/generate/url?v2=true";

    private final JavaPlugin plugin;
    private final NmsAccess nms;
    private long tablistRemoveDelayDefaultTicks;
    private long tablistRemoveDelaySignedTextureTicks;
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
        tablistRemoveDelaySignedTextureTicks = readTablistDelayTicks(
                "tablist.remove_delay.signed_texture_ticks", TABLIST_REMOVE_DELAY_SIGNED_TEXTURE_TICKS);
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
            // key. It is re-armed by the next rebuild that finds a player online.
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
                boolean applied = !skipRuntimeMutation && nms.applyTextureEntry(runtimeEntity, configuredTexture);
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
     * The refresh target "npc:" plus the NPC key ties refreshes to this NPC. The fallback is the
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
     * Per-viewer lookup for placeholder skins. It has no fallback texture and uses a refresh target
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
            return immediateEntry;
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
        return new AbstractMap.SimpleImmutableEntry<>(
                textureEntry.getKey(),
                textureEntry.getValue()
        );
    }

    private Map.Entry<String, String> immutableTextureEntry(String textureValue, String textureSignature) {
        if (textureValue == null || textureValue.isBlank()) {
            return null;
        }
        return new AbstractMap.SimpleImmutableEntry<>(textureValue, textureSignature);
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
            addInfoPacket = nms.buildPlayerInfoAddPacket(infoSource.serverPlayer(), infoSource.textureOverride(), viewer);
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
            return tablistRemoveDelaySignedTextureTicks;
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

    /**
     * Builds the player-info source for one viewer, with the viewer's resolved name and skin.
     * Returns null when the NPC has no server player yet, so callers must handle a missing source.
     */
    private InfoSource buildInfoSourcePlayer(RuntimeNpc runtime, Player viewer) {
        String resolvedProfileName = resolveProfileNameForViewer(runtime, viewer);
        String resolvedSkinInput = resolveSkinInputForViewer(runtime, viewer);
        // The state key is worked out before any texture lookup, so every return path carries the
        // same key for this viewer's resolved skin.
        String skinStateKey = resolvePlaceholderSkinStateKey(runtime, resolvedSkinInput);

        Object basePlayer = runtime.serverPlayer;
        if (basePlayer == null) {
            return null;
        }
        Object infoSourcePlayer = basePlayer;

        // A per-viewer name override is only built when the display name has placeholders and
        // resolves to something other than the shared profile name. If the override cannot be
        // created, the shared player is used.
        if (runtime.displayNameUsesPlaceholders
                && resolvedProfileName != null
                && !resolvedProfileName.equals(runtime.profileName)) {
            Object overridden = nms.createPlayerInfoNameOverrideServerPlayer(basePlayer, viewer, resolvedProfileName);
            if (overridden != null) {
                infoSourcePlayer = overridden;
            }
        }

        // With no skin input, or a placeholder skin that resolved to nothing usable, no texture
        // override is sent and the client shows the default skin.
        if (resolvedSkinInput == null || resolvedSkinInput.isBlank()) {
            return new InfoSource(infoSourcePlayer, null, skinStateKey);
        }

        if (runtime.skinUsesPlaceholders && !isValidPlaceholderSkinSource(resolvedSkinInput)) {
            return new InfoSource(infoSourcePlayer, null, skinStateKey);
        }

        // "@mirror" shows each viewer their own texture. If that lookup fails, the NPC falls back
        // to no override rather than another skin.
        if (isMirrorSkin(resolvedSkinInput)) {
            Map.Entry<String, String> mirrorTexture = nms.resolveTextureEntryForViewer(viewer, resolvedProfileName, MIRROR_SKIN_TOKEN);
            if (mirrorTexture == null) {
                if (shouldDebugSkin(runtime)) {
                    skinDebug("Mirror texture resolve/apply failed for NPC '" + runtime.data.getName()
                            + "' viewer='" + viewer.getName()
                            + "', viewerTexture=false");
                }
                return new InfoSource(infoSourcePlayer, null, skinStateKey);
            }
            if (shouldDebugSkin(runtime)) {
                skinDebug("Mirror packet profile override prepared for NPC '" + runtime.data.getName()
                        + "' viewer='" + viewer.getName()
                        + "', valueLen=" + mirrorTexture.getKey().length()
                        + ", hasSignature=" + (mirrorTexture.getValue() != null && !mirrorTexture.getValue().isBlank()));
            }
            return new InfoSource(infoSourcePlayer, mirrorTexture, skinStateKey);
        }

        // A fixed texture value/signature pair is only used when the skin has no placeholders.
        // Placeholder skins can differ per viewer and go through the live lookup below.
        if (!runtime.skinUsesPlaceholders
                && runtime.skinTextureValue != null
                && !runtime.skinTextureValue.isBlank()) {
            Map.Entry<String, String> textureEntry = new AbstractMap.SimpleImmutableEntry<>(
                    runtime.skinTextureValue,
                    runtime.skinTextureSignature
            );
            // In packet-only mode the shared server player is left unchanged, and the texture
            // travels only in the returned override.
            boolean skipRuntimeMutation = nms.shouldUsePacketOnlySkinProfileOverride();
            boolean runtimeProfileApplied = !skipRuntimeMutation
                    && nms.applyTextureEntry(basePlayer, textureEntry);
            if (shouldDebugSkin(runtime)) {
                skinDebug("Preparing skin source for NPC '" + runtime.data.getName() + "' viewer='" + viewer.getName()
                        + "', valueLen=" + runtime.skinTextureValue.length()
                        + ", hasSignature=" + (runtime.skinTextureSignature != null && !runtime.skinTextureSignature.isBlank())
                        + ", runtimeProfileApplied=" + runtimeProfileApplied
                        + ", packetOnlyProfileOverride=" + skipRuntimeMutation
                        + ", infoSourcePlayer=runtime");
            }
            return new InfoSource(infoSourcePlayer, textureEntry, skinStateKey);
        }

        String normalizedSkinInput = isTextureUrlSkin(resolvedSkinInput)
                ? normalizeTextureUrl(resolvedSkinInput)
                : resolvedSkinInput;
        // This lookup does not block. A null result means nothing is available yet, so this send
        // goes without a texture override.
        Map.Entry<String, String> liveTexture = resolveViewerTextureEntryNonBlocking(
                runtime,
                viewer,
                resolvedProfileName,
                normalizedSkinInput,
                skinStateKey
        );
        if (liveTexture != null) {
            boolean skipRuntimeMutation = nms.shouldUsePacketOnlySkinProfileOverride();
            boolean runtimeProfileApplied = !skipRuntimeMutation
                    && nms.applyTextureEntry(basePlayer, liveTexture);
            if (shouldDebugSkin(runtime)) {
                skinDebug("Using live viewer profile skin resolve for NPC '" + runtime.data.getName() + "' viewer='" + viewer.getName()
                        + "', valueLen=" + liveTexture.getKey().length()
                        + ", hasSignature=" + (liveTexture.getValue() != null && !liveTexture.getValue().isBlank())
                        + ", runtimeProfileApplied=" + runtimeProfileApplied
                        + ", packetOnlyProfileOverride=" + skipRuntimeMutation
                        + ", infoSourcePlayer=runtime");
            }
            return new InfoSource(infoSourcePlayer, liveTexture, skinStateKey);
        }

        return new InfoSource(infoSourcePlayer, null, skinStateKey);
    }

    private boolean isMirrorSkin(String skinName) {
        return skinName != null && skinName.equalsIgnoreCase(MIRROR_SKIN_TOKEN);
    }

    private boolean isTextureUrlSkin(String skinName) {
        if (skinName == null) {
            return false;
        }
        String lower = skinName.toLowerCase(Locale.ROOT);
        // Matches case-insensitively and accepts both the https and http forms of the texture
        // host.
        return lower.startsWith(TEXTURE_URL_PREFIX)
                || lower.startsWith(TEXTURE_URL_PREFIX.replace("https://", "http://"));
    }

    private String normalizeTextureUrl(String skinName) {
        if (skinName == null) {
            return "";
        }
        String lower = skinName.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://textures.minecraft.net/texture/")) {
            return "https://" + skinName.substring("http://".length());
        }
        return skinName;
    }

    private String resolveProfileNameForViewer(RuntimeNpc runtime, Player viewer) {
        if (runtime == null || runtime.data == null) {
            return "FoNPC";
        }
        // The display name is resolved per viewer, then reduced to letters, digits and
        // underscores.
        String source = runtime.data.hasDisplayName() ? runtime.data.getDisplayName() : runtime.data.getName();
        String resolved = NpcPlaceholderResolver.resolve(source, viewer, runtime.data.getName());
        String sanitized = sanitizeProfileName(resolved);
        // Profile names are kept to 16 characters.
        if (sanitized.length() > 16) {
            sanitized = sanitized.substring(0, 16);
        }
        if (sanitized.isBlank()) {
            return runtime.profileName == null || runtime.profileName.isBlank() ? "FoNPC" : runtime.profileName;
        }
        return sanitized;
    }

    private String resolveSkinInputForViewer(RuntimeNpc runtime, Player viewer) {
        if (runtime == null || runtime.data == null) {
            return null;
        }
        String configured = runtime.data.getSkinName();
        if (configured == null || configured.isBlank()) {
            return null;
        }
        String resolved = configured.trim();
        if (runtime.skinUsesPlaceholders) {
            resolved = NpcPlaceholderResolver.resolve(resolved, viewer, runtime.data.getName());
        }
        if (resolved == null) {
            return null;
        }
        // Colour codes that placeholders produce are stripped, so they never reach the skin
        // lookup.
        resolved = ChatColor.stripColor(resolved).trim();
        if (resolved.isBlank()) {
            return null;
        }
        return isTextureUrlSkin(resolved) ? normalizeTextureUrl(resolved) : resolved;
    }

    private String resolvePlaceholderSkinStateKey(RuntimeNpc runtime, Player viewer) {
        return resolvePlaceholderSkinStateKey(runtime, resolveSkinInputForViewer(runtime, viewer));
    }

    /**
     * "static" marks NPCs whose skin never varies by viewer. "default" covers blank or unusable
     * resolved input. Anything else becomes the lowercased input, so "Steve" and "steve" share one
     * state.
     */
    private String resolvePlaceholderSkinStateKey(RuntimeNpc runtime, String resolvedSkinInput) {
        if (runtime == null || !runtime.skinUsesPlaceholders) {
            return "static";
        }
        if (resolvedSkinInput == null || resolvedSkinInput.isBlank()) {
            return "default";
        }
        if (!isValidPlaceholderSkinSource(resolvedSkinInput)) {
            return "default";
        }
        return resolvedSkinInput.toLowerCase(Locale.ROOT);
    }

    private boolean isValidPlaceholderSkinSource(String skinInput) {
        if (skinInput == null || skinInput.isBlank()) {
            return false;
        }
        // Placeholders left unresolved mean the value is not a real skin source.
        if (NpcPlaceholderResolver.containsPlaceholder(skinInput)) {
            return false;
        }
        // Texture URLs are not accepted as the result of a placeholder skin. Only names and UUIDs
        // are.
        if (isTextureUrlSkin(skinInput)) {
            return false;
        }
        String trimmed = skinInput.trim();
        // Accepts a player-name form of 1 to 16 letters, digits or underscores. Otherwise it must
        // be a UUID form of 32 hex digits once dashes are removed, with or without dashes.
        if (trimmed.matches("^[A-Za-z0-9_]{1,16}$")) {
            return true;
        }
        String compact = trimmed.replace("-", "");
        return compact.matches("^[0-9a-fA-F]{32}$");
    }

    private ProfileIdentity resolveProfileIdentity(String npcKey, NpcData npcData) {
        String displayIdentity = npcData.hasDisplayName() ? npcData.getDisplayName() : npcData.getName();
        // A display name with placeholders differs per viewer, so the raw NPC name is used to keep
        // the shared identity stable.
        if (NpcPlaceholderResolver.containsPlaceholder(displayIdentity)) {
            displayIdentity = npcData.getName();
        }
        String profileName = sanitizeProfileName(displayIdentity);
        String rawSkin = npcData.getSkinName();
        String skinPart = "default";
        if (rawSkin != null && !rawSkin.isBlank()) {
            String normalized = isTextureUrlSkin(rawSkin) ? normalizeTextureUrl(rawSkin) : rawSkin.trim();
            skinPart = normalized.toLowerCase(Locale.ROOT);
        }
        // This is a name-based UUID, so the same key and skin always give the same profile UUID.
        // For example, key "guard" with skin "Steve" hashes "fonpc:guard:steve". Changing the skin
        // changes the UUID.
        UUID profileUuid = UUID.nameUUIDFromBytes(("fonpc:" + npcKey + ":" + skinPart).getBytes(StandardCharsets.UTF_8));
        if (profileName.length() > 16) {
            profileName = profileName.substring(0, 16);
        }
        if (profileName.isBlank()) {
            String fallback = "FoNPC" + Integer.toHexString(Math.abs(npcKey.hashCode()));
            profileName = fallback.substring(0, Math.min(16, fallback.length()));
        }
        return new ProfileIdentity(profileUuid, profileName);
    }

    private String sanitizeProfileName(String value) {
        String stripped = ChatColor.stripColor(value == null ? "" : value);
        // Anything outside letters, digits and underscore is dropped. An empty result becomes
        // "FoNPC", so this never returns blank.
        String sanitized = stripped.replaceAll("[^A-Za-z0-9_]", "");
        if (sanitized.isBlank()) {
            return "FoNPC";
        }
        return sanitized;
    }

    private void updateScoreboardState(RuntimeNpc runtime) {
        Scoreboard scoreboard = Bukkit.getScoreboardManager() == null
                ? null
                : Bukkit.getScoreboardManager().getMainScoreboard();
        if (scoreboard == null) {
            return;
        }

        String teamName = runtime.teamName();
        Team team = scoreboard.getTeam(teamName);
        if (team == null) {
            team = scoreboard.registerNewTeam(teamName);
        }

        String scoreboardEntry = runtime.scoreboardEntry();
        // Walks a copy so that removeEntry does not change the set being iterated. Afterwards the
        // team holds only this NPC's current entry, and names from earlier profile names are gone.
        for (String existingEntry : new HashSet<>(team.getEntries())) {
            if (!existingEntry.equals(scoreboardEntry)) {
                team.removeEntry(existingEntry);
            }
        }
        team.addEntry(scoreboardEntry);

        ChatColor configuredGlowColor = runtime.data.getGlowColor() == null ? ChatColor.WHITE : runtime.data.getGlowColor();
        // A non-glowing NPC gets WHITE, so an old glow colour does not linger on the team.
        ChatColor teamColor = runtime.data.isGlowing() ? configuredGlowColor : ChatColor.WHITE;
        team.setColor(teamColor);

        if (runtime.isPlayerEntity() && runtime.data.hasDisplayName()) {
            String legacyFormattingPrefix = extractDisplayFormattingPrefix(runtime.data.getDisplayName());
            setTeamPrefixSafely(team, legacyFormattingPrefix);
        } else {
            setTeamPrefixSafely(team, "");
        }
        setTeamSuffixSafely(team, "");
        // Without a display name the name tag is hidden entirely.
        team.setOption(Team.Option.NAME_TAG_VISIBILITY, runtime.data.hasDisplayName()
                ? Team.OptionStatus.ALWAYS
                : Team.OptionStatus.NEVER);
        team.setOption(Team.Option.COLLISION_RULE, runtime.data.isCollidable()
                ? Team.OptionStatus.ALWAYS
                : Team.OptionStatus.NEVER);
    }

    private String extractDisplayFormattingPrefix(String displayName) {
        if (displayName == null || displayName.isBlank()) {
            return "";
        }
        String translated = ChatColor.translateAlternateColorCodes('&', displayName);
        StringBuilder prefix = new StringBuilder();
        // Collects only the leading run of formatting codes, skipping whitespace before the first
        // one. For example "&a&lBob" gives "§a§l". The bound stops one short because each code is
        // read as a pair, so a trailing lone § is ignored.
        for (int i = 0; i < translated.length() - 1; i++) {
            char current = translated.charAt(i);
            char next = translated.charAt(i + 1);
            if (current == ChatColor.COLOR_CHAR && isLegacyFormattingCode(next)) {
                prefix.append(ChatColor.COLOR_CHAR).append(Character.toLowerCase(next));
                i++;
                continue;
            }
            if (Character.isWhitespace(current) && prefix.isEmpty()) {
                continue;
            }
            break;
        }
        return prefix.toString();
    }

    private boolean isLegacyFormattingCode(char code) {
        char lower = Character.toLowerCase(code);
        // Accepts colours 0-9 and a-f, formats k-o, and reset r, in either case.
        return (lower >= '0' && lower <= '9')
                || (lower >= 'a' && lower <= 'f')
                || (lower >= 'k' && lower <= 'o')
                || lower == 'r';
    }

    private void setTeamPrefixSafely(Team team, String prefix) {
        if (team == null) {
            return;
        }
        String safe = prefix == null ? "" : prefix;
        // Drop trailing characters until the server accepts the prefix.
        while (true) {
            try {
                team.setPrefix(safe);
                return;
            } catch (IllegalArgumentException ignored) {
                // Even an empty prefix was rejected, so the team keeps whatever prefix it had.
                if (safe.isEmpty()) {
                    return;
                }
                safe = safe.substring(0, safe.length() - 1);
            }
        }
    }

    private void setTeamSuffixSafely(Team team, String suffix) {
        if (team == null) {
            return;
        }
        String safe = suffix == null ? "" : suffix;
        // Same trimming as for the prefix: drop trailing characters until the suffix is accepted.
        while (true) {
            try {
                team.setSuffix(safe);
                return;
            } catch (IllegalArgumentException ignored) {
                if (safe.isEmpty()) {
                    return;
                }
                safe = safe.substring(0, safe.length() - 1);
            }
        }
    }

    private void cleanupScoreboardState(RuntimeNpc runtime) {
        Scoreboard scoreboard = Bukkit.getScoreboardManager() == null
                ? null
                : Bukkit.getScoreboardManager().getMainScoreboard();
        if (scoreboard == null) {
            return;
        }
        Team team = scoreboard.getTeam(runtime.teamName());
        if (team == null) {
            return;
        }
        // The entry form depends on entity type and profile name, so every form this NPC may have
        // used is removed.
        team.removeEntry(runtime.scoreboardEntry());
        if (runtime.profileName != null && !runtime.profileName.isBlank()) {
            team.removeEntry(runtime.profileName);
        }
        if (runtime.entityUuid != null) {
            team.removeEntry(runtime.entityUuid.toString());
        }
        // The team is unregistered only once no entries remain. Keys with equal hashes map to the
        // same team name and share it.
        if (team.getEntries().isEmpty()) {
            team.unregister();
        }
    }

    private record CachedTextureLookup(Map.Entry<String, String> texture, long expiresAtMillis) {
        /**
         * Expiry is inclusive: an entry whose expiresAtMillis equals now already counts as
         * expired.
         */
        private boolean isExpired(long now) {
            return now >= expiresAtMillis;
        }
    }

    private record ProfileIdentity(UUID uuid, String profileName) {
    }

    /**
     * Snapshot of position and rotation taken before a move, so a relative move packet can be
     * built from the difference.
     */
    private record EntityTransform(double x, double y, double z, float yaw, float pitch) {
    }

    private record InfoSource(Object serverPlayer, Map.Entry<String, String> textureOverride, String skinStateKey) {
    }

    private static final class RuntimeNpc {
        private final String key;
        private NpcData data;
        private Object serverPlayer;
        private EntityType entityType = EntityType.PLAYER;
        private Object sittingVehicle;
        private int sittingVehicleId = -1;
        private int entityId;
        private UUID entityUuid;
        private String worldName;
        private String profileName;
        private UUID profileUuid;
        private String skinName;
        private String skinTextureValue;
        private String skinTextureSignature;
        private boolean skinUsesPlaceholders;
        private boolean displayNameUsesPlaceholders;
        private boolean spawnFailureLogged;
        private String lastAppliedAttributeState;
        private boolean relativeMoveFallbackWarned;
        private boolean relativeMoveActiveLogged;
        private final Set<UUID> viewers = new HashSet<>();
        private final Map<UUID, String> viewerSkinState = new HashMap<>();
        private final Map<UUID, BukkitTask> pendingTabListRemoveTasks = new HashMap<>();

        private RuntimeNpc(String key) {
            this.key = key;
        }

        private String teamName() {
            // The hex hash is at most 8 characters, so names stay within 16. For example a hash of
            // 255 gives "fnff".
            String hash = Integer.toHexString(Math.abs(key.hashCode()));
            String team = "fn" + hash;
            return team.length() > 16 ? team.substring(0, 16) : team;
        }

        private boolean isPlayerEntity() {
            // A missing entity type is treated as a player.
            return entityType == null || entityType == EntityType.PLAYER;
        }

        /**
         * Player NPCs are listed on teams by profile name and other entities by UUID string. When
         * neither is available, a name is derived from the key hash.
         */
        private String scoreboardEntry() {
            if (isPlayerEntity()) {
                if (profileName == null || profileName.isBlank()) {
                    return "fonpc_" + Integer.toHexString(Math.abs(key.hashCode()));
                }
                return profileName;
            }
            if (entityUuid != null) {
                return entityUuid.toString();
            }
            if (profileName == null || profileName.isBlank()) {
                return "fonpc_" + Integer.toHexString(Math.abs(key.hashCode()));
            }
            return profileName;
        }
    }

    /**
     * Resolves server classes by reflection and builds entities, profiles, server player objects
     * and player-info packet entries, optionally overriding the skin texture. The game profile and
     * its property map are reached purely by probing names and signatures at runtime, never through
     * compile-time types, together with ProtocolLib.
     * <p>
     * A class handle is null when its lookup failed, so every method that uses one checks for that
     * first. Most lookups try several shapes in turn and treat any exception as "try the next
     * candidate"; every step returns null or false instead of throwing.
     */
    private static final class NmsAccess {
        private final JavaPlugin plugin;
        private final Class<?> serverPlayerClass;                      // NMS "ServerPlayer" class.
        private final Class<?> gameProfileClass;                       // Mojang authlib "GameProfile" class.
        private final Class<?> propertyClass;
        private final Class<?> propertyMapClass;
        private final Class<?> entityTypeClass;                        // NMS "EntityType" class.
        private final Class<?> gameTypeClass;
        private final Class<?> componentClass;
        private final Class<?> vec3Class;
        private final Class<?> poseClass;
        private final Class<?> resourceLocationClass;
        private final Class<?> builtInRegistriesClass;
        private final Class<?> attributesClass;
        private final Class<?> addEntityPacketClass;                   // NMS fallback "AddEntity" packet class.
        private final Class<?> addPlayerPacketClass;                   // NMS "ClientboundAddPlayerPacket" class.
        private final Class<?> removeEntitiesPacketClass;
        private final Class<?> playerInfoUpdatePacketClass;
        private final Class<?> playerInfoRemovePacketClass;            // NMS "ClientboundPlayerInfoRemovePacket" class.
        private final Class<?> updateAttributesPacketClass;
        private final Class<?> entityDataPacketClass;
        private final Class<?> setEquipmentPacketClass;
        private final Class<?> setPassengersPacketClass;
        private final Class<?> rotateHeadPacketClass;
        private final Class<?> teleportPacketClass;
        private final Class<?> moveEntityRotPacketClass;
        private final Class<?> moveEntityPosRotPacketClass;
        private final Class<?> textDisplayEntityClass;                 // NMS "Display.TextDisplay" class for sitting helper.
        private final Class<?> equipmentSlotClass;
        private final Class<?> craftItemStackClass;

        /**
         * Gates the exact 1.21.10+ profile path. While false, the exact literal builder always
         * returns null.
         */
        private final boolean preferExactNms12110Path;
        private final ProtocolManager protocolManager;

        /**
         * Flags that latch once per instance: the missing-class warning is logged only once, and
         * poseApiLogged is set by the first logPoseApiIfNeeded call with an entity.
         */
        private boolean warnedMissingClass;
        private boolean poseApiLogged;

        /**
         * Overwritten by every buildPlayerInfoAddPacket call, so it describes only the most recent
         * attempt and its trail of tried strategies.
         */
        private String lastPlayerInfoAddDebug = "Not attempted yet";

        /**
         * Last AddEntity build outcome, rewritten on every buildAddEntityPacket call.
         */
        private String lastAddEntityDebug = "Not attempted yet";

        /**
         * Overwritten on every setPose call. Holds "not-applied" until the first one.
         */
        private String lastPoseApplyDebug = "not-applied";

        /**
         * Holds the outcome of the last relative-move attempt. The move path overwrites it on each
         * failure and each success.
         */
        private String lastRelativeMoveDebug = "not-attempted";
        private final HttpClient httpClient = HttpClient.newBuilder().build();

        /**
         * Keyed by the https-normalized texture URL; holds only signed results from MineSkin.
         */
        private final Map<String, TexturePropertyData> textureUrlCache = new ConcurrentHashMap<>();

        private NmsAccess(JavaPlugin plugin) {
            this.plugin = plugin;
            serverPlayerClass = classOrNull("net.minecraft.server.level.ServerPlayer");
            gameProfileClass = classOrNull("com.mojang.authlib.GameProfile");
            propertyClass = classOrNull("com.mojang.authlib.properties.Property");
            propertyMapClass = classOrNull("com.mojang.authlib.properties.PropertyMap");
            entityTypeClass = classOrNull("net.minecraft.world.entity.EntityType");
            gameTypeClass = classOrNull("net.minecraft.world.level.GameType");
            componentClass = classOrNull("net.minecraft.network.chat.Component");
            vec3Class = classOrNull("net.minecraft.world.phys.Vec3");
            poseClass = classOrNull("net.minecraft.world.entity.Pose");
            resourceLocationClass = classOrNull("net.minecraft.resources.ResourceLocation");
            builtInRegistriesClass = classOrNull("net.minecraft.core.registries.BuiltInRegistries");
            attributesClass = classOrNull("net.minecraft.world.entity.ai.attributes.Attributes");
            addEntityPacketClass = classOrNull("net.minecraft.network.protocol.game.ClientboundAddEntityPacket");
            addPlayerPacketClass = classOrNull("net.minecraft.network.protocol.game.ClientboundAddPlayerPacket");
            removeEntitiesPacketClass = classOrNull("net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket");
            playerInfoUpdatePacketClass = classOrNull("net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket");
            playerInfoRemovePacketClass = classOrNull("net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket");
            updateAttributesPacketClass = classOrNull("net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket");
            entityDataPacketClass = classOrNull("net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket");
            setEquipmentPacketClass = classOrNull("net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket");
            setPassengersPacketClass = classOrNull("net.minecraft.network.protocol.game.ClientboundSetPassengersPacket");
            rotateHeadPacketClass = classOrNull("net.minecraft.network.protocol.game.ClientboundRotateHeadPacket");
            teleportPacketClass = classOrNull("net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket");
            moveEntityRotPacketClass = classOrNull("net.minecraft.network.protocol.game.ClientboundMoveEntityPacket$Rot");
            moveEntityPosRotPacketClass = classOrNull("net.minecraft.network.protocol.game.ClientboundMoveEntityPacket$PosRot");
            textDisplayEntityClass = classOrNull("net.minecraft.world.entity.Display$TextDisplay");
            equipmentSlotClass = classOrNull("net.minecraft.world.entity.EquipmentSlot");
            craftItemStackClass = classOrNull("org.bukkit.craftbukkit.inventory.CraftItemStack");
            // This must follow the class lookups above, because the check reads
            // `playerInfoUpdatePacketClass`. Run earlier, it would see null and return false.
            preferExactNms12110Path = supportsExactPlayerInfoEntryPath();
            // This is null when ProtocolLib is disabled or its lookup fails, and
            // `getAvailabilityDebug` reports that as missing.
            protocolManager = resolveProtocolManager();
        }

        // True when the player info update packet can be built directly from an action set and entries.
        private boolean supportsExactPlayerInfoEntryPath() {
            if (playerInfoUpdatePacketClass == null) {
                return false;
            }
            // Nested classes are matched only by simple name. Both must exist and `Action` must be
            // an enum, or the check is false.
            Class<?> entryClass = Arrays.stream(playerInfoUpdatePacketClass.getDeclaredClasses())
                    .filter(inner -> inner.getSimpleName().equals("Entry")).findFirst().orElse(null);
            Class<?> actionClass = Arrays.stream(playerInfoUpdatePacketClass.getDeclaredClasses())
                    .filter(inner -> inner.getSimpleName().equals("Action")).findFirst().orElse(null);
            if (entryClass == null || actionClass == null || !actionClass.isEnum()) {
                return false;
            }
            // This is a shape test on public two-argument constructors: a set of actions, then an
            // `Entry` (or a supertype of it) or any collection. Generic type arguments are not
            // checked.
            for (Constructor<?> constructor : playerInfoUpdatePacketClass.getConstructors()) {
                Class<?>[] params = constructor.getParameterTypes();
                if (params.length != 2) {
                    continue;
                }
                boolean acceptsActions = params[0] == EnumSet.class || Set.class.isAssignableFrom(params[0]);
                boolean acceptsEntries = params[1].isAssignableFrom(entryClass)
                        || Collection.class.isAssignableFrom(params[1]);
                if (acceptsActions && acceptsEntries) {
                    return true;
                }
            }
            return false;
        }

        private String getAvailabilityDebug() {
            return "serverPlayer=" + available(serverPlayerClass) + ", gameProfile=" + available(gameProfileClass)
                    + ", addEntityPacket=" + available(addEntityPacketClass) + ", addPlayerPacket="
                    + available(addPlayerPacketClass) + ", playerInfoUpdatePacket="
                    + available(playerInfoUpdatePacketClass) + ", playerInfoRemovePacket="
                    + available(playerInfoRemovePacketClass) + ", updateAttributesPacket="
                    + available(updateAttributesPacketClass) + ", setEntityDataPacket="
                    + available(entityDataPacketClass) + ", setEquipmentPacket=" + available(setEquipmentPacketClass)
                    + ", setPassengersPacket=" + available(setPassengersPacketClass) + ", rotateHeadPacket="
                    + available(rotateHeadPacketClass) + ", teleportPacket=" + available(teleportPacketClass)
                    + ", moveEntityRotPacket=" + available(moveEntityRotPacketClass) + ", moveEntityPosRotPacket="
                    + available(moveEntityPosRotPacketClass) + ", pose=" + available(poseClass) + ", textDisplayEntity="
                    + available(textDisplayEntityClass) + ", resourceLocation=" + available(resourceLocationClass)
                    + ", builtInRegistries=" + available(builtInRegistriesClass) + ", attributes="
                    + available(attributesClass) + ", protocolLib=" + (protocolManager == null ? "missing" : "ok");
        }

        private String getLastPlayerInfoAddDebug() {
            return lastPlayerInfoAddDebug;
        }

        private String getLastAddEntityDebug() {
            return lastAddEntityDebug;
        }

        private String getLastPoseApplyDebug() {
            return lastPoseApplyDebug;
        }

        private String getLastRelativeMoveDebug() {
            return lastRelativeMoveDebug;
        }

        private String available(Class<?> clazz) {
            return clazz == null ? "missing" : "ok";
        }

        /**
         * Only these four classes are required; every other missing class is handled where it is
         * used.
         */
        private boolean isAvailable() {
            boolean ok = serverPlayerClass != null && gameProfileClass != null && playerInfoUpdatePacketClass != null
                    && addEntityPacketClass != null;
            // The warning and diagnostics are logged once per instance. Later failing calls return
            // false without logging.
            if (!ok && !warnedMissingClass) {
                warnedMissingClass = true;
                plugin.getLogger().warning("NMS packet classes are unavailable; packet NPCs cannot be spawned.");
                plugin.getLogger().warning("NMS diagnostics: " + getAvailabilityDebug());
            }
            return ok;
        }

        /**
         * Mirrors the two creation paths: a `factory` field, or a public `create` method with at
         * least one parameter.
         */
        private boolean supportsNonPlayerEntityTypes() {
            if (entityTypeClass == null) {
                return false;
            }
            if (findField(entityTypeClass, "factory") != null) {
                return true;
            }
            for (Method method : entityTypeClass.getMethods()) {
                if (method.getName().equals("create") && method.getParameterCount() > 0) {
                    return true;
                }
            }
            return false;
        }

        private ProtocolManager resolveProtocolManager() {
            try {
                // The plugin is checked before `ProtocolLibrary` is touched. `Throwable` is caught
                // because a missing class raises an `Error`, not an `Exception`.
                if (!Bukkit.getPluginManager().isPluginEnabled("ProtocolLib")) {
                    return null;
                }
                return ProtocolLibrary.getProtocolManager();
            } catch (Throwable ignored) {
                return null;
            }
        }

        private boolean shouldUseProtocolLibPlayerInfoRewrite() {
            return false;
        }

        /**
         * Follows the same constructor detection as the player info path.
         */
        private boolean shouldUsePacketOnlySkinProfileOverride() {
            return preferExactNms12110Path;
        }

        /**
         * Returns null for null input, a null world or `PLAYER`. Players need a `GameProfile` and
         * go through `createServerPlayer`. No step logs its failure.
         */
        private Object createEntity(Location location, EntityType bukkitType) {
            if (location == null || location.getWorld() == null || bukkitType == null) {
                return null;
            }
            if (bukkitType == EntityType.PLAYER) {
                return null;
            }

            Object worldHandle;
            try {
                worldHandle = invokeNoArgs(location.getWorld(), "getHandle");
            } catch (Exception ignored) {
                return null;
            }
            if (worldHandle == null) {
                return null;
            }

            Object nmsEntityType = resolveNmsEntityType(bukkitType);
            if (nmsEntityType == null) {
                return null;
            }

            Object entity = createEntityViaFactory(nmsEntityType, worldHandle);
            if (entity == null) {
                entity = createEntityViaTypeMethods(nmsEntityType, worldHandle);
            }
            if (entity == null) {
                return null;
            }
            moveEntity(entity, location);
            return entity;
        }

        /**
         * Tries the registry first and falls back to static fields on `EntityType`. Every failure
         * inside the registry branch is swallowed so that the fallback still runs.
         */
        private Object resolveNmsEntityType(EntityType bukkitType) {
            if (bukkitType == null || entityTypeClass == null) {
                return null;
            }
            // The key comes from the Bukkit `NamespacedKey` in "namespace:key" form, e.g.
            // "minecraft:zombie".
            String key = bukkitType.getKey().toString();
            if (builtInRegistriesClass != null && resourceLocationClass != null) {
                Object resourceLocation = buildResourceLocation(key);
                if (resourceLocation != null) {
                    try {
                        Object registry = readStaticField(builtInRegistriesClass, "ENTITY_TYPE");
                        if (registry != null) {
                            // Every public one-argument `get` that accepts the resource location
                            // is tried in turn. The first result that unwraps to an entity type
                            // wins.
                            for (Method method : registry.getClass().getMethods()) {
                                if (!method.getName().equals("get") || method.getParameterCount() != 1
                                        || !method.getParameterTypes()[0].isInstance(resourceLocation)) {
                                    continue;
                                }
                                Object value = method.invoke(registry, resourceLocation);
                                Object unwrapped = unwrapEntityTypeCandidate(value);
                                if (unwrapped != null) {
                                    return unwrapped;
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            // The fallback matches public static fields by name, ignoring case, against the Bukkit
            // enum name, e.g. ZOMBIE against a field named ZOMBIE. A field that cannot be read is
            // skipped.
            for (Field field : entityTypeClass.getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                if (!field.getName().equalsIgnoreCase(bukkitType.name())) {
                    continue;
                }
                try {
                    Object candidate = field.get(null);
                    Object unwrapped = unwrapEntityTypeCandidate(candidate);
                    if (unwrapped != null) {
                        return unwrapped;
                    }
                } catch (Exception ignored) {
                }
            }
            return null;
        }

        /**
         * Unwraps recursively until an `EntityType` instance appears. It passes through
         * `Optional`, then a `value()` result, then a `get()` result. An empty `Optional` or an
         * unrelated object ends in null.
         */
        private Object unwrapEntityTypeCandidate(Object candidate) {
            if (candidate == null) {
                return null;
            }
            if (entityTypeClass != null && entityTypeClass.isInstance(candidate)) {
                return candidate;
            }
            if (candidate instanceof Optional<?> optional) {
                return unwrapEntityTypeCandidate(optional.orElse(null));
            }
            Object value = invokeNullable(candidate, "value");
            if (value != null) {
                Object unwrapped = unwrapEntityTypeCandidate(value);
                if (unwrapped != null) {
                    return unwrapped;
                }
            }
            Object get = invokeNullable(candidate, "get");
            // The `get != candidate` guard stops endless recursion when `get()` returns the object
            // it was called on.
            if (get != null && get != candidate) {
                Object unwrapped = unwrapEntityTypeCandidate(get);
                if (unwrapped != null) {
                    return unwrapped;
                }
            }
            return null;
        }

        /**
         * Reads the `factory` field even when it is not public, then tries each public `create` on
         * the factory. One exception ends this whole path with null, so `createEntity` falls back
         * to the type's own methods.
         */
        private Object createEntityViaFactory(Object nmsEntityType, Object worldHandle) {
            if (nmsEntityType == null || worldHandle == null) {
                return null;
            }
            Field factoryField = findField(nmsEntityType.getClass(), "factory");
            if (factoryField == null) {
                return null;
            }
            try {
                factoryField.setAccessible(true);
                Object factory = factoryField.get(nmsEntityType);
                if (factory == null) {
                    return null;
                }
                for (Method method : factory.getClass().getMethods()) {
                    if (!method.getName().equals("create")) {
                        continue;
                    }
                    Object[] args = tryBuildEntityFactoryArgs(method.getParameterTypes(), nmsEntityType, worldHandle);
                    if (args == null) {
                        continue;
                    }
                    Object created = method.invoke(factory, args);
                    if (created != null) {
                        return created;
                    }
                }
            } catch (Exception ignored) {
                return null;
            }
            return null;
        }

        /**
         * Fills a candidate `create` signature. One parameter gets the entity type and one gets
         * the world; booleans get false, ints and longs get zero, and enums get their first
         * constant. Any other parameter type rejects the method by returning null. For example,
         * `create(EntityType, Level)` yields `[type, world]`, `create(Level)` yields `[world]`,
         * and `create(Level, String)` yields null.
         */
        private Object[] tryBuildEntityFactoryArgs(Class<?>[] params, Object nmsEntityType, Object worldHandle) {
            if (params == null) {
                return null;
            }
            Object[] args = new Object[params.length];
            boolean typeMapped = false;
            boolean worldMapped = false;

            for (int i = 0; i < params.length; i++) {
                Class<?> param = params[i];
                // The entity-type check runs before the world check, so a parameter that can hold
                // both is filled with the type first. For example, with two `Object` parameters
                // the first gets the type and the second gets the world.
                if (!typeMapped && entityTypeClass != null && param.isAssignableFrom(entityTypeClass)) {
                    args[i] = nmsEntityType;
                    typeMapped = true;
                    continue;
                }
                if (!worldMapped && param.isInstance(worldHandle)) {
                    args[i] = worldHandle;
                    worldMapped = true;
                    continue;
                }
                if (param == boolean.class || param == Boolean.class) {
                    args[i] = false;
                    continue;
                }
                if (param == int.class || param == Integer.class) {
                    args[i] = 0;
                    continue;
                }
                if (param == long.class || param == Long.class) {
                    args[i] = 0L;
                    continue;
                }
                if (param.isEnum()) {
                    Object[] constants = param.getEnumConstants();
                    // An enum with no constants gets a null argument instead of rejecting the
                    // method.
                    args[i] = (constants != null && constants.length > 0) ? constants[0] : null;
                    continue;
                }
                return null;
            }

            // A world argument is required and the entity type is not. A zero-argument `create`
            // therefore always returns null here and is never invoked.
            if (!worldMapped) {
                return null;
            }
            return args;
        }

        private Object createEntityViaTypeMethods(Object nmsEntityType, Object worldHandle) {
            if (nmsEntityType == null || worldHandle == null) {
                return null;
            }
            for (Method method : nmsEntityType.getClass().getMethods()) {
                if (!method.getName().equals("create")) {
                    continue;
                }
                Object[] args = tryBuildEntityFactoryArgs(method.getParameterTypes(), nmsEntityType, worldHandle);
                if (args == null) {
                    continue;
                }
                // Each overload is tried in its own try block here, so one throwing overload does
                // not stop the rest.
                try {
                    Object created = method.invoke(nmsEntityType, args);
                    if (created != null) {
                        return created;
                    }
                } catch (Exception ignored) {
                }
            }
            return null;
        }

        private Object createServerPlayer(Player sample, Location location, UUID uuid, String profileName) {
            Object gameProfile = createGameProfile(uuid, profileName);
            if (gameProfile == null) {
                plugin.getLogger().warning("Could not construct GameProfile for packet NPC.");
                return null;
            }
            return createServerPlayer(sample, location, gameProfile);
        }

        private Object createServerPlayer(Player sample, Location location, UUID uuid, String profileName,
                                          Map.Entry<String, String> textureEntry) {
            Object gameProfile = createGameProfile(uuid, profileName);
            if (gameProfile == null) {
                plugin.getLogger().warning("Could not construct textured GameProfile for packet NPC.");
                return null;
            }
            // A texture is applied only when the entry's key is non-blank. When
            // `preferExactNms12110Path` holds, that path runs first. Otherwise, or if it fails,
            // the two other appliers run in order and stop at the first success.
            if (textureEntry != null && textureEntry.getKey() != null && !textureEntry.getKey().isBlank()) {
                boolean applied = false;
                if (preferExactNms12110Path) {
                    applied = applyTextureToProfileFromSourceExact12110(gameProfile, textureEntry.getKey());
                }
                if (!applied) {
                    applied = applyTextureToProfileFancyStyle(gameProfile, textureEntry.getKey(), textureEntry.getValue())
                            || applyTextureToGameProfile(gameProfile, textureEntry.getKey(), textureEntry.getValue());
                }
                skinDebug("Constructor profile texture apply for NPC profile '" + profileName + "': applied=" + applied
                        + ", profileState=" + describeProfileTextureStateFromProfile(gameProfile));
            }
            // The texture is put on the profile before the `ServerPlayer` is constructed from it.
            return createServerPlayer(sample, location, gameProfile);
        }

        private Object createServerPlayer(Player sample, Location location, Object gameProfile) {
            if (sample == null || location == null || location.getWorld() == null || gameProfile == null) {
                return null;
            }

            try {
                Object sampleHandle = invokeNoArgs(sample, "getHandle");
                Object minecraftServer = invokeNoArgs(Bukkit.getServer(), "getServer");
                Object worldHandle = invokeNoArgs(location.getWorld(), "getHandle");

                Object clientInfo = null;
                // Picks the first public no-argument method whose return type's simple name
                // contains "ClientInformation". `getMethods` has no defined order, so with several
                // matches the choice is not fixed.
                for (Method method : sampleHandle.getClass().getMethods()) {
                    if (method.getParameterCount() != 0) {
                        continue;
                    }
                    if (method.getReturnType().getSimpleName().contains("ClientInformation")) {
                        clientInfo = method.invoke(sampleHandle);
                        break;
                    }
                }

                Object serverPlayer = null;
                // Uses the first public constructor shaped (server, world, profile) or (server,
                // world, profile, client info), in that argument order.
                for (Constructor<?> constructor : serverPlayerClass.getConstructors()) {
                    Class<?>[] params = constructor.getParameterTypes();
                    if (params.length < 3 || params.length > 4) {
                        continue;
                    }
                    if (!params[0].isInstance(minecraftServer) || !params[1].isInstance(worldHandle) || !params[2].isInstance(gameProfile)) {
                        continue;
                    }

                    Object[] args = new Object[params.length];
                    args[0] = minecraftServer;
                    args[1] = worldHandle;
                    args[2] = gameProfile;

                    // A four-argument constructor is skipped when no matching client information
                    // was found on the sample.
                    if (params.length == 4) {
                        if (clientInfo == null || !params[3].isInstance(clientInfo)) {
                            continue;
                        }
                        args[3] = clientInfo;
                    }

                    serverPlayer = constructor.newInstance(args);
                    break;
                }

                if (serverPlayer == null) {
                    plugin.getLogger().warning("Could not resolve ServerPlayer constructor for packet NPC.");
                    plugin.getLogger().warning("ServerPlayer constructors: " + describeConstructors(serverPlayerClass));
                    return null;
                }

                // Profile injection and the state copy from the sample come before the move, so
                // the returned player is complete when placed.
                injectProfileIntoServerPlayer(serverPlayer, gameProfile);
                copyConnectionStateFromSample(sampleHandle, serverPlayer);
                moveEntity(serverPlayer, location);
                return serverPlayer;
            } catch (Exception exception) {
                plugin.getLogger().warning("Failed creating packet NPC entity: " + exception.getMessage());
            }
            return null;
        }

        /**
         * Prefers a profile built around a writable property map and falls back to the plain
         * (UUID, String) constructor. A null UUID, or a null or blank name, gives null.
         */
        private Object createGameProfile(UUID uuid, String profileName) {
            if (gameProfileClass == null || uuid == null || profileName == null || profileName.isBlank()) {
                return null;
            }

            Object writableProperties = createWritablePropertyMap();
            Object withProperties = createGameProfileWithProperties(uuid, profileName, writableProperties);
            if (withProperties != null) {
                return withProperties;
            }

            try {
                return gameProfileClass.getConstructor(UUID.class, String.class).newInstance(uuid, profileName);
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * The reverse order of `createGameProfile`: the plain constructor first, then the
         * property-map route only if that throws.
         */
        private Object createSimpleGameProfile(UUID uuid, String profileName) {
            if (gameProfileClass == null || uuid == null || profileName == null || profileName.isBlank()) {
                return null;
            }
            try {
                Constructor<?> constructor = gameProfileClass.getConstructor(UUID.class, String.class);
                return constructor.newInstance(uuid, profileName);
            } catch (Exception ignored) {
                return createGameProfile(uuid, profileName);
            }
        }

        /**
         * The third constructor parameter may take the map directly or as an `Optional`. A
         * constructor that throws is skipped and the next is tried.
         */
        private Object createGameProfileWithProperties(UUID uuid, String profileName, Object writableProperties) {
            if (gameProfileClass == null || uuid == null || profileName == null || profileName.isBlank()
                    || writableProperties == null) {
                return null;
            }

            for (Constructor<?> constructor : gameProfileClass.getConstructors()) {
                Class<?>[] params = constructor.getParameterTypes();
                if (params.length != 3 || params[0] != UUID.class || params[1] != String.class) {
                    continue;
                }
                Object propertiesArg = null;
                if (params[2].isInstance(writableProperties)) {
                    propertiesArg = writableProperties;
                } else if (params[2] == Optional.class) {
                    propertiesArg = Optional.of(writableProperties);
                }
                if (propertiesArg == null) {
                    continue;
                }
                try {
                    constructor.setAccessible(true);
                    return constructor.newInstance(uuid, profileName, propertiesArg);
                } catch (Exception ignored) {
                }
            }

            return null;
        }

        /**
         * A no-argument constructor is tried first, even a non-public one. Only if that fails is a
         * single-argument constructor that accepts the multimap used.
         */
        private Object createWritablePropertyMap() {
            if (propertyMapClass == null) {
                return null;
            }
            try {
                Constructor<?> constructor = propertyMapClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (Exception ignored) {
            }

            // Fall back to a constructor that takes a backing multimap.
            Object multimap = createGuavaMultimap();
            if (multimap == null) {
                return null;
            }
            for (Constructor<?> constructor : propertyMapClass.getDeclaredConstructors()) {
                if (constructor.getParameterCount() != 1) {
                    continue;
                }
                Class<?> paramType = constructor.getParameterTypes()[0];
                if (!paramType.isInstance(multimap)) {
                    continue;
                }
                try {
                    constructor.setAccessible(true);
                    return constructor.newInstance(multimap);
                } catch (Exception ignored) {
                }
            }
            return null;
        }

        /**
         * Tries each multimap type in order, using a static no-arg create first and then a no-arg
         * constructor. The linked variant comes first so insertion order is kept where it exists.
         * Returns null when none can be built.
         */
        private Object createGuavaMultimap() {
            for (String className : List.of(
                    "com.google.common.collect.LinkedHashMultimap",
                    "com.google.common.collect.HashMultimap",
                    "com.google.common.collect.ArrayListMultimap"
            )) {
                Class<?> type = classOrNull(className);
                if (type == null) {
                    continue;
                }
                for (Method method : type.getMethods()) {
                    if (!Modifier.isStatic(method.getModifiers())
                            || !method.getName().equals("create")
                            || method.getParameterCount() != 0) {
                        continue;
                    }
                    try {
                        Object out = method.invoke(null);
                        if (out != null) {
                            return out;
                        }
                    } catch (Exception ignored) {
                    }
                }
                try {
                    Constructor<?> constructor = type.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    Object out = constructor.newInstance();
                    if (out != null) {
                        return out;
                    }
                } catch (Exception ignored) {
                }
            }
            return null;
        }

        /**
         * Each of the three fields is copied independently. One that is missing on either side is
         * skipped without affecting the others.
         */
        private void copyConnectionStateFromSample(Object sampleHandle, Object fakeServerPlayer) {
            copyFieldValue(sampleHandle, fakeServerPlayer, "connection");
            copyFieldValue(sampleHandle, fakeServerPlayer, "latency");
            copyFieldValue(sampleHandle, fakeServerPlayer, "listed");
        }

        /**
         * Fields are looked up separately on each object's class, so source and target may be
         * different types. Any missing field or access failure leaves the target unchanged.
         */
        private void copyFieldValue(Object source, Object target, String fieldName) {
            try {
                Field sourceField = findField(source.getClass(), fieldName);
                Field targetField = findField(target.getClass(), fieldName);
                if (sourceField == null || targetField == null) {
                    return;
                }
                sourceField.setAccessible(true);
                Object value = sourceField.get(source);
                targetField.setAccessible(true);
                targetField.set(target, value);
            } catch (Exception ignored) {
            }
        }

        /**
         * Walks superclasses and returns the nearest declared match, so a field redeclared in a
         * subclass hides the parent's. Returns null when no class in the chain declares it.
         */
        private Field findField(Class<?> startClass, String fieldName) {
            Class<?> current = startClass;
            while (current != null) {
                try {
                    return current.getDeclaredField(fieldName);
                } catch (NoSuchFieldException ignored) {
                    current = current.getSuperclass();
                }
            }
            return null;
        }

        /**
         * Returns null for a null uuid or blank name, and also when no textures property ends up
         * on the profile. Callers therefore never receive an untextured profile.
         */
        private Object createGameProfileWithTexture(UUID uuid, String profileName, String textureValue, String textureSignature) {
            if (uuid == null || profileName == null || profileName.isBlank()) {
                return null;
            }
            Object textureProperty = createTextureProperty(textureValue, textureSignature);
            if (textureProperty != null) {
                Object writableProperties = createWritablePropertyMap();
                if (writableProperties != null) {
                    // Clearing first keeps exactly one "textures" entry, since a multimap would
                    // otherwise hold the new property alongside an old one.
                    clearProfileProperty(writableProperties, "textures");
                    if (putProfileProperty(writableProperties, "textures", textureProperty)) {
                        Object profileWithProperties = createGameProfileWithProperties(uuid, profileName, writableProperties);
                        if (profileWithProperties != null) {
                            return profileWithProperties;
                        }
                    }
                }
            }
            // Second route, used when the property map or the profile constructor taking it is
            // unavailable. The texture is applied to a plain profile afterwards.
            Object profile = createGameProfile(uuid, profileName);
            if (profile != null) {
                applyTextureToGameProfile(profile, textureValue, textureSignature);
                if (profileHasAnyTextureProperty(profile)) {
                    return profile;
                }
                return null;
            }
            return null;
        }

        /**
         * Resolution order is getId when it returns a positive value, then any public no-arg int
         * method whose name contains "id", then any declared int field containing "id", walking up
         * superclasses. Zero and negative values count as absent. The first positive value from a
         * name without "id" is kept as a fallback, and -1 is returned when nothing is found.
         */
        private int getEntityId(Object entity) {
            Integer fallback = null;
            try {
                Object direct = invokeNoArgs(entity, "getId");
                if (direct instanceof Number number) {
                    int id = number.intValue();
                    if (id > 0) {
                        return id;
                    }
                }
            } catch (Exception ignored) {
            }
            if (entity == null) {
                return -1;
            }
            // getMethods returns methods in no fixed order, so when several candidates qualify,
            // which one wins is not guaranteed.
            for (Method method : entity.getClass().getMethods()) {
                if (method.getParameterCount() != 0) {
                    continue;
                }
                if (method.getReturnType() == int.class || method.getReturnType() == Integer.class) {
                    try {
                        Object out = method.invoke(entity);
                        if (!(out instanceof Number number)) {
                            continue;
                        }
                        int value = number.intValue();
                        if (value <= 0) {
                            continue;
                        }
                        String methodName = method.getName().toLowerCase(Locale.ROOT);
                        if (methodName.contains("id")) {
                            return value;
                        }
                        if (fallback == null) {
                            fallback = value;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            Class<?> current = entity.getClass();
            while (current != null) {
                for (Field field : current.getDeclaredFields()) {
                    if (field.getType() != int.class && field.getType() != Integer.class) {
                        continue;
                    }
                    try {
                        field.setAccessible(true);
                        Object out = field.get(entity);
                        if (!(out instanceof Number number)) {
                            continue;
                        }
                        int value = number.intValue();
                        if (value <= 0) {
                            continue;
                        }
                        String fieldName = field.getName().toLowerCase(Locale.ROOT);
                        if (fieldName.contains("id")) {
                            return value;
                        }
                        if (fallback == null) {
                            fallback = value;
                        }
                    } catch (Exception ignored) {
                    }
                }
                current = current.getSuperclass();
            }
            return fallback == null ? -1 : fallback;
        }

        /**
         * Never returns null. When no UUID can be read, a fresh random one is returned, so two
         * calls on the same such entity give different values.
         */
        private UUID getEntityUuid(Object entity) {
            if (entity == null) {
                return UUID.randomUUID();
            }
            Object out = invokeNullable(entity, "getUUID");
            if (out instanceof UUID uuid) {
                return uuid;
            }
            if (out instanceof String text) {
                UUID parsed = parseUuid(text);
                if (parsed != null) {
                    return parsed;
                }
            }
            UUID reflected = readUuid(entity);
            return reflected != null ? reflected : UUID.randomUUID();
        }

        /**
         * Tries absMoveTo, then moveTo, then setPos. Rotation is applied after each success
         * because setPos takes no yaw or pitch. Returns false when no method applies or anything
         * throws, including for a null location.
         */
        private boolean moveEntity(Object entity, Location location) {
            try {
                if (invokeOptional(entity, "absMoveTo", location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch())) {
                    applyEntityRotation(entity, location.getYaw(), location.getPitch());
                    return true;
                }
                if (invokeOptional(entity, "moveTo", location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch())) {
                    applyEntityRotation(entity, location.getYaw(), location.getPitch());
                    return true;
                }
                if (invokeOptional(entity, "setPos", location.getX(), location.getY(), location.getZ())) {
                    applyEntityRotation(entity, location.getYaw(), location.getPitch());
                    return true;
                }
                return false;
            } catch (Exception ignored) {
                return false;
            }
        }

        private void applyEntityRotation(Object entity, float yaw, float pitch) {
            invokeOptional(entity, "setRot", yaw, pitch);
            invokeOptional(entity, "setYRot", yaw);
            invokeOptional(entity, "setXRot", pitch);
            // Head and body rotation both follow yaw; pitch only affects the X rotation.
            invokeOptional(entity, "setYHeadRot", yaw);
            invokeOptional(entity, "setYBodyRot", yaw);
        }

        private void setGlowing(Object entity, boolean glowing) {
            invokeOptional(entity, "setGlowingTag", glowing);
            invokeOptional(entity, "setGlowing", glowing);
        }

        private void setCollidable(Object entity, boolean collidable) {
            invokeOptional(entity, "setCollidable", collidable);
        }

        /**
         * Player entities never carry a custom name: it is cleared and hidden, as it is when no
         * display name is set.
         */
        private void applyRuntimeDisplayName(Object entity, NpcData npcData, boolean isPlayerEntity) {
            if (entity == null || npcData == null) {
                return;
            }
            if (isPlayerEntity || !npcData.hasDisplayName()) {
                // The null is wrapped in an Object array so varargs passes one null argument,
                // which clears the name, rather than a null argument array.
                invokeOptional(entity, "setCustomName", new Object[]{null});
                invokeOptional(entity, "setCustomNameVisible", false);
                return;
            }
            Object customName = createLegacyComponent(npcData.getDisplayName());
            if (customName != null) {
                invokeOptional(entity, "setCustomName", customName);
                invokeOptional(entity, "setCustomNameVisible", true);
                return;
            }
            // Used when the JSON component cannot be built. Color codes are stripped, and the
            // NPC's name is used if stripping yields null. The name is only shown when a component
            // was actually created.
            String plainDisplayName = ChatColor.stripColor(npcData.getDisplayName());
            Object plainComponent = createLiteralComponent(plainDisplayName == null ? npcData.getName() : plainDisplayName);
            invokeOptional(entity, "setCustomName", plainComponent);
            invokeOptional(entity, "setCustomNameVisible", plainComponent != null);
        }

        /**
         * Converts '&' codes to section codes, then to chat JSON, then to a server Component. The
         * conversion uses the first static Serializer method whose name contains "json" that takes
         * a String and returns a Component. Returns null on any failure.
         */
        private Object createLegacyComponent(String text) {
            if (componentClass == null || text == null) {
                return null;
            }
            String legacy = ChatColor.translateAlternateColorCodes('&', text);
            try {
                BaseComponent[] components = TextComponent.fromLegacyText(legacy);
                String json = ComponentSerializer.toString(components);
                if (json == null || json.isBlank()) {
                    return null;
                }
                Class<?> serializerClass = classOrNull("net.minecraft.network.chat.Component$Serializer");
                if (serializerClass == null) {
                    return null;
                }
                for (Method method : serializerClass.getMethods()) {
                    if (!Modifier.isStatic(method.getModifiers())) {
                        continue;
                    }
                    if (method.getParameterCount() != 1) {
                        continue;
                    }
                    if (method.getParameterTypes()[0] != String.class) {
                        continue;
                    }
                    if (!componentClass.isAssignableFrom(method.getReturnType())) {
                        continue;
                    }
                    String name = method.getName().toLowerCase(Locale.ROOT);
                    if (!name.contains("json")) {
                        continue;
                    }
                    try {
                        Object out = method.invoke(null, json);
                        if (out != null) {
                            return out;
                        }
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        /**
         * A null text becomes an empty string. The first matching method that does not throw is
         * returned, even if its result is null.
         */
        private Object createLiteralComponent(String text) {
            if (componentClass == null) {
                return null;
            }
            String value = text == null ? "" : text;
            for (Method method : componentClass.getMethods()) {
                if (!Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                if (method.getParameterCount() != 1) {
                    continue;
                }
                if (method.getParameterTypes()[0] != String.class) {
                    continue;
                }
                if (!componentClass.isAssignableFrom(method.getReturnType())) {
                    continue;
                }
                if (!method.getName().equals("literal") && !method.getName().equals("nullToEmpty")) {
                    continue;
                }
                try {
                    return method.invoke(null, value);
                } catch (Exception ignored) {
                }
            }
            return null;
        }

        /**
         * Scale is applied first because refreshDimensions resizes the entity before the pose is
         * changed.
         */
        private void applyAttributes(Object entity, NpcData npcData) {
            applyScaleAttribute(entity, npcData.getScale());
            setInvisible(entity, npcData.isAttributeInvisible());
            setShaking(entity, npcData.isAttributeShaking());
            setPose(entity, npcData.getAttributePose());
            setOnFire(entity, npcData.isAttributeOnFire());
        }

        /**
         * NaN, infinite, zero or negative scales are ignored, so a scale of 0 leaves the current
         * size in place. refreshDimensions runs last so the hitbox follows the new base value.
         */
        private void applyScaleAttribute(Object entity, double scale) {
            if (!Double.isFinite(scale) || scale <= 0D) {
                return;
            }
            Object attribute = resolveScaleAttribute();
            if (attribute == null) {
                return;
            }
            Object attributeInstance = resolveAttributeInstance(entity, attribute);
            if (attributeInstance == null) {
                return;
            }
            invokeOptional(attributeInstance, "setBaseValue", scale);
            invokeOptional(attributeInstance, "setDirty");
            invokeOptional(entity, "refreshDimensions");
        }

        /**
         * Mutates the entity's own attribute instance, exactly as applyScaleAttribute does, before
         * wrapping it in a packet.
         */
        private Object buildScaleAttributesPacket(Object entity, double scale) {
            if (!Double.isFinite(scale) || scale <= 0D) {
                return null;
            }
            Object attribute = resolveScaleAttribute();
            if (attribute == null) {
                return null;
            }
            Object attributeInstance = resolveAttributeInstance(entity, attribute);
            if (attributeInstance == null) {
                return null;
            }
            invokeOptional(attributeInstance, "setBaseValue", scale);
            invokeOptional(attributeInstance, "setDirty");
            invokeOptional(entity, "refreshDimensions");
            return buildUpdateAttributesPacket(entity, List.of(attributeInstance));
        }

        /**
         * Requires a positive entity id. Raw attribute instances are tried first, then snapshots
         * built from them.
         */
        private Object buildUpdateAttributesPacket(Object entity, List<Object> attributes) {
            if (updateAttributesPacketClass == null || attributes == null || attributes.isEmpty()) {
                return null;
            }
            int entityId = getEntityId(entity);
            if (entityId <= 0) {
                return null;
            }
            Object packet = tryBuildUpdateAttributesPacket(entityId, attributes);
            if (packet != null) {
                return packet;
            }
            List<Object> snapshots = buildAttributeSnapshots(attributes);
            if (!snapshots.isEmpty()) {
                return tryBuildUpdateAttributesPacket(entityId, snapshots);
            }
            return null;
        }

        private Object tryBuildUpdateAttributesPacket(int entityId, List<Object> attributes) {
            for (Constructor<?> constructor : updateAttributesPacketClass.getConstructors()) {
                Class<?>[] params = constructor.getParameterTypes();
                if (params.length != 2) {
                    continue;
                }
                if (params[0] != int.class && params[0] != Integer.class) {
                    continue;
                }
                if (!Collection.class.isAssignableFrom(params[1])) {
                    continue;
                }
                try {
                    return constructor.newInstance(entityId, attributes);
                } catch (Exception ignored) {
                }
            }
            return null;
        }

        /**
         * The snapshot type is the first nested class whose simple name contains "snapshot".
         * Instances that cannot be converted are dropped, so the result may be shorter than the
         * input or empty.
         */
        private List<Object> buildAttributeSnapshots(List<Object> attributeInstances) {
            if (updateAttributesPacketClass == null || attributeInstances == null || attributeInstances.isEmpty()) {
                return Collections.emptyList();
            }
            Class<?> snapshotClass = Arrays.stream(updateAttributesPacketClass.getDeclaredClasses())
                    .filter(type -> type.getSimpleName().toLowerCase(Locale.ROOT).contains("snapshot"))
                    .findFirst()
                    .orElse(null);
            if (snapshotClass == null) {
                return Collections.emptyList();
            }
            List<Object> snapshots = new ArrayList<>();
            for (Object attributeInstance : attributeInstances) {
                Object snapshot = buildAttributeSnapshot(snapshotClass, attributeInstance);
                if (snapshot != null) {
                    snapshots.add(snapshot);
                }
            }
            return snapshots;
        }

        /**
         * First tries a constructor taking the instance directly, then one built from the
         * attribute, base value and modifiers.
         */
        private Object buildAttributeSnapshot(Class<?> snapshotClass, Object attributeInstance) {
            if (snapshotClass == null || attributeInstance == null) {
                return null;
            }
            for (Constructor<?> constructor : snapshotClass.getDeclaredConstructors()) {
                Class<?>[] params = constructor.getParameterTypes();
                if (params.length != 1 || !params[0].isInstance(attributeInstance)) {
                    continue;
                }
                try {
                    constructor.setAccessible(true);
                    return constructor.newInstance(attributeInstance);
                } catch (Exception ignored) {
                }
            }
            Object attribute = invokeNullable(attributeInstance, "getAttribute");
            if (attribute == null) {
                return null;
            }
            // The base value defaults to 1 when getBaseValue cannot be read, and the modifiers
            // default to an empty list.
            double baseValue = numericNoArg(attributeInstance, "getBaseValue", 1D);
            Object rawModifiers = invokeNullable(attributeInstance, "getModifiers");
            Collection<?> modifiers = rawModifiers instanceof Collection<?> collection
                    ? collection
                    : Collections.emptyList();
            for (Constructor<?> constructor : snapshotClass.getDeclaredConstructors()) {
                Object[] args = tryBuildAttributeSnapshotArgs(constructor.getParameterTypes(), attribute, baseValue, modifiers);
                if (args == null) {
                    continue;
                }
                try {
                    constructor.setAccessible(true);
                    return constructor.newInstance(args);
                } catch (Exception ignored) {
                }
            }
            return null;
        }

        /**
         * Fills a snapshot constructor's parameters by type. The attribute goes wherever it fits,
         * the first double or float gets the base value, the first collection gets the modifiers,
         * and booleans get false. Any other parameter type rejects the constructor, and all three
         * of attribute, base and modifiers must be placed.
         */
        private Object[] tryBuildAttributeSnapshotArgs(Class<?>[] params, Object attribute, double baseValue, Collection<?> modifiers) {
            if (params.length < 3) {
                return null;
            }
            Object[] args = new Object[params.length];
            boolean hasAttribute = false;
            boolean hasBase = false;
            boolean hasModifiers = false;
            Object resolvedAttribute = attribute;
            for (int i = 0; i < params.length; i++) {
                Class<?> param = params[i];
                if (param.isInstance(resolvedAttribute)) {
                    args[i] = resolvedAttribute;
                    hasAttribute = true;
                    continue;
                }
                if ((param == double.class || param == Double.class || param == float.class || param == Float.class) && !hasBase) {
                    // A float parameter receives the base value narrowed, so 1.25 stays 1.25F but
                    // a value like 0.1 loses precision.
                    args[i] = (param == float.class || param == Float.class) ? (float) baseValue : baseValue;
                    hasBase = true;
                    continue;
                }
                if (Collection.class.isAssignableFrom(param) && !hasModifiers) {
                    args[i] = modifiers;
                    hasModifiers = true;
                    continue;
                }
                // Only reached while no parameter has taken the attribute. After unwrapping, the
                // raw value replaces the holder for the remaining parameters.
                if (!hasAttribute) {
                    // Holder-wrapped attributes expose the raw attribute through value()
                    Object unwrapped = invokeNullable(resolvedAttribute, "value");
                    if (unwrapped != null && param.isInstance(unwrapped)) {
                        resolvedAttribute = unwrapped;
                        args[i] = resolvedAttribute;
                        hasAttribute = true;
                        continue;
                    }
                }
                if (param == boolean.class || param == Boolean.class) {
                    args[i] = false;
                    continue;
                }
                return null;
            }
            if (!hasAttribute || !hasBase || !hasModifiers) {
                return null;
            }
            return args;
        }

        /**
         * The static SCALE field is preferred; the key lookup is only used when that field is
         * absent or null.
         */
        private Object resolveScaleAttribute() {
            Object fromAttributesClass = readStaticField(attributesClass, "SCALE");
            if (fromAttributesClass != null) {
                return fromAttributesClass;
            }
            return resolveAttributeByKey("minecraft:generic.scale");
        }

        /**
         * The instance is built with a no-op change callback, and either parameter order is
         * accepted.
         */
        private Object createDetachedAttributeInstance(Object attribute) {
            Class<?> attributeInstanceClass = classOrNull("net.minecraft.world.entity.ai.attributes.AttributeInstance");
            if (attributeInstanceClass == null || attribute == null) {
                return null;
            }
            for (Constructor<?> constructor : attributeInstanceClass.getConstructors()) {
                Class<?>[] params = constructor.getParameterTypes();
                if (params.length != 2) {
                    continue;
                }
                try {
                    if (params[0].isInstance(attribute) && Consumer.class.isAssignableFrom(params[1])) {
                        return constructor.newInstance(attribute, (Consumer<Object>) ignored -> {
                        });
                    }
                    if (params[1].isInstance(attribute) && Consumer.class.isAssignableFrom(params[0])) {
                        return constructor.newInstance((Consumer<Object>) ignored -> {
                        }, attribute);
                    }
                } catch (Exception ignored) {
                }
            }
            return null;
        }

        private void setInvisible(Object entity, boolean invisible) {
            invokeOptional(entity, "setInvisible", invisible);
            invokeOptional(entity, "setInvisibleTag", invisible);
        }

        private void setShaking(Object entity, boolean shaking) {
            // Shaking is switched off by resetting the frozen ticks to 0.
            invokeOptional(entity, "setTicksFrozen", shaking ? 140 : 0);
            invokeOptional(entity, "setIsInPowderSnow", shaking);
        }

        private void setOnFire(Object entity, boolean onFire) {
            if (onFire) {
                invokeOptional(entity, "setSharedFlagOnFire", true);
                // 8 seconds equals 160 ticks at 20 ticks per second, so the fallback sets the same
                // duration in ticks.
                if (!invokeOptional(entity, "setSecondsOnFire", 8)) {
                    invokeOptional(entity, "setRemainingFireTicks", 160);
                }
            } else {
                // Every available route is applied when clearing fire, so a remaining fire timer
                // cannot relight the flag.
                invokeOptional(entity, "setSharedFlagOnFire", false);
                invokeOptional(entity, "clearFire");
                invokeOptional(entity, "setRemainingFireTicks", 0);
            }
        }

        /**
         * A null pose means standing. Several routes are attempted in turn: the forced pose, the
         * plain pose, the crouch and swim flags, the sleeping position, and finally the entity
         * data. Each route's result is recorded in lastPoseApplyDebug.
         */
        private void setPose(Object entity, NpcPose pose) {
            NpcPose selectedPose = pose == null ? NpcPose.STANDING : pose;
            Object poseConstant = resolvePoseConstant(selectedPose);
            logPoseApiIfNeeded(entity);

            boolean forcedPoseChanged = false;
            if (selectedPose == NpcPose.STANDING) {
                // Passing a single null argument clears any forced pose, so standing falls back to
                // whatever pose the entity computes itself.
                forcedPoseChanged = invokeOptional(entity, "setForcedPose", new Object[]{null});
            } else if (poseConstant != null) {
                forcedPoseChanged = invokeOptional(entity, "setForcedPose", poseConstant);
            }

            boolean poseChanged = false;
            if (poseConstant != null) {
                poseChanged = invokeOptional(entity, "setPose", poseConstant);
            }

            // Short-circuit: the shared flag at index 1 is only written when setShiftKeyDown is
            // unavailable or fails. The swim flag below works the same way with index 4.
            boolean crouchFlag = invokeOptional(entity, "setShiftKeyDown", selectedPose == NpcPose.CROUCHING)
                    || invokeOptional(entity, "setSharedFlag", 1, selectedPose == NpcPose.CROUCHING);
            boolean swimFlag = invokeOptional(entity, "setSwimming", selectedPose == NpcPose.SWIMMING)
                    || invokeOptional(entity, "setSharedFlag", 4, selectedPose == NpcPose.SWIMMING);
            SleepApplyResult sleepResult = applySleepingPosition(entity, selectedPose);
            boolean dataPoseFallback = false;
            // For non-standing poses the entity data is only forced when getPose does not already
            // report the target. Standing always forces it, so a leftover pose in the data is
            // overwritten.
            if (poseConstant != null && selectedPose != NpcPose.STANDING) {
                Object currentPose = invokeNullable(entity, "getPose");
                if (!poseMatches(currentPose, poseConstant)) {
                    dataPoseFallback = forcePoseViaEntityData(entity, poseConstant);
                }
            } else if (poseConstant != null && selectedPose == NpcPose.STANDING) {
                dataPoseFallback = forcePoseViaEntityData(entity, poseConstant);
            }
            // Read again after every step so the debug text reflects the final state, not the
            // state before the fallbacks ran.
            Object currentPose = invokeNullable(entity, "getPose");
            lastPoseApplyDebug = "targetPose=" + selectedPose.key()
                    + ", poseConst=" + enumName(poseConstant)
                    + ", setPose=" + poseChanged
                    + ", setForcedPose=" + forcedPoseChanged
                    + ", crouchFlag=" + crouchFlag
                    + ", swimFlag=" + swimFlag
                    + ", sleepOptional=" + sleepResult.optionalApplied
                    + ", sleepDirect=" + sleepResult.directApplied
                    + ", sleepData=" + sleepResult.dataApplied
                    + ", poseData=" + dataPoseFallback
                    + ", currentPose=" + enumName(currentPose)
                    + ", state=" + describePoseState(entity);
        }

        /**
         * For any pose other than sleeping the position stays null, which clears a previous
         * sleeping position. Sleeping without a resolvable block position returns NONE and changes
         * nothing.
         */
        private SleepApplyResult applySleepingPosition(Object entity, NpcPose selectedPose) {
            if (entity == null || selectedPose == null) {
                return SleepApplyResult.NONE;
            }
            Class<?> blockPosClass = classOrNull("net.minecraft.core.BlockPos");
            if (blockPosClass == null) {
                return SleepApplyResult.NONE;
            }
            Object sleepingPos = null;
            if (selectedPose == NpcPose.SLEEPING) {
                sleepingPos = createBlockPosForEntity(entity, blockPosClass);
                if (sleepingPos == null) {
                    return SleepApplyResult.NONE;
                }
            }
            // Both the Optional and direct signatures are attempted because only one of them
            // exists on a given entity class. Each result is reported separately.
            boolean optionalApplied = invokeOptional(entity, "setSleepingPos", sleepingPos == null ? Optional.empty() : Optional.of(sleepingPos));
            boolean directApplied = invokeOptional(entity, "setSleepingPos", sleepingPos);
            boolean dataApplied = forceSleepingPositionViaEntityData(entity, sleepingPos);
            return new SleepApplyResult(optionalApplied, directApplied, dataApplied);
        }

        private Object createBlockPosForEntity(Object entity, Class<?> blockPosClass) {
            // floor rather than a plain cast, so negative coordinates round toward the lower
            // block: -0.5 gives -1, where (int) -0.5 would give 0.
            int x = (int) Math.floor(numericNoArg(entity, "getX", 0.0D));
            int y = (int) Math.floor(numericNoArg(entity, "getY", 0.0D));
            int z = (int) Math.floor(numericNoArg(entity, "getZ", 0.0D));
            // Uses the first public constructor taking three int or Integer parameters that
            // succeeds. Returns null if none exists or all of them throw.
            for (var constructor : blockPosClass.getConstructors()) {
                Class<?>[] params = constructor.getParameterTypes();
                if (params.length == 3
                        && (params[0] == int.class || params[0] == Integer.class)
                        && (params[1] == int.class || params[1] == Integer.class)
                        && (params[2] == int.class || params[2] == Integer.class)) {
                    try {
                        return constructor.newInstance(x, y, z);
                    } catch (Exception ignored) {
                    }
                }
            }
            return null;
        }

        /**
         * Returns false as soon as the entity data or the DATA_POSE accessor cannot be resolved.
         * Otherwise it reports the result of the set call.
         */
        private boolean forcePoseViaEntityData(Object entity, Object poseConstant) {
            if (entity == null || poseConstant == null) {
                return false;
            }
            Object entityData = invokeNullable(entity, "getEntityData");
            if (entityData == null) {
                return false;
            }
            Object poseAccessor = resolveEntityDataAccessor(entity.getClass(), "DATA_POSE");
            if (poseAccessor == null) {
                return false;
            }
            return invokeOptional(entityData, "set", poseAccessor, poseConstant);
        }

        private boolean forceSleepingPositionViaEntityData(Object entity, Object sleepingPos) {
            if (entity == null) {
                return false;
            }
            Object entityData = invokeNullable(entity, "getEntityData");
            if (entityData == null) {
                return false;
            }
            Object sleepingAccessor = resolveEntityDataAccessor(entity.getClass(),
                    "DATA_SLEEPING_POS_ID",
                    "DATA_SLEEPING_POS");
            if (sleepingAccessor == null) {
                return false;
            }
            // Try an Optional payload first, then fall back to the raw value.
            Optional<?> payload = sleepingPos == null
                    ? Optional.empty()
                    : Optional.of(sleepingPos);
            // When sleepingPos is null, the first attempt passes Optional.empty() and the second
            // passes a plain null. The raw write runs only if the Optional write returns false.
            return invokeOptional(entityData, "set", sleepingAccessor, payload)
                    || invokeOptional(entityData, "set", sleepingAccessor, sleepingPos);
        }

        /**
         * Returns null for a null class or an empty name list. Blank names in the list are
         * skipped.
         */
        private Object resolveEntityDataAccessor(Class<?> entityClass, String... preferredNames) {
            if (entityClass == null || preferredNames == null || preferredNames.length == 0) {
                return null;
            }
            for (Class<?> current = entityClass; current != null; current = current.getSuperclass()) {
                for (String preferredName : preferredNames) {
                    if (preferredName == null || preferredName.isBlank()) {
                        continue;
                    }
                    for (var field : current.getDeclaredFields()) {
                        if (!Modifier.isStatic(field.getModifiers())) {
                            continue;
                        }
                        String fieldName = field.getName();
                        // Matching is by substring, so a preferred name also hits
                        // any static field whose name merely contains it. The subclass is searched
                        // before its superclasses, and within each class the names are tried in
                        // the order given. The first non-null value found wins.
                        if (!fieldName.contains(preferredName)) {
                            continue;
                        }
                        try {
                            field.setAccessible(true);
                            Object out = field.get(null);
                            if (out != null) {
                                return out;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Identity is checked first, then the enum name, then the string form. This lets constants
         * of two different enum types match by name. A null on either side is never a match.
         */
        private boolean poseMatches(Object currentPose, Object expectedPose) {
            if (currentPose == null || expectedPose == null) {
                return false;
            }
            if (currentPose == expectedPose) {
                return true;
            }
            if (currentPose instanceof Enum<?> currentEnum && expectedPose instanceof Enum<?> expectedEnum) {
                return currentEnum.name().equals(expectedEnum.name());
            }
            return String.valueOf(currentPose).equals(String.valueOf(expectedPose));
        }

        /**
         * Latches on the first call with a non-null entity; every later call returns at once.
         */
        private void logPoseApiIfNeeded(Object entity) {
            if (poseApiLogged || entity == null) {
                return;
            }
            poseApiLogged = true;
        }

        private Object resolvePoseConstant(NpcPose pose) {
            if (poseClass == null || !poseClass.isEnum()) {
                return null;
            }
            // A switch expression must cover every NpcPose constant, so adding a pose requires a
            // new case here. A null pose throws NullPointerException.
            return switch (pose) {
                case STANDING -> {
                    Object standing = enumValue(poseClass, "STANDING", "STAND");
                    if (standing != null) {
                        yield standing;
                    }
                    // Fall back to the first declared pose constant.
                    Object[] constants = poseClass.getEnumConstants();
                    // Yields null only when the pose enum declares no constants.
                    yield constants != null && constants.length > 0 ? constants[0] : null;
                }
                case CROUCHING -> {
                    Object crouching = enumValue(poseClass, "CROUCHING", "SNEAKING");
                    if (crouching != null) {
                        yield crouching;
                    }
                    // No exact constant found; attempt a fuzzy match.
                    yield findPoseByKeywords("CROUCH", "SNEAK");
                }
                case SWIMMING -> {
                    Object swimming = enumValue(poseClass, "SWIMMING", "SWIM");
                    if (swimming != null) {
                        yield swimming;
                    }
                    yield findPoseByKeywords("SWIM", "CRAWL");
                }
                case SLEEPING -> {
                    Object sleep = enumValue(poseClass, "SLEEPING", "SLEEP");
                    if (sleep != null) {
                        yield sleep;
                    }
                    yield findPoseByKeywords("SLEEP", "LAY", "LIE");
                }
                case SITTING -> {
                    Object sitting = enumValue(poseClass, "SITTING");
                    if (sitting != null) {
                        yield sitting;
                    }
                    yield findPoseByKeywords("SIT");
                }
            };
        }

        /**
         * Constants are scanned in declaration order, and each is tested against all keywords. The
         * first constant matching any keyword wins, not the first keyword. Matching is
         * case-insensitive under Locale.ROOT.
         */
        private Object findPoseByKeywords(String... keywords) {
            if (poseClass == null || !poseClass.isEnum() || keywords == null || keywords.length == 0) {
                return null;
            }
            Object[] constants = poseClass.getEnumConstants();
            if (constants == null) {
                return null;
            }
            for (Object constant : constants) {
                // The isEnum() check above guarantees every constant is an Enum.
                String constantName = ((Enum<?>) constant).name().toUpperCase(Locale.ROOT);
                for (String keyword : keywords) {
                    if (keyword != null && !keyword.isBlank()
                            && constantName.contains(keyword.toUpperCase(Locale.ROOT))) {
                        return constant;
                    }
                }
            }
            return null;
        }

        /**
         * Builds a one-line diagnostic of the entity's pose-related state. Pose values are shown
         * by enum name.
         */
        private String describePoseState(Object entity) {
            if (entity == null) {
                return "entity=null";
            }
            Object pose = invokeNullable(entity, "getPose");
            Object forcedPose = invokeNullable(entity, "getForcedPose");
            Object swimming = invokeNullable(entity, "isSwimming");
            Object crouching = invokeNullable(entity, "isShiftKeyDown");
            Object onFire = invokeNullable(entity, "isOnFire");
            return "pose=" + enumName(pose)
                    + ", forcedPose=" + enumName(forcedPose)
                    + ", swimming=" + swimming
                    + ", crouching=" + crouching
                    + ", onFire=" + onFire;
        }

        private String enumName(Object value) {
            if (value == null) {
                return "null";
            }
            if (value instanceof Enum<?> enumValue) {
                return enumValue.name();
            }
            return String.valueOf(value);
        }

        private boolean applyTextureUrlSkin(Object serverPlayer, String textureUrl) {
            return applyTextureEntry(serverPlayer, resolveTextureEntryFromSkinInput(textureUrl));
        }

        private boolean applyPlayerProfileSkin(Object serverPlayer, String skinInput) {
            return applyTextureEntry(serverPlayer, resolveTextureEntryFromSkinInput(skinInput));
        }

        private boolean applyBukkitProfileSkin(Object serverPlayer, PlayerProfile profile) {
            return applyTextureEntry(serverPlayer, resolveTextureEntryFromBukkitProfile(profile));
        }

        private boolean copySkinFromViewer(Object targetServerPlayer, Player viewer) {
            return applyTextureEntry(targetServerPlayer, resolveTextureEntryFromViewer(viewer));
        }

        /**
         * Returns null when no non-blank texture value was resolved. Otherwise the key is the
         * texture value and the value is the signature, which may be null.
         */
        private Map.Entry<String, String> resolveTextureEntryFromSkinInput(String skinInput) {
            TexturePropertyData data = resolveTextureDataFromSkinInput(skinInput);
            if (data == null || data.value == null || data.value.isBlank()) {
                return null;
            }
            return new AbstractMap.SimpleImmutableEntry<>(data.value, data.signature);
        }

        private Map.Entry<String, String> resolveTextureEntryFromSkinInputBlocking(String skinInput) {
            TexturePropertyData data = resolveTextureDataFromSkinInputBlocking(skinInput);
            if (data == null || data.value == null || data.value.isBlank()) {
                return null;
            }
            return new AbstractMap.SimpleImmutableEntry<>(data.value, data.signature);
        }

        private Map.Entry<String, String> resolveTextureEntryFromViewer(Player viewer) {
            TexturePropertyData data = resolveTextureDataFromViewer(viewer);
            if (data == null || data.value == null || data.value.isBlank()) {
                return null;
            }
            return new AbstractMap.SimpleImmutableEntry<>(data.value, data.signature);
        }

        private Map.Entry<String, String> resolveTextureEntryForViewer(Player viewer, String npcName, String skinArg) {
            if (skinArg == null || skinArg.isBlank()) {
                return null;
            }
            String trimmedArg = skinArg.trim();
            // "@mirror" is recognised case-insensitively after trimming.
            if (trimmedArg.equalsIgnoreCase(MIRROR_SKIN_TOKEN)) {
                return resolveTextureEntryFromViewer(viewer);
            }
            return resolveTextureEntryFromSkinInput(trimmedArg);
        }

        private CompletableFuture<PlayerProfile> buildProfileForViewer(Player viewer, String npcName, String skinArg) {
            if (skinArg == null || skinArg.isBlank()) {
                return CompletableFuture.completedFuture(null);
            }

            String trimmedArg = skinArg.trim();
            String normalizedName = sanitizeProfileNameForBukkit(npcName);

            if (trimmedArg.equalsIgnoreCase(MIRROR_SKIN_TOKEN)) {
                if (viewer == null) {
                    return CompletableFuture.completedFuture(null);
                }
                try {
                    // Each call uses a new random UUID, so two mirror profiles for the same NPC
                    // never share an id.
                    PlayerProfile profile = Bukkit.createPlayerProfile(UUID.randomUUID(), normalizedName);
                    profile.setTextures(viewer.getPlayerProfile().getTextures());
                    return CompletableFuture.completedFuture(profile);
                } catch (Exception exception) {
                    return CompletableFuture.failedFuture(exception);
                }
            }

            if (trimmedArg.startsWith("http://") || trimmedArg.startsWith("https://")) {
                try {
                    PlayerProfile profile = Bukkit.createPlayerProfile(UUID.randomUUID(), normalizedName);

                    PlayerTextures textures = profile.getTextures();
                    textures.setSkin(new URL(trimmedArg));
                    profile.setTextures(textures);

                    return CompletableFuture.completedFuture(profile);
                } catch (Exception exception) {
                    return CompletableFuture.failedFuture(exception);
                }
            }

            try {
                // Input that parseUuid turns into a UUID is looked up by id. Everything else is
                // used as a player name, and invalid names end in a failed future through the
                // catch below.
                UUID explicitUuid = parseUuid(trimmedArg);
                if (explicitUuid != null) {
                    return Bukkit.createPlayerProfile(explicitUuid).update();
                }
                return Bukkit.createPlayerProfile(trimmedArg).update();
            } catch (Exception exception) {
                return CompletableFuture.failedFuture(exception);
            }
        }

        /**
         * A result that is already there is returned without blocking. Otherwise this blocks the
         * calling thread for up to 4 seconds. A timeout, failure or interrupt is logged and yields
         * null, as does a future completed with null.
         */
        private PlayerProfile awaitProfile(CompletableFuture<PlayerProfile> future) {
            if (future == null) {
                return null;
            }
            try {
                // getNow throws if the future completed exceptionally. That is ignored here, and
                // get() below rethrows it so it is logged.
                PlayerProfile immediate = future.getNow(null);
                if (immediate != null) {
                    return immediate;
                }
            } catch (Exception ignored) {
            }
            try {
                return future.get(4L, TimeUnit.SECONDS);
            } catch (Exception exception) {
                skinDebug("buildProfileForViewer failed: " + exception.getClass().getSimpleName() + ":" + exception.getMessage());
                return null;
            }
        }

        /**
         * Trims the candidate, keeps only A-Z, a-z, 0-9 and _, and cuts the result to 16
         * characters. Empty input or input with no allowed characters becomes "FoNPC". For
         * example, "§aShop Keeper!" gives "aShopKeeper".
         */
        private String sanitizeProfileNameForBukkit(String candidate) {
            String value = candidate == null ? "" : candidate.trim();
            if (value.isEmpty()) {
                value = "FoNPC";
            }
            value = value.replaceAll("[^A-Za-z0-9_]", "");
            if (value.isBlank()) {
                value = "FoNPC";
            }
            if (value.length() > 16) {
                value = value.substring(0, 16);
            }
            return value;
        }

        private Map.Entry<String, String> resolveTextureEntryFromBukkitProfile(PlayerProfile profile) {
            TexturePropertyData data = resolveTextureDataFromBukkitProfile(profile);
            if (data == null || data.value == null || data.value.isBlank()) {
                return null;
            }
            return new AbstractMap.SimpleImmutableEntry<>(data.value, data.signature);
        }

        /**
         * Tries four strategies in a fixed order and stops at the first success. The entry key is
         * the texture value and the entry value is its signature, which may be null. A missing or
         * blank texture value returns false without trying any strategy.
         */
        private boolean applyTextureEntry(Object serverPlayer, Map.Entry<String, String> entry) {
            if (serverPlayer == null || entry == null || entry.getKey() == null || entry.getKey().isBlank()) {
                return false;
            }
            if (applyTextureEntryExact12110(serverPlayer, entry.getKey(), entry.getValue())) {
                return true;
            }
            if (applyTextureEntryToServerPlayerField(serverPlayer, entry.getKey(), entry.getValue())) {
                return true;
            }
            if (setGameProfileTexturesFancyStyle(serverPlayer, entry.getKey(), entry.getValue())) {
                return true;
            }
            return setGameProfileTextures(serverPlayer, entry.getKey(), entry.getValue());
        }

        /**
         * Runs only when preferExactNms12110Path is set. It first tries copying from an online
         * source profile, then writes the texture into the player's current profile.
         */
        private boolean applyTextureEntryExact12110(Object serverPlayer, String textureValue, String textureSignature) {
            if (!preferExactNms12110Path || serverPlayer == null || textureValue == null || textureValue.isBlank()) {
                return false;
            }
            if (applyTextureEntryFromSourceProfileExact12110(serverPlayer, textureValue)) {
                return true;
            }
            Object profile = resolveServerPlayerProfile(serverPlayer);
            if (profile == null) {
                return false;
            }
            Object properties = resolveProfileProperties(profile);
            Object textureProperty = createTextureProperty(textureValue, textureSignature);
            if (properties == null || textureProperty == null) {
                return false;
            }

            // Existing textures are cleared before either write path below, so the new property is
            // not combined with a stale one.
            clearProfileProperty(properties, "textures");
            List<Object> values = List.of(textureProperty);
            Object immutableValues = tryCreateImmutableList(values);
            boolean wrote = false;

            // Overloads are tried in getMethods() order. For the value argument, the immutable
            // list is preferred, then the plain list, then an adapted value, then either list for
            // an Object parameter. A failing invoke is swallowed and the next overload is tried.
            for (Method method : properties.getClass().getMethods()) {
                if (!method.getName().equals("replaceValues") || method.getParameterCount() != 2) {
                    continue;
                }
                try {
                    Object key = adaptProfilePropertyKey(method.getParameterTypes()[0], "textures");
                    if (key == null) {
                        continue;
                    }
                    Object payload = null;
                    if (immutableValues != null && method.getParameterTypes()[1].isInstance(immutableValues)) {
                        payload = immutableValues;
                    }
                    if (payload == null && method.getParameterTypes()[1].isInstance(values)) {
                        payload = values;
                    }
                    if (payload == null) {
                        payload = adaptProfilePropertyValues(method.getParameterTypes()[1], values);
                    }
                    if (payload == null && method.getParameterTypes()[1] == Object.class) {
                        payload = immutableValues != null ? immutableValues : values;
                    }
                    if (payload != null) {
                        method.invoke(properties, key, payload);
                        wrote = true;
                        break;
                    }
                } catch (Exception ignored) {
                }
            }

            if (!wrote) {
                wrote = putProfileProperty(properties, "textures", textureProperty);
            }
            // The profile is pushed back into the player only after a write succeeded; otherwise
            // the player is left untouched.
            if (wrote) {
                injectProfileIntoServerPlayer(serverPlayer, profile);
            }
            return wrote;
        }

        /**
         * Needs an online player whose identity matches the one derived from the texture value.
         * The replacement keeps the target's own UUID and name and takes only the properties from
         * the source.
         */
        private boolean applyTextureEntryFromSourceProfileExact12110(Object serverPlayer, String textureValue) {
            if (!preferExactNms12110Path || serverPlayer == null || textureValue == null || textureValue.isBlank()) {
                return false;
            }
            Object sourceProfile = resolveSourceGameProfileForTextureValue(textureValue);
            if (sourceProfile == null) {
                return false;
            }
            Object currentProfile = resolveServerPlayerProfile(serverPlayer);
            UUID targetUuid = extractProfileUuid(currentProfile, serverPlayer);
            String targetName = extractProfileName(currentProfile, serverPlayer);
            if (targetUuid == null || targetName == null || targetName.isBlank()) {
                return false;
            }
            Object replacement = createGameProfile(targetUuid, targetName);
            if (replacement == null) {
                return false;
            }
            if (!copyProfilePropertiesExact12110(replacement, sourceProfile)) {
                return false;
            }
            return injectProfileIntoServerPlayer(serverPlayer, replacement);
        }

        /**
         * Copies onto the given profile without injecting it anywhere; the caller owns the result.
         */
        private boolean applyTextureToProfileFromSourceExact12110(Object targetProfile, String textureValue) {
            if (!preferExactNms12110Path || targetProfile == null || textureValue == null || textureValue.isBlank()) {
                return false;
            }
            Object sourceProfile = resolveSourceGameProfileForTextureValue(textureValue);
            if (sourceProfile == null) {
                return false;
            }
            return copyProfilePropertiesExact12110(targetProfile, sourceProfile);
        }

        /**
         * Looks the player up by UUID first, then by a case-insensitive name match among online
         * players, taking the first match. Returns null whenever that player is offline.
         */
        private Object resolveSourceGameProfileForTextureValue(String textureValue) {
            Map.Entry<UUID, String> identity = resolveProfileIdentityFromTextureValue(textureValue);
            if (identity == null) {
                return null;
            }
            Player online = null;
            UUID profileUuid = identity.getKey();
            String profileName = identity.getValue();

            if (profileUuid != null) {
                online = Bukkit.getPlayer(profileUuid);
            }
            if (online == null && profileName != null && !profileName.isBlank()) {
                online = Bukkit.getOnlinePlayers().stream()
                        .filter(player -> player.getName().equalsIgnoreCase(profileName))
                        .findFirst()
                        .orElse(null);
            }
            if (online == null) {
                return null;
            }
            try {
                return resolveServerPlayerProfile(invokeNoArgs(online, "getHandle"));
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * putAll copies every property of the source profile, not only textures. The per-property
         * textures put and the container replacement run only while nothing has been written yet.
         */
        private boolean copyProfilePropertiesExact12110(Object targetProfile, Object sourceProfile) {
            if (!preferExactNms12110Path || targetProfile == null || sourceProfile == null) {
                return false;
            }
            Object targetProperties = resolveProfileProperties(targetProfile);
            Object sourceProperties = resolveProfileProperties(sourceProfile);
            if (targetProperties == null || sourceProperties == null) {
                return false;
            }
            clearProfileProperty(targetProperties, "textures");
            boolean wrote = false;

            for (Method method : targetProperties.getClass().getMethods()) {
                if (!method.getName().equals("putAll") || method.getParameterCount() != 1) {
                    continue;
                }
                try {
                    if (method.getParameterTypes()[0].isInstance(sourceProperties) || method.getParameterTypes()[0] == Object.class) {
                        method.invoke(targetProperties, sourceProperties);
                        wrote = true;
                        break;
                    }
                } catch (Exception ignored) {
                }
            }

            if (!wrote) {
                List<Object> properties = extractTexturePropertiesFromProfile(sourceProfile);
                for (Object property : properties) {
                    wrote |= putProfileProperty(targetProperties, "textures", property);
                }
            }

            if (!wrote && copyProfilePropertiesContainerFallback(targetProfile, sourceProperties)) {
                wrote = true;
            }

            TexturePropertyData out = extractTextureProperty(targetProfile);
            // This also reports success when nothing was written but the target already exposes a
            // non-blank texture value.
            return wrote || (out != null && out.value != null && !out.value.isBlank());
        }

        /**
         * Tries to clone the source properties into a fresh writable map first. If no map can be
         * created or no putAll overload accepts the source, the source container object itself is
         * handed to the target profile.
         */
        private boolean copyProfilePropertiesContainerFallback(Object targetProfile, Object sourceProperties) {
            if (targetProfile == null || sourceProperties == null) {
                return false;
            }
            Object replacement = sourceProperties;
            Object writable = createWritablePropertyMap();
            if (writable != null) {
                boolean cloned = false;
                for (Method method : writable.getClass().getMethods()) {
                    if (!method.getName().equals("putAll") || method.getParameterCount() != 1) {
                        continue;
                    }
                    try {
                        if (method.getParameterTypes()[0].isInstance(sourceProperties) || method.getParameterTypes()[0] == Object.class) {
                            method.invoke(writable, sourceProperties);
                            cloned = true;
                            break;
                        }
                    } catch (Exception ignored) {
                    }
                }
                if (cloned) {
                    replacement = writable;
                }
            }
            return setProfilePropertiesContainer(targetProfile, replacement);
        }

        /**
         * First edits the profile held in the field in place and re-injects it. Only if both
         * in-place writers fail is a new profile built from the same UUID and name.
         */
        private boolean applyTextureEntryToServerPlayerField(Object serverPlayer, String textureValue, String textureSignature) {
            if (serverPlayer == null || textureValue == null || textureValue.isBlank()) {
                return false;
            }
            Object directFieldProfile = resolveServerPlayerProfileField(serverPlayer);
            if (directFieldProfile == null) {
                return false;
            }
            boolean applied = applyTextureToProfileFancyStyle(directFieldProfile, textureValue, textureSignature);
            if (!applied) {
                applied = applyTextureToGameProfile(directFieldProfile, textureValue, textureSignature);
            }
            if (applied) {
                return injectProfileIntoServerPlayer(serverPlayer, directFieldProfile);
            }

            // Rebuild a fresh profile from the player's identity and inject it as the new field value.
            UUID uuid = extractProfileUuid(directFieldProfile, serverPlayer);
            String name = extractProfileName(directFieldProfile, serverPlayer);
            if (uuid == null || name == null || name.isBlank()) {
                return false;
            }
            // Replacements are tried in order: a profile built with the texture, then a blank
            // profile filled by the two writers, then the other texture-carrying constructor.
            Object replacement = createGameProfileWithTextureExact(uuid, name, textureValue, textureSignature);
            if (replacement != null) {
                return injectProfileIntoServerPlayer(serverPlayer, replacement);
            }
            replacement = createGameProfile(uuid, name);
            if (replacement != null) {
                boolean replacementApplied = applyTextureToProfileFancyStyle(replacement, textureValue, textureSignature)
                        || applyTextureToGameProfile(replacement, textureValue, textureSignature);
                if (replacementApplied) {
                    return injectProfileIntoServerPlayer(serverPlayer, replacement);
                }
            }
            replacement = createGameProfileWithTexture(uuid, name, textureValue, textureSignature);
            if (replacement == null) {
                return false;
            }
            return injectProfileIntoServerPlayer(serverPlayer, replacement);
        }

        // Builds a fresh game profile that already carries the given textures property.
        private Object createGameProfileWithTextureExact(UUID uuid, String profileName, String textureValue,
                String textureSignature) {
            // Signature may be null; a null UUID, a blank name or a blank texture value gives
            // null.
            if (uuid == null || profileName == null || profileName.isBlank()
                    || textureValue == null || textureValue.isBlank()) return null;

            Object profile = createGameProfile(uuid, profileName);
            if (profile == null) return null;

            Object properties = resolveProfileProperties(profile);
            Object textureProperty = createTextureProperty(textureValue, textureSignature);
            if (properties == null || textureProperty == null) return null;

            // If tryCreateImmutableList gives null, the plain list is passed instead.
            List<Object> values = List.of(textureProperty);
            Object immutableValues = tryCreateImmutableList(values);
            Object valuesArg = immutableValues != null ? immutableValues : values;
            boolean wrote = false;

            // Prefer replaceValues so the textures entry is swapped in one call.
            for (Method method : properties.getClass().getMethods()) {
                // Only two-argument overloads are tried; a failing or unadaptable overload moves
                // on to the next one.
                if (!method.getName().equals("replaceValues") || method.getParameterCount() != 2) continue;
                try {
                    Object callValues = valuesArg;
                    Class<?> valuesType = method.getParameterTypes()[1];
                    // When the list type doesn't fit the parameter, it is adapted; a null result
                    // skips this overload.
                    if (!valuesType.isInstance(callValues)) {
                        callValues = adaptProfilePropertyValues(valuesType, values);
                    }
                    if (callValues != null) {
                        method.invoke(properties, "textures", callValues);
                        wrote = true;
                        break;
                    }
                } catch (Exception ignored) {
                }
            }

            // Otherwise clear the key and put the single property.
            if (!wrote) {
                try {
                    for (Method method : properties.getClass().getMethods()) {
                        if (method.getName().equals("removeAll") && method.getParameterCount() == 1) {
                            // One try wraps both loops, so an exception from removeAll also skips
                            // the put below and leaves wrote false.
                            method.invoke(properties, "textures");
                            break;
                        }
                    }
                    for (Method method : properties.getClass().getMethods()) {
                        if (method.getName().equals("put") && method.getParameterCount() == 2) {
                            method.invoke(properties, "textures", textureProperty);
                            wrote = true;
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            // Last resort when neither property API accepted the write.
            if (!wrote) {
                applyTextureToProfileFancyStyle(profile, textureValue, textureSignature);
            }
            // Success is judged by reading the profile back, whichever path wrote; without a
            // textures property the caller gets null.
            return profileHasAnyTextureProperty(profile) ? profile : null;
        }

        // Tries several ways of writing the textures property, from the most direct to last-resort fallbacks.
        private boolean setGameProfileTextures(Object serverPlayer, String textureValue, String textureSignature) {
            // Without the resolved property class nothing can be built, so this returns false.
            if (this.propertyClass == null || textureValue == null || textureValue.isBlank()) return false;

            Object textureProperty = createTextureProperty(textureValue, textureSignature);
            if (textureProperty == null) return false;

            // Identity-based, not equals-based, and shared by both candidate calls so an object
            // reached from the server player is not walked again from its profile.
            Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
            boolean applied = applyTextureToProfileCandidate(serverPlayer, textureProperty, visited);

            Object gameProfile = resolveServerPlayerProfile(serverPlayer);
            if (gameProfile != null) {
                // Prefer direct hard replacement first.
                if (applyDirectGameProfileTextureWrite(gameProfile, textureProperty)) return true;

                // General path through the profile's property API.
                if (applyTextureToProfileCandidate(gameProfile, textureProperty, visited)) {
                    applied = true;
                } else {
                    // Clearing first keeps an older textures entry from staying beside the new one
                    // if put appends.
                    Object profileProperties = resolveProfileProperties(gameProfile);
                    if (profileProperties != null) {
                        clearProfileProperty(profileProperties, "textures");
                        if (putProfileProperty(profileProperties, "textures", textureProperty)) applied = true;
                    }
                }
            }

            if (applied) return true;

            // Hard fallback: force-write profile fields directly.
            if (forceSetPropertiesField(serverPlayer, textureProperty)) {
                skinDebug("forceSetPropertiesField succeeded: "
                        + describeProfileTextureState(serverPlayer));
                return true;
            }

            // Last fallback: rebuild/replace profile on the server player.
            if (replaceServerPlayerProfileWithTextures(serverPlayer, textureValue, textureSignature)) return true;
            // From here the result is the read-back itself, not whether a write call succeeded.
            TexturePropertyData finalState = readTextureData(serverPlayer);
            boolean finalHasTexture = finalState != null
                    && finalState.value != null
                    && !finalState.value.isBlank();
            // Diagnostics are logged only when the profile still shows no texture.
            if (!finalHasTexture) {
                Object profile = resolveServerPlayerProfile(serverPlayer);
                Object properties = resolveProfileProperties(profile);
                Object createdProperty = createTextureProperty(textureValue, textureSignature);
                skinDebug("Could not confirm texture write on profile. textureValueLen=" + textureValue.length()
                        + ", profileState=" + describeProfileTextureState(serverPlayer)
                        + ", createdProperty=" + describeTextureProperty(createdProperty)
                        + ", propertiesApi=" + describeProfilePropertiesApi(properties));
            }
            return finalHasTexture;
        }

        /**
         * Reports only type, lengths and flags, never the texture value or signature.
         */
        private String describeProfileTextureState(Object serverPlayer) {
            if (serverPlayer == null) return "serverPlayer=null";
            Object profile = resolveServerPlayerProfile(serverPlayer);
            TexturePropertyData data = readTextureData(serverPlayer);
            return "profileType=" + (profile == null ? "null" : profile.getClass().getName())
                    + ", hasTexture=" + (data != null && data.value != null && !data.value.isBlank())
                    + ", valueLen=" + (data == null || data.value == null ? 0 : data.value.length())
                    + ", hasSignature=" + (data != null && data.signature != null && !data.signature.isBlank());
        }

        /**
         * Delegates to the non-blocking variant, so callers never wait on the network here.
         */
        private TexturePropertyData resolveTextureDataFromSkinInput(String skinInput) {
            return resolveTextureDataFromSkinInputImmediate(skinInput);
        }

        /**
         * Sends no HttpClient requests; URL input yields cached signed data or an unsigned payload
         * built locally.
         */
        private TexturePropertyData resolveTextureDataFromSkinInputImmediate(String skinInput) {
            if (skinInput == null || skinInput.isBlank()) return null;
            String normalized = skinInput.trim();
            String lower = normalized.toLowerCase(Locale.ROOT);
            if (lower.startsWith(TEXTURE_URL_PREFIX)
                    || lower.startsWith(TEXTURE_URL_PREFIX.replace("https://", "http://"))) {
                String httpsUrl = lower.startsWith("http://textures.minecraft.net/texture/")
                        ? ("https://" + normalized.substring("http://".length()))
                        : normalized;
                return textureDataFromUrlImmediate(httpsUrl);
            }
            return resolveTextureDataFromPlayerInputImmediate(normalized);
        }

        /**
         * Can wait on the network: a name costs a 6 s lookup plus an 8 s session request, and a
         * texture URL costs an 8 s MineSkin request.
         */
        private TexturePropertyData resolveTextureDataFromSkinInputBlocking(String skinInput) {
            if (skinInput == null || skinInput.isBlank()) return null;
            String normalized = skinInput.trim();
            String lower = normalized.toLowerCase(Locale.ROOT);
            if (lower.startsWith(TEXTURE_URL_PREFIX)
                    || lower.startsWith(TEXTURE_URL_PREFIX.replace("https://", "http://"))) {
                String httpsUrl = lower.startsWith("http://textures.minecraft.net/texture/")
                        ? ("https://" + normalized.substring("http://".length()))
                        : normalized;
                return textureDataFromUrlBlocking(httpsUrl);
            }
            return resolveTextureDataFromPlayerInputBlocking(normalized);
        }

        private TexturePropertyData resolveTextureDataFromPlayerInputImmediate(String skinInput) {
            if (skinInput == null || skinInput.isBlank()) return null;
            String normalized = skinInput.trim();
            try {
                // Matches by name or UUID string, ignoring case; the first match is used.
                Player online = Bukkit.getOnlinePlayers().stream()
                        .filter(player -> player.getName().equalsIgnoreCase(normalized)
                                || player.getUniqueId().toString().equalsIgnoreCase(normalized))
                        .findFirst()
                        .orElse(null);

                if (online != null) {
                    // If the online player's profile has no texture, this falls through to a newly
                    // created profile.
                    TexturePropertyData fromOnline = resolveTextureDataFromBukkitProfile(online.getPlayerProfile());
                    if (fromOnline != null) return fromOnline;
                }

                UUID explicitUuid = parseUuid(normalized);
                // Input that parseUuid accepts builds the profile by UUID; anything else is used
                // as the name.
                PlayerProfile created = explicitUuid != null
                        ? Bukkit.createPlayerProfile(explicitUuid)
                        : Bukkit.createPlayerProfile(normalized);
                if (created == null) return null;
                return resolveTextureDataFromBukkitProfile(created);
            } catch (Exception exception) {
                skinDebug("Immediate skin lookup failed for '" + normalized + "': "
                        + exception.getClass().getSimpleName() + ":" + exception.getMessage());
                return null;
            }
        }

        private TexturePropertyData resolveTextureDataFromPlayerInputBlocking(String skinInput) {
            if (skinInput == null || skinInput.isBlank()) return null;
            String normalized = skinInput.trim();
            try {
                // Username or UUID input resolves the signed texture payload from Mojang's session service.
                TexturePropertyData fromMojang = resolveTextureDataFromMojangSession(normalized);
                // A response with a blank value counts as failure, same as no response.
                if (fromMojang != null && fromMojang.value != null && !fromMojang.value.isBlank()) {
                    return fromMojang;
                }
                return null;
            } catch (Exception exception) {
                skinDebug("Failed resolving player skin '" + normalized + "': "
                        + exception.getClass().getSimpleName() + ":" + exception.getMessage());
                return null;
            }
        }

        private TexturePropertyData resolveTextureDataFromMojangSession(String skinInput) {
            if (skinInput == null || skinInput.isBlank()) return null;
            try {
                // Accepts dashed or 32-hex UUIDs; anything else costs an extra name lookup
                // request.
                UUID uuid = parseUuidFlexible(skinInput);
                if (uuid == null) uuid = resolveUuidFromMojangName(skinInput);
                if (uuid == null) return null;

                // The session endpoint takes the UUID without dashes; unsigned=false asks for the
                // signature as well.
                String undashed = uuid.toString().replace("-", "");
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(serviceUrl("services.mojang_session", "https://sessionserver.mojang.com")
                                + "/session/minecraft/profile/" + undashed + "?unsigned=false"))
                        .timeout(Duration.ofSeconds(8))
                        .header("Accept", "application/json")
                        .header("User-Agent", "FoNPC/1.0")
                        .GET()
                        .build();

                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                // Non-2xx answers give null without logging.
                if (response.statusCode() < 200 || response.statusCode() >= 300) return null;

                TexturePropertyData extracted = extractSignedTextureFromJson(response.body());
                if (extracted == null || extracted.value == null || extracted.value.isBlank()) {
                    skinDebug("Mojang session texture response did not include usable textures for input '"
                            + skinInput + "'.");
                    return null;
                }

                skinDebug("Mojang session texture resolve succeeded for input '" + skinInput
                        + "', valueLen=" + extracted.value.length()
                        + ", hasSignature=" + (extracted.signature != null && !extracted.signature.isBlank()));
                return extracted;
            } catch (Exception exception) {
                skinDebug("Mojang session texture resolve failed for input '" + skinInput + "': "
                        + exception.getClass().getSimpleName() + ":" + exception.getMessage());
                return null;
            }
        }

        private UUID resolveUuidFromMojangName(String username) {
            if (username == null || username.isBlank()) return null;
            try {
                String encoded = URLEncoder.encode(username.trim(), StandardCharsets.UTF_8);
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(serviceUrl("services.mojang_api", "https://api.mojang.com")
                                + "/users/profiles/minecraft/" + encoded))
                        .timeout(Duration.ofSeconds(6))
                        .header("Accept", "application/json")
                        .header("User-Agent", "FoNPC/1.0")
                        .GET()
                        .build();
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() < 200 || response.statusCode() >= 300) return null;
                // The profile id comes back as 32 hex digits without dashes; parseUuidFlexible
                // restores the dashed form.
                Matcher matcher = Pattern.compile("\"id\"\\s*:\\s*\"([0-9a-fA-F]{32})\"").matcher(response.body());
                if (!matcher.find()) return null;
                return parseUuidFlexible(matcher.group(1));
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * The Bukkit profile is tried first; the server handle is reached reflectively only if
         * that yields nothing or throws.
         */
        private TexturePropertyData resolveTextureDataFromViewer(Player viewer) {
            if (viewer == null) return null;
            try {
                TexturePropertyData fromBukkit = resolveTextureDataFromBukkitProfile(viewer.getPlayerProfile());
                if (fromBukkit != null) return fromBukkit;
            } catch (Exception ignored) {
            }

            try {
                Object viewerHandle = invokeNoArgs(viewer, "getHandle");
                Object viewerProfile = resolveServerPlayerProfile(viewerHandle);
                if (viewerProfile == null) return null;
                return extractTextureProperty(viewerProfile);
            } catch (Exception ignored) {
                return null;
            }
        }

        private TexturePropertyData resolveTextureDataFromBukkitProfile(PlayerProfile profile) {
            if (profile == null) return null;

            // The raw textures property is preferred because it keeps the signature; the skin URL
            // path gives at most cached signed data or an unsigned payload.
            TexturePropertyData textureData = extractTexturePropertyFromBukkitProfile(profile);
            if (textureData != null && textureData.value != null && !textureData.value.isBlank()) {
                return textureData;
            }

            try {
                PlayerTextures textures = profile.getTextures();
                if (textures == null || textures.getSkin() == null) return null;
                String skinUrl = textures.getSkin().toString();
                if (skinUrl == null || skinUrl.isBlank()) return null;
                return textureDataFromUrl(skinUrl);
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Delegates to the non-blocking variant, so it never triggers a MineSkin request.
         */
        private TexturePropertyData textureDataFromUrl(String textureUrl) {
            return textureDataFromUrlImmediate(textureUrl);
        }

        private TexturePropertyData textureDataFromUrlImmediate(String textureUrl) {
            if (textureUrl == null || textureUrl.isBlank()) return null;
            // The http form is rewritten to https here and in the blocking path so both look up
            // the same cache key; letter case is otherwise kept, so differently cased URLs are
            // separate keys.
            String normalized = textureUrl.toLowerCase(Locale.ROOT).startsWith("http://textures.minecraft.net/texture/")
                    ? ("https://" + textureUrl.substring("http://".length()))
                    : textureUrl;

            TexturePropertyData signed = textureUrlCache.get(normalized);
            if (signed != null && signed.value != null && !signed.value.isBlank()) {
                return signed;
            }

            // Keep this path non-blocking; signed data only comes from the cache filled by the blocking path.
            String encoded = buildUnsignedTexturePayload(normalized);
            if (encoded == null || encoded.isBlank()) return null;
            // Unsigned payload: the signature is left null.
            return new TexturePropertyData(encoded, null);
        }

        private TexturePropertyData textureDataFromUrlBlocking(String textureUrl) {
            if (textureUrl == null || textureUrl.isBlank()) return null;
            String normalized = textureUrl.toLowerCase(Locale.ROOT).startsWith("http://textures.minecraft.net/texture/")
                    ? ("https://" + textureUrl.substring("http://".length()))
                    : textureUrl;

            // Failures are not cached, so every blocking call for an unsigned URL retries MineSkin
            // before falling back to the unsigned payload.
            TexturePropertyData signed = resolveSignedTextureDataFromMineSkin(normalized);
            if (signed != null && signed.value != null && !signed.value.isBlank()) {
                return signed;
            }
            return textureDataFromUrlImmediate(normalized);
        }

        private String buildUnsignedTexturePayload(String textureUrl) {
            if (textureUrl == null || textureUrl.isBlank()) return null;
            String json = "{\"textures\":{\"SKIN\":{\"url\":\"" + textureUrl + "\"}}}";
            return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        }

        private TexturePropertyData resolveSignedTextureDataFromMineSkin(String textureUrl) {
            if (textureUrl == null || textureUrl.isBlank()) return null;

            // A cache hit skips the request entirely.
            TexturePropertyData cached = textureUrlCache.get(textureUrl);
            if (cached != null && cached.value != null && !cached.value.isBlank()) {
                return cached;
            }

            String apiKey = resolveMineSkinApiKey();
            try {
                // Form-encoded url body with an optional API key.
                String body = "url=" + URLEncoder.encode(textureUrl, StandardCharsets.UTF_8);
                HttpRequest.Builder builder = HttpRequest.newBuilder()
                        .uri(URI.create(serviceUrl("services.mineskin_api", "https://api.mineskin.org")
                                + "/generate/url?v2=true"))
                        .timeout(Duration.ofSeconds(8))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .header("Accept", "application/json")
                        .header("User-Agent", "FoNPC/1.0")
                        .POST(HttpRequest.BodyPublishers.ofString(body));
                // With no key the request goes out without an Authorization header.
                if (apiKey != null && !apiKey.isBlank()) {
                    builder.header("Authorization", "Bearer " + apiKey);
                }
                HttpResponse<String> response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    skinDebug("MineSkin URL signing request failed ("
                            + response.statusCode() + ") for url='" + textureUrl + "'. Falling back to unsigned payload.");
                    return null;
                }

                TexturePropertyData extracted = extractSignedTextureFromJson(response.body());
                if (extracted == null || extracted.value == null || extracted.value.isBlank()) {
                    skinDebug("MineSkin URL signing response did not contain a usable texture payload for url='"
                            + textureUrl + "'. Falling back to unsigned payload.");
                    return null;
                }
                // Only successful signings are stored, and this class only adds entries.
                textureUrlCache.put(textureUrl, extracted);
                skinDebug("MineSkin URL signing succeeded for url='" + textureUrl
                        + "', valueLen=" + extracted.value.length()
                        + ", hasSignature=" + (extracted.signature != null && !extracted.signature.isBlank()));
                return extracted;
            } catch (Exception exception) {
                skinDebug("MineSkin URL signing request failed for url='" + textureUrl + "': "
                        + exception.getClass().getSimpleName() + ":" + exception.getMessage()
                        + ". Falling back to unsigned payload.");
                return null;
            }
        }

        /**
         * A service's base address, read from config.yml on every request so that a reload
         * applies it.
         */
        private String serviceUrl(String path, String fallback) {
            return plugin.getConfig().getString(path, fallback);
        }

        private String resolveMineSkinApiKey() {
            // Optional MineSkin API key from the MINESKIN_API_KEY environment variable.
            String env = System.getenv("MINESKIN_API_KEY");
            // Trimmed; an unset or blank variable gives null.
            if (env != null && !env.isBlank()) return env.trim();
            return null;
        }

        private TexturePropertyData extractSignedTextureFromJson(String responseBody) {
            if (responseBody == null || responseBody.isBlank()) return null;
            // Only plain Base64 characters match; a value with escapes or other characters is
            // never picked up.
            Pattern valuePattern = Pattern.compile("\"value\"\\s*:\\s*\"([A-Za-z0-9+/=]+)\"");
            Pattern signaturePattern = Pattern.compile("\"signature\"\\s*:\\s*\"([A-Za-z0-9+/=]+)\"");

            String value = null;
            Matcher valueMatcher = valuePattern.matcher(responseBody);
            // Only accept values that decode to real texture payloads.
            while (valueMatcher.find()) {
                String candidate = valueMatcher.group(1);
                // Values under 80 characters are skipped; the first one that decodes to a texture
                // payload wins.
                if (candidate == null || candidate.length() < 80) continue;
                if (!looksLikeTexturePayload(candidate)) continue;
                value = candidate;
                break;
            }
            // A found value with no signature still returns data, with signature null.
            if (value == null || value.isBlank()) return null;

            String signature = null;
            Matcher signatureMatcher = signaturePattern.matcher(responseBody);
            while (signatureMatcher.find()) {
                String candidate = signatureMatcher.group(1);
                // Signatures need more than 80 characters. The first such match anywhere in the
                // body is taken, not necessarily the one next to the chosen value.
                if (candidate == null || candidate.length() <= 80) continue;
                signature = candidate;
                break;
            }

            return new TexturePropertyData(value, signature);
        }

        private boolean looksLikeTexturePayload(String base64Value) {
            if (base64Value == null || base64Value.isBlank()) return false;
            try {
                // Input that isn't valid Base64 makes decode throw, which counts as not a payload.
                String decoded = new String(Base64.getDecoder().decode(base64Value), StandardCharsets.UTF_8);
                String lower = decoded.toLowerCase(Locale.ROOT);
                // A plain substring test on the lowercased text; all three markers must appear.
                return lower.contains("\"textures\"")
                        && lower.contains("\"skin\"")
                        && lower.contains("minecraft.net/texture/");
            } catch (Exception ignored) {
                return false;
            }
        }

        private Map.Entry<UUID, String> resolveProfileIdentityFromTextureValue(String textureValue) {
            if (textureValue == null || textureValue.isBlank()) return null;
            try {
                String decoded = new String(Base64.getDecoder().decode(textureValue), StandardCharsets.UTF_8);
                // The id may be 32 to 36 hex or dash characters; the name is 1 to 32 characters
                // without quotes.
                Matcher idMatcher = Pattern.compile("\"profileId\"\\s*:\\s*\"([0-9a-fA-F-]{32,36})\"").matcher(decoded);
                Matcher nameMatcher = Pattern.compile("\"profileName\"\\s*:\\s*\"([^\"]{1,32})\"").matcher(decoded);

                String idText = idMatcher.find() ? idMatcher.group(1) : null;
                String nameText = nameMatcher.find() ? nameMatcher.group(1) : null;
                UUID parsedUuid = parseUuidFlexible(idText);
                // profileId is required; a missing profileName gives an entry with a null name.
                if (parsedUuid == null) return null;
                return new AbstractMap.SimpleImmutableEntry<>(parsedUuid, nameText);
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Example: "0123456789abcdef0123456789abcdef" becomes
         * "01234567-89ab-cdef-0123-456789abcdef". All dashes are stripped first, so misplaced
         * dashes are still accepted.
         */
        private UUID parseUuidFlexible(String input) {
            UUID direct = parseUuid(input);
            if (direct != null) return direct;
            if (input == null) return null;
            String normalized = input.trim().replace("-", "");
            if (normalized.length() != 32 || !normalized.matches("[0-9a-fA-F]{32}")) return null;
            String dashed = normalized.substring(0, 8) + "-"
                    + normalized.substring(8, 12) + "-"
                    + normalized.substring(12, 16) + "-"
                    + normalized.substring(16, 20) + "-"
                    + normalized.substring(20, 32);
            return parseUuid(dashed);
        }

        private TexturePropertyData readTextureData(Object serverPlayer) {
            Object profile = resolveServerPlayerProfile(serverPlayer);
            if (profile == null) return null;
            return extractTextureProperty(profile);
        }

        private TexturePropertyData extractTexturePropertyFromBukkitProfile(PlayerProfile profile) {
            if (profile == null) return null;
            try {
                // getProperties is looked up on the runtime class; a missing method, an exception
                // or a non-Collection result gives null.
                Method getProperties = profile.getClass().getMethod("getProperties");
                Object out = getProperties.invoke(profile);
                if (!(out instanceof Collection<?> collection)) return null;

                for (Object property : collection) {
                    if (property == null) continue;
                    // The name check ignores case; the first textures entry with a non-blank value
                    // wins, and null entries are skipped.
                    String name = readPropertyString(property, "name", "getName");
                    if (name == null || !name.equalsIgnoreCase("textures")) continue;

                    String value = readPropertyString(property, "value", "getValue");
                    if (value == null || value.isBlank()) continue;
                    String signature = readPropertyString(property, "signature", "getSignature");
                    return new TexturePropertyData(value, signature);
                }
                return null;
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Swaps the textures bucket on the existing profile using a single replaceValues call.
         */
        private boolean setGameProfileTexturesFancyStyle(Object serverPlayer, String textureValue,
                String textureSignature) {
            // The texture value must be non-blank. The signature may be null and is passed through
            // as it is.
            if (serverPlayer == null || textureValue == null || textureValue.isBlank()) {
                return false;
            }

            Object gameProfile = resolveServerPlayerProfile(serverPlayer);
            if (gameProfile == null) {
                return false;
            }

            Object properties = resolveProfileProperties(gameProfile);
            if (properties == null) {
                return false;
            }

            Object textureProperty = createTextureProperty(textureValue, textureSignature);
            if (textureProperty == null) {
                return false;
            }

            // Single-element list. Replacing the whole bucket with it drops every earlier textures
            // entry.
            List<Object> values = List.of(textureProperty);
            Object immutableValues = tryCreateImmutableList(values);

            // Replace the whole "textures" bucket in one call, preferring an immutable list when accepted.
            for (Method method : properties.getClass().getMethods()) {
                if (!method.getName().equals("replaceValues") || method.getParameterCount() != 2) {
                    continue;
                }
                try {
                    Object adaptedKey = adaptProfilePropertyKey(method.getParameterTypes()[0], "textures");
                    if (adaptedKey == null) {
                        continue;
                    }
                    Class<?> valuesType = method.getParameterTypes()[1];
                    Object adaptedValues = null;
                    // Value preference: the immutable list, then the plain List.of list, then
                    // whatever adaptProfilePropertyValues builds.
                    if (immutableValues != null && valuesType.isInstance(immutableValues)) {
                        adaptedValues = immutableValues;
                    }
                    if (adaptedValues == null && valuesType.isInstance(values)) {
                        adaptedValues = values;
                    }
                    if (adaptedValues == null) {
                        adaptedValues = adaptProfilePropertyValues(valuesType, values);
                    }
                    if (adaptedValues == null && valuesType == Object.class) {
                        adaptedValues = immutableValues != null ? immutableValues : values;
                    }
                    if (adaptedValues == null) {
                        continue;
                    }
                    method.invoke(properties, adaptedKey, adaptedValues);
                    // Returns on the first replaceValues call that doesn't throw. The written
                    // value is not read back here.
                    return true;
                } catch (Exception ignored) {
                }
            }
            return false;
        }

        /**
         * Replaces the profile's whole properties map with a new one holding only the given
         * textures property.
         */
        private boolean forceSetPropertiesField(Object serverPlayer, Object property) {
            if (serverPlayer == null || property == null) {
                return false;
            }

            Object gameProfile = resolveServerPlayerProfile(serverPlayer);
            if (gameProfile == null) {
                return false;
            }

            Field propertiesField = findField(gameProfile.getClass(), "properties");
            if (propertiesField == null) {
                return false;
            }

            try {
                propertiesField.setAccessible(true);
                Object current = propertiesField.get(gameProfile);
                Object writablePropertyMap = createWritablePropertyMap();
                Object replacement = null;

                if (current != null) {
                    try {
                        // A fresh empty instance of the current map class is built instead of
                        // editing the live one. After the swap the profile holds only the textures
                        // entry, and any other properties are no longer in it.
                        replacement = current.getClass().getDeclaredConstructor().newInstance();
                    } catch (Exception ignored) {
                        // The prebuilt writable map is used only if it is an instance of the
                        // current map's class, so the field's type stays compatible.
                        if (writablePropertyMap != null && current.getClass().isInstance(writablePropertyMap)) {
                            replacement = writablePropertyMap;
                        }
                    }
                } else {
                    try {
                        replacement = propertiesField.getType().getDeclaredConstructor().newInstance();
                    } catch (Exception ignored) {
                        if (writablePropertyMap != null && propertiesField.getType().isInstance(writablePropertyMap)) {
                            replacement = writablePropertyMap;
                        }
                    }
                }

                if (replacement == null) {
                    return false;
                }

                // Clearing a freshly built map is normally a no-op. It only matters if the
                // constructor pre-populated the entry.
                clearProfileProperty(replacement, "textures");
                if (!putProfileProperty(replacement, "textures", property)) {
                    return false;
                }

                // The field is only overwritten after the put succeeded, so any earlier failure
                // leaves the profile's original map in place.
                propertiesField.set(gameProfile, replacement);
                // Success is judged by reading the texture back through the profile, not by the
                // put result, so a map that accepts the put but hides the value still counts as
                // failure.
                TexturePropertyData afterReplace = extractTextureProperty(gameProfile);
                return afterReplace != null && afterReplace.value() != null && !afterReplace.value().isBlank();
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * Writes the textures property into the existing profile's map, then confirms it by
         * reading back.
         */
        private boolean applyDirectGameProfileTextureWrite(Object gameProfile, Object property) {
            if (gameProfile == null || property == null) {
                return false;
            }

            Object properties = resolveProfileProperties(gameProfile);
            if (properties == null) {
                return false;
            }

            // Write order: replace the bucket in one call, else remove the old entries and put the
            // new one, else fall back to the generic put helper. Removing first keeps a single
            // textures entry instead of appending a second.
            boolean applied = replaceProfilePropertyValues(properties, "textures", property);

            boolean removed = false;
            if (!applied) {
                for (Method method : properties.getClass().getMethods()) {
                    if (!method.getName().equals("removeAll") || method.getParameterCount() != 1) {
                        continue;
                    }
                    try {
                        Object key = adaptProfilePropertyKey(method.getParameterTypes()[0], "textures");
                        if (key == null) {
                            continue;
                        }
                        method.invoke(properties, key);
                        removed = true;
                        break;
                    } catch (Exception ignored) {
                    }
                }
            }
            // clearProfileProperty is the last resort for emptying the bucket, used only when
            // neither replaceValues nor removeAll worked.
            if (!removed && !applied) {
                clearProfileProperty(properties, "textures");
            }

            if (!applied) {
                for (Method method : properties.getClass().getMethods()) {
                    if (!method.getName().equals("put") || method.getParameterCount() != 2) {
                        continue;
                    }
                    try {
                        Object key = adaptProfilePropertyKey(method.getParameterTypes()[0], "textures");
                        Object value = adaptProfilePropertyValue(method.getParameterTypes()[1], property);
                        if (key == null || value == null) {
                            continue;
                        }
                        method.invoke(properties, key, value);
                        applied = true;
                        break;
                    } catch (Exception ignored) {
                    }
                }
            }

            if (!applied) {
                applied = putProfileProperty(properties, "textures", property);
            }

            TexturePropertyData afterWrite = extractTextureProperty(gameProfile);
            if (afterWrite != null && afterWrite.value() != null && !afterWrite.value().isBlank()) {
                skinDebug("Direct GameProfile texture write confirmed. " + describeProfileTextureStateFromProfile(gameProfile));
                return true;
            }
            // Second acceptance path: the read-back found no value, but a write call succeeded and
            // the bucket is a non-empty collection.
            if (applied) {
                Object bucket = getProfilePropertyBucket(properties, "textures");
                if (bucket instanceof Collection<?> collection && !collection.isEmpty()) {
                    skinDebug("Direct GameProfile texture write accepted by non-empty bucket fallback. profileType="
                            + gameProfile.getClass().getName()
                            + ", bucketType=" + bucket.getClass().getName()
                            + ", bucketSize=" + collection.size());
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns true only if some replaceValues or putAll call succeeded and the bucket
         * afterwards looks populated.
         */
        private boolean replaceProfilePropertyValues(Object properties, String key, Object property) {
            if (properties == null || key == null || key.isBlank() || property == null) {
                return false;
            }

            List<Object> values = List.of(property);
            boolean changed = false;

            // The loop does not stop at the first success. Every matching overload is invoked, and
            // changed is true if any one call went through.
            for (Method method : properties.getClass().getMethods()) {
                String name = method.getName();
                // && binds tighter than ||, so this skips methods named neither replaceValues nor
                // putAll, and any method whose arity isn't 2.
                if (!name.equals("replaceValues") && !name.equals("putAll") || method.getParameterCount() != 2) {
                    continue;
                }
                try {
                    Class<?> keyType = method.getParameterTypes()[0];
                    Class<?> valuesType = method.getParameterTypes()[1];
                    Object adaptedKey = adaptProfilePropertyKey(keyType, key);
                    Object adaptedValues = adaptProfilePropertyValues(valuesType, values);
                    if (adaptedKey == null || adaptedValues == null) {
                        continue;
                    }
                    method.invoke(properties, adaptedKey, adaptedValues);
                    changed = true;
                } catch (Exception ignored) {
                }
            }

            if (!changed) {
                return false;
            }

            Object bucket = getProfilePropertyBucket(properties, key);
            // Accepted if the bucket yields a first property, or at least looks like a collection
            // or map, even when no element can be read from it.
            return extractFirstPropertyFromContainer(bucket) != null || isLikelyMultiMapBucket(bucket);
        }

        /**
         * Converts a non-empty value list into whatever the target parameter type accepts. Returns
         * null for empty input or when nothing fits.
         */
        private Object adaptProfilePropertyValues(Class<?> valuesType, List<Object> values) {
            if (valuesType == null || values == null || values.isEmpty()) {
                return null;
            }
            Object first = values.getFirst();
            Object immutableList = tryCreateImmutableList(values);
            // An Object parameter, or one that already accepts a List, gets the immutable List.of
            // list as it is.
            if (valuesType == Object.class || valuesType.isInstance(values)) {
                return values;
            }
            if (immutableList != null && valuesType.isInstance(immutableList)) {
                return immutableList;
            }
            // Interface or abstract collection types can't be instantiated, so the plain list is
            // passed. If the target still rejects it, invoke throws and the caller moves on to the
            // next method.
            if (Iterable.class.isAssignableFrom(valuesType)) {
                if (!valuesType.isInterface() && !Modifier.isAbstract(valuesType.getModifiers())) {
                    Object adapted = tryAdaptCollectionToTargetType(valuesType, values);
                    if (adapted != null) {
                        return adapted;
                    }
                }
                return values;
            }
            // An array is built only when the first element fits the component type. Example: a
            // Property[] parameter with one property gives an array of length 1.
            if (valuesType.isArray()) {
                Class<?> component = valuesType.getComponentType();
                if (component == null || first == null || !component.isInstance(first)) {
                    return null;
                }
                Object array = Array.newInstance(component, values.size());
                for (int i = 0; i < values.size(); i++) {
                    Array.set(array, i, values.get(i));
                }
                return array;
            }
            // Non-collection parameter: only the first value is passed, as a single property.
            return adaptProfilePropertyValue(valuesType, first);
        }

        /**
         * Builds the target collection type from the list, first through a static factory, then
         * through a one-argument constructor.
         */
        private Object tryAdaptCollectionToTargetType(Class<?> targetType, List<Object> values) {
            if (targetType == null || values == null) {
                return null;
            }
            for (Method method : targetType.getMethods()) {
                // Static factories named copyOf or of are tried before constructors. They must
                // take one argument and return the target type.
                if (!Modifier.isStatic(method.getModifiers()) || !targetType.isAssignableFrom(method.getReturnType())) {
                    continue;
                }
                if (!(method.getName().equals("copyOf") || method.getName().equals("of")) || method.getParameterCount() != 1) {
                    continue;
                }
                Class<?> param = method.getParameterTypes()[0];
                Object arg = null;
                if (Iterable.class.isAssignableFrom(param) || param == Object.class) {
                    arg = values;
                } else if (param.isArray()) {
                    // Array parameters (such as an of(E...) factory) get an array sized to the
                    // list.
                    Object array = Array.newInstance(param.getComponentType(), values.size());
                    for (int i = 0; i < values.size(); i++) {
                        Array.set(array, i, values.get(i));
                    }
                    arg = array;
                }
                if (arg == null) {
                    continue;
                }
                try {
                    return method.invoke(null, arg);
                } catch (Exception ignored) {
                }
            }
            for (Constructor<?> constructor : targetType.getDeclaredConstructors()) {
                if (constructor.getParameterCount() != 1) {
                    continue;
                }
                Class<?> param = constructor.getParameterTypes()[0];
                Object arg = null;
                if (Iterable.class.isAssignableFrom(param) || param == Object.class) {
                    arg = values;
                } else if (param.isArray()) {
                    Object array = Array.newInstance(param.getComponentType(), values.size());
                    for (int i = 0; i < values.size(); i++) {
                        Array.set(array, i, values.get(i));
                    }
                    arg = array;
                }
                if (arg == null) {
                    continue;
                }
                try {
                    // Non-public constructors are also tried.
                    constructor.setAccessible(true);
                    return constructor.newInstance(arg);
                } catch (Exception ignored) {
                }
            }
            return null;
        }

        private Object tryCreateImmutableList(List<Object> values) {
            if (values == null) {
                return null;
            }
            // Without Guava's ImmutableList on the classpath this returns null, and callers use
            // the plain list.
            Class<?> immutableListClass = classOrNull("com.google.common.collect.ImmutableList");
            if (immutableListClass == null) {
                return null;
            }
            for (Method method : immutableListClass.getMethods()) {
                // Only static copyOf overloads that return an ImmutableList are used. The first
                // one that accepts the argument wins.
                if (!Modifier.isStatic(method.getModifiers()) || !immutableListClass.isAssignableFrom(method.getReturnType())) {
                    continue;
                }
                if (!method.getName().equals("copyOf") || method.getParameterCount() != 1) {
                    continue;
                }
                Class<?> param = method.getParameterTypes()[0];
                Object arg = null;
                if (Iterable.class.isAssignableFrom(param) || param == Object.class) {
                    arg = values;
                } else if (param.isArray()) {
                    Object array = Array.newInstance(param.getComponentType(), values.size());
                    for (int i = 0; i < values.size(); i++) {
                        Array.set(array, i, values.get(i));
                    }
                    arg = array;
                }
                if (arg == null) {
                    continue;
                }
                try {
                    return method.invoke(null, arg);
                } catch (Exception ignored) {
                }
            }
            return null;
        }

        private boolean isLikelyMultiMapBucket(Object bucket) {
            // Any Iterable or Map qualifies.
            return bucket instanceof Iterable || bucket instanceof Map;
        }

        /**
         * Builds a new profile with the old UUID and name, puts the texture on it, and installs it
         * on the player.
         */
        private boolean replaceServerPlayerProfileWithTextures(Object serverPlayer, String textureValue,
                String textureSignature) {
            if (serverPlayer == null || gameProfileClass == null) {
                return false;
            }

            try {
                Object oldProfile = resolveServerPlayerProfile(serverPlayer);
                UUID uuid = extractProfileUuid(oldProfile, serverPlayer);
                String name = extractProfileName(oldProfile, serverPlayer);
                if (uuid == null || name == null || name.isBlank()) {
                    return false;
                }

                Object newProfile = createGameProfile(uuid, name);
                if (newProfile == null) {
                    return false;
                }

                Object freshProperty = createTextureProperty(textureValue, textureSignature);
                if (freshProperty == null) {
                    return false;
                }

                Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
                // The recursive search is tried first on the new profile. Only if it finds nothing
                // writable is the profile's own property map cleared and filled directly.
                boolean applied = applyTextureToProfileCandidate(newProfile, freshProperty, seen);
                if (!applied) {
                    Object profileMap = resolveProfileProperties(newProfile);
                    if (profileMap == null) {
                        return false;
                    }
                    clearProfileProperty(profileMap, "textures");
                    if (!putProfileProperty(profileMap, "textures", freshProperty)) {
                        return false;
                    }
                }

                // The new profile is only injected once it already carries the texture, so the
                // server player never points at a profile without one.
                if (!injectProfileIntoServerPlayer(serverPlayer, newProfile)) {
                    return false;
                }

                // Success is confirmed by reading the texture back from the server player after
                // injection.
                TexturePropertyData check = readTextureData(serverPlayer);
                return check != null && check.value() != null && !check.value().isBlank();
            } catch (Exception ignored) {
                return false;
            }
        }

        private boolean injectProfileIntoServerPlayer(Object serverPlayer, Object newProfile) {
            if (serverPlayer == null || newProfile == null) {
                return false;
            }

            // Injection order runs from the narrowest to the broadest match: the field literally
            // named gameProfile, then setGameProfile, then any one-argument method whose name
            // contains "profile", then any field with "profile" in its name or type name. The
            // first one that accepts the value wins.
            if (setNamedProfileField(serverPlayer, "gameProfile", newProfile)) {
                return true;
            }
            if (invokeOptional(serverPlayer, "setGameProfile", newProfile)) {
                return true;
            }
            // Any public one-argument method whose name contains "profile" and whose parameter
            // accepts the adapted value is invoked, whatever else that method does.
            for (Method method : serverPlayer.getClass().getMethods()) {
                if (method.getParameterCount() != 1) {
                    continue;
                }
                String name = method.getName();
                if (!name.toLowerCase(Locale.ROOT).contains("profile")) {
                    continue;
                }
                Object adapted = adaptProfileValueForType(method.getParameterTypes()[0], newProfile);
                if (adapted == null) {
                    continue;
                }
                try {
                    method.invoke(serverPlayer, adapted);
                    return true;
                } catch (Exception ignored) {
                }
            }

            // Walks from the runtime class up through its superclasses, so a subclass field is
            // tried before an inherited one.
            for (Class<?> type = serverPlayer.getClass(); type != null; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    String fieldName = field.getName().toLowerCase(Locale.ROOT);
                    String typeName = field.getType().getSimpleName().toLowerCase(Locale.ROOT);
                    if (!fieldName.contains("profile") && !typeName.contains("profile")) {
                        continue;
                    }
                    Object adapted = adaptProfileValueForType(field.getType(), newProfile);
                    if (adapted == null) {
                        continue;
                    }
                    try {
                        field.setAccessible(true);
                        field.set(serverPlayer, adapted);
                        return true;
                    } catch (Exception ignored) {
                    }
                }
            }
            return false;
        }

        private boolean setNamedProfileField(Object serverPlayer, String fieldName, Object newProfile) {
            if (serverPlayer == null || fieldName == null || fieldName.isBlank() || newProfile == null) {
                return false;
            }
            Class<?> type = serverPlayer.getClass();
            while (type != null) {
                try {
                    Field field = type.getDeclaredField(fieldName);
                    Object adapted = adaptProfileValueForType(field.getType(), newProfile);
                    if (adapted == null) {
                        // The named field exists but its type can't take the profile. The search
                        // stops here rather than looking for a same-named field in a superclass.
                        return false;
                    }
                    field.setAccessible(true);
                    field.set(serverPlayer, adapted);
                    return true;
                } catch (NoSuchFieldException ignored) {
                    type = type.getSuperclass();
                } catch (Exception ignored) {
                    return false;
                }
            }
            return false;
        }

        /**
         * Wraps or converts the profile to fit a field or parameter type. Returns null when no
         * route exists.
         */
        private Object adaptProfileValueForType(Class<?> targetType, Object newProfile) {
            if (targetType == null || newProfile == null) {
                return null;
            }
            if (targetType.isInstance(newProfile)) {
                return newProfile;
            }
            // Optional-typed targets get the profile wrapped. Optional.of is safe here because
            // newProfile was checked non-null.
            if (targetType == Optional.class) {
                return Optional.of(newProfile);
            }

            for (Constructor<?> constructor : targetType.getDeclaredConstructors()) {
                if (constructor.getParameterCount() != 1) {
                    continue;
                }
                Class<?> param = constructor.getParameterTypes()[0];
                // Constructors taking the profile directly or an Optional of it are accepted. The
                // Optional case wraps the profile.
                if (!param.isInstance(newProfile) && param != Optional.class) {
                    continue;
                }
                try {
                    constructor.setAccessible(true);
                    return constructor.newInstance(param == Optional.class ? Optional.of(newProfile) : newProfile);
                } catch (Exception ignored) {
                }
            }

            for (Method method : targetType.getMethods()) {
                if (!Modifier.isStatic(method.getModifiers()) || !targetType.isAssignableFrom(method.getReturnType())) {
                    continue;
                }
                if (method.getParameterCount() != 1) {
                    continue;
                }
                Class<?> param = method.getParameterTypes()[0];
                if (!param.isInstance(newProfile) && param != Optional.class) {
                    continue;
                }
                try {
                    return method.invoke(null, param == Optional.class ? Optional.of(newProfile) : newProfile);
                } catch (Exception ignored) {
                }
            }
            return null;
        }

        private UUID extractProfileUuid(Object gameProfile, Object serverPlayer) {
            UUID fromProfile = readUuid(gameProfile);
            if (fromProfile != null) {
                return fromProfile;
            }
            return getEntityUuid(serverPlayer);
        }

        private String extractProfileName(Object gameProfile, Object serverPlayer) {
            String name = readString(gameProfile, "getName", "name");
            if (name != null && !name.isBlank()) {
                return name;
            }
            name = readString(serverPlayer, "getScoreboardName", "getName");
            // If neither the profile nor the player gives a non-blank name, the literal "FoNPC" is
            // used, so this never returns null or blank.
            return name == null || name.isBlank() ? "FoNPC" : name;
        }

        private UUID readUuid(Object source) {
            if (source == null) {
                return null;
            }
            // Accessors are tried in this order. A UUID, an Optional holding a UUID, or a
            // parseable string are all accepted.
            for (String name : List.of("getId", "id", "getUUID", "uuid")) {
                Object out = invokeNullable(source, name);
                if (out instanceof UUID uuid) {
                    return uuid;
                }
                if (out instanceof Optional<?> optional && optional.orElse(null) instanceof UUID uuid) {
                    return uuid;
                }
                if (out instanceof String text) {
                    UUID parsed = parseUuid(text);
                    if (parsed != null) {
                        return parsed;
                    }
                }
            }
            // Fallback: the first UUID-typed field found, searched from the runtime class upward.
            Class<?> type = source.getClass();
            while (type != null) {
                for (Field field : type.getDeclaredFields()) {
                    if (field.getType() == UUID.class) {
                        try {
                            field.setAccessible(true);
                            Object out = field.get(source);
                            if (out instanceof UUID uuid) {
                                return uuid;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                type = type.getSuperclass();
            }
            return null;
        }

        private String readString(Object source, String... methodNames) {
            if (source == null) {
                return null;
            }
            for (String methodName : methodNames) {
                if (methodName == null) {
                    continue;
                }
                Object out = invokeNullable(source, methodName);
                // Blank strings are treated like a missing value, and the next method name is
                // tried.
                if (out instanceof String text && !text.isBlank()) {
                    return text;
                }
            }
            return null;
        }

        /**
         * Depth-first search through the candidate's profile-like methods and fields for a
         * property map that takes the texture.
         */
        private boolean applyTextureToProfileCandidate(Object candidate, Object newProperty, Set<Object> seen) {
            if (candidate == null || newProperty == null || seen == null) {
                return false;
            }
            // Identity-based seen set: each object is visited at most once, which stops infinite
            // recursion on cyclic object graphs. Equal-but-distinct objects are still visited, and
            // no equals override is called.
            if (!seen.add(candidate)) {
                return false;
            }

            Object direct = resolveProfileProperties(candidate);
            if (direct != null) {
                clearProfileProperty(direct, "textures");
                if (putProfileProperty(direct, "textures", newProperty)) {
                    return true;
                }
            }

            for (Method method : candidate.getClass().getMethods()) {
                if (method.getParameterCount() != 0) {
                    continue;
                }
                String lowerName = method.getName().toLowerCase(Locale.ROOT);
                // Only zero-argument methods with these name patterns are followed, which keeps
                // the walk near profile-like objects.
                if (!(lowerName.contains("profile") || lowerName.contains("properties") || lowerName.equals("value"))) {
                    continue;
                }
                try {
                    Object result = method.invoke(candidate);
                    // Optional results are unwrapped. An empty Optional recurses on null, which
                    // returns false at once.
                    if (result instanceof Optional<?> optional) {
                        if (applyTextureToProfileCandidate(optional.orElse(null), newProperty, seen)) {
                            return true;
                        }
                        continue;
                    }
                    if (applyTextureToProfileCandidate(result, newProperty, seen)) {
                        return true;
                    }
                } catch (Exception ignored) {
                }
            }

            Class<?> type = candidate.getClass();
            while (type != null) {
                for (Field field : type.getDeclaredFields()) {
                    String fieldName = field.getName().toLowerCase(Locale.ROOT);
                    String fieldType = field.getType().getSimpleName().toLowerCase(Locale.ROOT);
                    // Fields are followed on name or type-name patterns. The property map itself
                    // is reached again through here but is skipped by the seen set.
                    if (!(fieldName.contains("profile") || fieldName.contains("properties")
                            || fieldType.contains("profile") || fieldType.contains("property"))) {
                        continue;
                    }
                    try {
                        field.setAccessible(true);
                        Object nestedValue = field.get(candidate);
                        if (applyTextureToProfileCandidate(nestedValue, newProperty, seen)) {
                            return true;
                        }
                    } catch (Exception ignored) {
                    }
                }
                type = type.getSuperclass();
            }

            return false;
        }

        /**
         * Reads the first textures property of a profile. Returns null when it is absent or its
         * value is blank.
         */
        private TexturePropertyData extractTextureProperty(Object profile) {
            Object properties = resolveProfileProperties(profile);
            if (properties == null) {
                return null;
            }

            Object texture = getFirstProfileProperty(properties, "textures");
            if (texture == null) {
                return null;
            }

            String value = readPropertyString(texture, "value", "getValue");
            // A blank value counts as no texture. The signature may be null.
            if (value == null || value.isBlank()) {
                return null;
            }
            String signature = readPropertyString(texture, "signature", "getSignature");
            return new TexturePropertyData(value, signature);
        }

        private Object resolveServerPlayerProfile(Object serverPlayer) {
            if (serverPlayer == null) {
                return null;
            }

            // Lookup order: the profile field, then getGameProfile(), then record-style accessors.
            Object directField = resolveServerPlayerProfileField(serverPlayer);
            if (directField != null) {
                return directField;
            }

            Object direct = invokeNullable(serverPlayer, "getGameProfile");
            if (direct != null) {
                return direct;
            }

            for (String name : List.of("gameProfile", "profile")) {
                Object value = invokeNullable(serverPlayer, name);
                if (value == null) {
                    continue;
                }
                // An empty Optional moves on to the next accessor name instead of returning null.
                if (value instanceof Optional<?> optional) {
                    Object unwrapped = optional.orElse(null);
                    if (unwrapped != null) {
                        return unwrapped;
                    }
                    continue;
                }
                return value;
            }

            return null;
        }

        /**
         * Reads the "gameProfile" field from the server player, unwrapping an Optional so callers
         * see either the profile or null. Any reflection failure also returns null.
         */
        private Object resolveServerPlayerProfileField(Object serverPlayer) {
            if (serverPlayer == null) {
                return null;
            }
            try {
                Field field = findField(serverPlayer.getClass(), "gameProfile");
                if (field == null) return null;
                field.setAccessible(true);
                Object out = field.get(serverPlayer);
                if (out instanceof Optional<?> optional) {
                    out = optional.orElse(null);
                }
                return out;
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Returns the candidate itself if it already looks like a property container. Otherwise it
         * tries accessor methods, then fields up the class hierarchy whose name or type mentions
         * "property". A matching field is returned only if its value itself looks like a
         * container, so a single property field is passed over.
         */
        private Object resolveProfileProperties(Object profileCandidate) {
            if (profileCandidate == null) {
                return null;
            }
            if (looksLikePropertyContainer(profileCandidate)) {
                return profileCandidate;
            }
            // Bean-style getter first, then the accessor named like a record component.
            Object properties = invokeNullable(profileCandidate, "getProperties");
            if (properties == null) {
                properties = invokeNullable(profileCandidate, "properties");
            }
            if (properties != null) {
                return properties;
            }
            for (Class<?> current = profileCandidate.getClass(); current != null; current = current.getSuperclass()) {
                for (Field field : current.getDeclaredFields()) {
                    String fieldName = field.getName().toLowerCase(Locale.ROOT);
                    String typeName = field.getType().getSimpleName().toLowerCase(Locale.ROOT);
                    if (fieldName.contains("property") || typeName.contains("property")) {
                        try {
                            field.setAccessible(true);
                            Object value = field.get(profileCandidate);
                            if (looksLikePropertyContainer(value)) {
                                return value;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            return null;
        }

        /**
         * A candidate qualifies if its class is named like a property map, or if it has public
         * put(2 args) and get(1 arg), which any Map satisfies. Null never qualifies.
         */
        private boolean looksLikePropertyContainer(Object candidate) {
            if (candidate == null) {
                return false;
            }
            String typeName = candidate.getClass().getSimpleName().toLowerCase(Locale.ROOT);
            if (typeName.contains("propertymap")) {
                return true;
            }
            return hasMethod(candidate.getClass(), "put", 2) && hasMethod(candidate.getClass(), "get", 1);
        }

        private boolean hasMethod(Class<?> type, String methodName, int paramCount) {
            if (type == null || methodName == null) return false;
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == paramCount) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Tries the strictest route first. With a non-blank signature it tries constructors with
         * three or more parameters, then any constructor, then static factories in the same order,
         * then the Paper profile route. Each reflective result is read back by
         * isExpectedTextureProperty, so a member that stores its arguments differently is skipped.
         * Returns null when propertyClass is null or nothing qualifies.
         */
        private Object createTextureProperty(String textureValue, String textureSignature) {
            if (propertyClass == null) {
                return null;
            }
            // Requiring a third parameter keeps a signed property from losing its signature.
            // Without it, a two-argument (name, value) constructor could match first.
            if (textureSignature != null && !textureSignature.isBlank()) {
                Object signed = createTexturePropertyFromConstructors(textureValue, textureSignature, true);
                if (signed != null) {
                    return signed;
                }
            }
            Object fromConstructors = createTexturePropertyFromConstructors(textureValue, textureSignature, false);
            if (fromConstructors != null) {
                return fromConstructors;
            }
            if (textureSignature != null && !textureSignature.isBlank()) {
                Object signedFactory = createTexturePropertyFromFactories(textureValue, textureSignature, true);
                if (signedFactory != null) {
                    return signedFactory;
                }
            }
            Object factory = createTexturePropertyFromFactories(textureValue, textureSignature, false);
            if (factory != null) {
                return factory;
            }
            return createTexturePropertyViaPaperProfile(textureValue, textureSignature);
        }

        /**
         * Builds a throwaway profile through the server's profile API with a random UUID, then
         * takes the first texture property from its game profile handle. List.getFirst needs Java
         * 21 or later. Any failure returns null.
         */
        private Object createTexturePropertyViaPaperProfile(String textureValue, String textureSignature) {
            if (textureValue == null || textureValue.isBlank()) {
                return null;
            }
            try {
                Object handle = createTexturedGameProfileViaPaperProfile(textureValue, textureSignature, null, null, null);
                if (handle == null) {
                    return null;
                }
                List<Object> textureProperties = extractTexturePropertiesFromProfile(handle);
                if (textureProperties.isEmpty()) {
                    return null;
                }
                return textureProperties.getFirst();
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * When attempts is non-null, one diagnostic line is added for each failure or for success;
         * passing null turns this off. A null UUID becomes a random one, and a null or blank name
         * becomes a fixed placeholder.
         */
        private Object createTexturedGameProfileViaPaperProfile(
                String textureValue,
                String textureSignature,
                UUID profileUuid,
                String profileName,
                List<String> attempts) {
            if (textureValue == null || textureValue.isBlank()) {
                if (attempts != null) attempts.add("1.21.10+-exact paper-profile skip: empty texture value");
                return null;
            }
            try {
                Object server = Bukkit.getServer();
                Object bukkitProfile = null;
                Method createProfileMethod = null;
                for (Method method : server.getClass().getMethods()) {
                    if (!method.getName().equals("createProfile")) continue;
                    if (method.getParameterCount() != 2) continue;
                    // Only the exact (UUID, String) overload is used, and the first match wins.
                    if (method.getParameterTypes()[0] != UUID.class || method.getParameterTypes()[1] != String.class) continue;
                    createProfileMethod = method;
                    UUID effectiveUuid = profileUuid == null ? UUID.randomUUID() : profileUuid;
                    String effectiveName = (profileName == null || profileName.isBlank()) ? "FoNPCTmp" : profileName;
                    bukkitProfile = method.invoke(server, effectiveUuid, effectiveName);
                    break;
                }
                if (bukkitProfile == null) {
                    if (attempts != null) attempts.add("1.21.10+-exact paper-profile failed: createProfile(UUID,String) unavailable");
                    return null;
                }

                Object profileProperty = createPaperProfileProperty(textureValue, textureSignature);
                if (profileProperty == null) {
                    if (attempts != null) attempts.add("1.21.10+-exact paper-profile failed: ProfileProperty construct unavailable");
                    return null;
                }

                boolean set = false;
                int setPropertyMethods = 0;
                for (Method method : bukkitProfile.getClass().getMethods()) {
                    if (!method.getName().equals("setProperty")) continue;
                    if (method.getParameterCount() != 1) continue;
                    setPropertyMethods++;
                    // The overload must accept this property's runtime type, or take Object. If
                    // one overload throws, the next is still tried.
                    if (!method.getParameterTypes()[0].isInstance(profileProperty) && method.getParameterTypes()[0] != Object.class) {
                        continue;
                    }
                    try {
                        method.invoke(bukkitProfile, profileProperty);
                        set = true;
                        break;
                    } catch (Exception ignored) {
                        // Try next setProperty overload.
                    }
                }
                if (!set) {
                    if (attempts != null) {
                        attempts.add("1.21.10+-exact paper-profile failed: setProperty invoke rejected (methods="
                                + setPropertyMethods + ", profileClass=" + bukkitProfile.getClass().getName() + ")");
                    }
                    return null;
                }

                Object handle = invokeNullable(bukkitProfile, "getGameProfile");
                if (handle == null) {
                    handle = invokeNullable(bukkitProfile, "toGameProfile");
                }
                if (handle == null) {
                    if (attempts != null) attempts.add("1.21.10+-exact paper-profile failed: getGameProfile/toGameProfile unavailable");
                    return null;
                }
                if (attempts != null) {
                    attempts.add("1.21.10+-exact paper-profile handle ready via " + createProfileMethod);
                }
                return handle;
            } catch (Exception exception) {
                if (attempts != null) {
                    attempts.add("1.21.10+-exact paper-profile exception=" + exception.getClass().getSimpleName()
                            + ":" + exception.getMessage());
                }
                return null;
            }
        }

        /**
         * Tries both known ProfileProperty packages in turn. The signed (name, value, signature)
         * constructor is used only for a non-blank signature. If it fails, the unsigned
         * constructor of the same class is used, so the result can lack the signature.
         */
        private Object createPaperProfileProperty(String textureValue, String textureSignature) {
            for (String className : List.of(
                    "com.destroystokyo.paper.profile.ProfileProperty",
                    "io.papermc.paper.profile.ProfileProperty")) {
                Class<?> type = classOrNull(className);
                if (type == null) continue;
                if (textureSignature != null && !textureSignature.isBlank()) {
                    try {
                        Constructor<?> ctor = type.getConstructor(String.class, String.class, String.class);
                        return ctor.newInstance("textures", textureValue, textureSignature);
                    } catch (Exception ignored) {
                        // try next constructor.
                    }
                }
                try {
                    Constructor<?> ctor = type.getConstructor(String.class, String.class);
                    return ctor.newInstance("textures", textureValue);
                } catch (Exception ignored) {
                    // try next class.
                }
            }
            return null;
        }

        /**
         * Relies on propertyClass being non-null, which createTextureProperty checks. Public
         * constructors only. A constructor that throws or builds an unexpected value is skipped.
         */
        private Object createTexturePropertyFromConstructors(String textureValue, String textureSignature, boolean requireSignatureParam) {
            for (Constructor<?> constructor : propertyClass.getConstructors()) {
                Class<?>[] params = constructor.getParameterTypes();
                if (requireSignatureParam && params.length < 3) {
                    continue;
                }
                try {
                    Object[] args = buildTexturePropertyArgs(params, textureValue, textureSignature);
                    if (args == null) {
                        continue;
                    }
                    Object built = constructor.newInstance(args);
                    if (!isExpectedTextureProperty(built, textureValue)) {
                        continue;
                    }
                    return built;
                } catch (Exception ignored) {
                    // Next constructor.
                }
            }
            return null;
        }

        /**
         * Only public static methods returning propertyClass or a subtype count as factories;
         * inherited statics are included.
         */
        private Object createTexturePropertyFromFactories(String textureValue, String textureSignature, boolean requireSignatureParam) {
            for (Method method : propertyClass.getMethods()) {
                if (!Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                if (!propertyClass.isAssignableFrom(method.getReturnType())) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (requireSignatureParam && params.length < 3) {
                    continue;
                }
                try {
                    Object[] args = buildTexturePropertyArgs(params, textureValue, textureSignature);
                    if (args == null) {
                        continue;
                    }
                    Object built = method.invoke(null, args);
                    if (!isExpectedTextureProperty(built, textureValue)) {
                        continue;
                    }
                    return built;
                } catch (Exception ignored) {
                    // Next factory.
                }
            }
            return null;
        }

        /**
         * Accepts only if the value read back equals the expected value exactly. The name must be
         * "textures" in any case, or unreadable or blank. A null or blank expected value always
         * fails, so a blank texture value never yields a property from constructors or factories.
         */
        private boolean isExpectedTextureProperty(Object property, String expectedValue) {
            if (property == null || expectedValue == null || expectedValue.isBlank()) {
                return false;
            }
            String value = readPropertyString(property, "value", "getValue");
            if (value == null || !value.equals(expectedValue)) {
                return false;
            }
            String name = readPropertyString(property, "name", "getName");
            return name == null || name.isBlank() || name.equalsIgnoreCase("textures");
        }

        /**
         * The first two parameters must be exactly String, holding the name and the value, and the
         * rest are filled from the signature. For example, (String, String, String) gives
         * {"textures", value, signature} and (String, String, int) gives {"textures", value, 0}.
         * Fewer than two parameters returns null.
         */
        private Object[] buildTexturePropertyArgs(Class<?>[] params, String textureValue, String textureSignature) {
            if (params == null || params.length < 2) {
                return null;
            }
            if (params[0] != String.class || params[1] != String.class) {
                return null;
            }
            Object[] args = new Object[params.length];
            args[0] = "textures";
            args[1] = textureValue;
            for (int i = 2; i < params.length; i++) {
                Object converted = convertTextureSignatureParam(params[i], textureSignature);
                if (converted == UnsetArg.INSTANCE) {
                    return null;
                }
                args[i] = converted;
            }
            return args;
        }

        /**
         * String gets the signature as-is, even if null, and Optional gets it wrapped. Primitives
         * and their boxes get false or zero. Other reference types use the first public static
         * String-to-type method that succeeds, then a public String constructor. A null return
         * here is passed on as a null argument, not treated as a rejection.
         */
        private Object convertTextureSignatureParam(Class<?> targetType, String textureSignature) {
            if (targetType == String.class) {
                return textureSignature;
            }
            if (targetType == Optional.class) {
                return Optional.ofNullable(textureSignature);
            }
            if (targetType == boolean.class || targetType == Boolean.class) {
                return false;
            }
            if (targetType == int.class || targetType == Integer.class) {
                return 0;
            }
            if (targetType == long.class || targetType == Long.class) {
                return 0L;
            }
            if (targetType == float.class || targetType == Float.class) {
                return 0.0F;
            }
            if (targetType == double.class || targetType == Double.class) {
                return 0.0D;
            }
            if (targetType == byte.class || targetType == Byte.class) {
                return (byte) 0;
            }
            if (targetType == short.class || targetType == Short.class) {
                return (short) 0;
            }
            if (targetType == char.class || targetType == Character.class) {
                return '\0';
            }
            if (targetType.isPrimitive()) {
                return UnsetArg.INSTANCE;
            }
            // With a null signature no conversion is tried, and the parameter ends up null.
            if (textureSignature != null) {
                for (Method method : targetType.getMethods()) {
                    if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1) {
                        continue;
                    }
                    if (method.getParameterTypes()[0] != String.class) {
                        continue;
                    }
                    if (!targetType.isAssignableFrom(method.getReturnType())) {
                        continue;
                    }
                    try {
                        return method.invoke(null, textureSignature);
                    } catch (Exception ignored) {
                        // Try next converter candidate.
                    }
                }
                for (Constructor<?> ctor : targetType.getConstructors()) {
                    if (ctor.getParameterCount() != 1 || ctor.getParameterTypes()[0] != String.class) {
                        continue;
                    }
                    try {
                        return ctor.newInstance(textureSignature);
                    } catch (Exception ignored) {
                        // Try next constructor.
                    }
                }
            }
            return null;
        }

        private void clearProfileProperty(Object profileProperties, String key) {
            // Identity-based set, so containers that compare equal by content still count as
            // separate visits. It also ends cycles between a container and its delegate.
            Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
            clearProfileProperty(profileProperties, key, visited);
        }

        /**
         * Runs every public remove/removeAll taking one adaptable key, plus any no-argument
         * clear(). It then empties the bucket for the key. The entrySet scan runs only if nothing
         * reported success. Finally it recurses into the delegate. Reflective failures are
         * swallowed at every step.
         */
        private void clearProfileProperty(Object profileProperties, String key, Set<Object> visited) {
            if (profileProperties == null || key == null || visited == null || !visited.add(profileProperties)) {
                return;
            }
            boolean cleared = false;
            for (Method method : profileProperties.getClass().getMethods()) {
                String name = method.getName();
                if (!(name.equals("removeAll") || name.equals("remove") || name.equals("clear"))) {
                    continue;
                }
                if (method.getParameterCount() == 0 && name.equals("clear")) {
                    try {
                        method.invoke(profileProperties);
                        cleared = true;
                    } catch (Exception ignored) {
                        // Try next removal strategy.
                    }
                    continue;
                }
                if (method.getParameterCount() != 1) {
                    continue;
                }
                try {
                    Object adaptedKey = adaptProfilePropertyKey(method.getParameterTypes()[0], key);
                    if (adaptedKey == null) {
                        continue;
                    }
                    Object out = method.invoke(profileProperties, adaptedKey);
                    cleared = true;
                    // A collection returned by the removal is emptied too, in case it still backs
                    // the store.
                    if (out instanceof Collection<?> removedCollection) {
                        try {
                            removedCollection.clear();
                        } catch (Exception ignored) {
                            // best-effort.
                        }
                    }
                } catch (Exception ignored) {
                    // Try next strategy / property map implementation.
                }
            }
            Object bucket = getProfilePropertyBucket(profileProperties, key);
            if (bucket instanceof Collection<?> collection) {
                try {
                    collection.clear();
                    cleared = true;
                } catch (Exception ignored) {
                    // Best-effort.
                }
            }
            // Last resort: drops entries whose key's toString() matches the key, ignoring case.
            if (!cleared) {
                try {
                    Object entries = invokeNullable(profileProperties, "entrySet");
                    if (entries instanceof Collection<?> entryCollection) {
                        entryCollection.removeIf(entry -> {
                            if (entry instanceof Map.Entry<?, ?> mapEntry) {
                                Object entryKey = mapEntry.getKey();
                                return entryKey != null && entryKey.toString().equalsIgnoreCase(key);
                            }
                            return false;
                        });
                    }
                } catch (Exception ignored) {
                    // Best-effort.
                }
            }
            // Shares the visited set, so a delegate chain that loops back stops.
            Object delegate = resolvePropertyContainerDelegate(profileProperties);
            if (delegate != null && delegate != profileProperties) {
                clearProfileProperty(delegate, key, visited);
            }
        }

        private boolean putProfileProperty(Object profileProperties, String key, Object property) {
            Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
            return putProfileProperty(profileProperties, key, property, visited);
        }

        /**
         * Tries these in order, stopping at the first success: add into the live bucket for the
         * key, a two-argument put/add with adapted key and value, a one-argument
         * put/add/putAll/addAll with the value alone, then the delegate. Existing values are not
         * removed, so replacing a property needs clearProfileProperty first. Returns false if
         * nothing accepted it.
         */
        private boolean putProfileProperty(Object profileProperties, String key, Object property, Set<Object> visited) {
            if (profileProperties == null || key == null || property == null || visited == null || !visited.add(profileProperties)) {
                return false;
            }
            // Prefer adding directly into the live bucket for multimap-like property stores.
            Object bucket = getProfilePropertyBucket(profileProperties, key);
            // If the bucket is read-only, add throws and the map-style calls below are tried
            // instead.
            if (bucket instanceof Collection<?> collection) {
                try {
                    @SuppressWarnings("unchecked")
                    Collection<Object> writable = (Collection<Object>) collection;
                    writable.add(property);
                    return true;
                } catch (Exception ignored) {
                    // Try map/container operations.
                }
            }
            for (Method method : profileProperties.getClass().getMethods()) {
                String methodName = method.getName();
                if (!(methodName.equals("put") || methodName.equals("add"))) {
                    continue;
                }
                if (method.getParameterCount() == 2) {
                    try {
                        Class<?> keyParam = method.getParameterTypes()[0];
                        Class<?> valueParam = method.getParameterTypes()[1];
                        Object adaptedKey = adaptProfilePropertyKey(keyParam, key);
                        Object adaptedValue = adaptProfilePropertyValue(valueParam, property);
                        if (adaptedKey == null || adaptedValue == null) {
                            continue;
                        }
                        method.invoke(profileProperties, adaptedKey, adaptedValue);
                        return true;
                    } catch (Exception ignored) {
                        // Try other candidates.
                    }
                }
            }
            // This form passes only the property, so the container has to derive the key from it.
            for (Method method : profileProperties.getClass().getMethods()) {
                String methodName = method.getName();
                if (!(methodName.equals("put") || methodName.equals("add") || methodName.equals("putAll") || methodName.equals("addAll"))) {
                    continue;
                }
                if (method.getParameterCount() != 1) {
                    continue;
                }
                try {
                    Class<?> valueType = method.getParameterTypes()[0];
                    Object adaptedValue = adaptProfilePropertyValue(valueType, property);
                    if (adaptedValue == null) {
                        continue;
                    }
                    method.invoke(profileProperties, adaptedValue);
                    return true;
                } catch (Exception ignored) {
                    // Try other one-arg methods.
                }
            }
            Object delegate = resolvePropertyContainerDelegate(profileProperties);
            if (delegate != null && delegate != profileProperties) {
                return putProfileProperty(delegate, key, property, visited);
            }
            return false;
        }

        private Object getFirstProfileProperty(Object profileProperties, String key) {
            Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
            return getFirstProfileProperty(profileProperties, key, visited);
        }

        private Object getFirstProfileProperty(Object profileProperties, String key, Set<Object> visited) {
            if (profileProperties == null || key == null || visited == null || !visited.add(profileProperties)) {
                return null;
            }
            // The bucket lookup stops at the first non-null get result, which may be empty. The
            // loop below keeps trying other get overloads until one actually yields a property.
            Object bucket = getProfilePropertyBucket(profileProperties, key);
            Object direct = extractFirstPropertyFromContainer(bucket);
            if (direct != null) {
                return direct;
            }
            for (Method method : profileProperties.getClass().getMethods()) {
                if (!method.getName().equals("get") || method.getParameterCount() != 1) {
                    continue;
                }
                try {
                    Object adaptedKey = adaptProfilePropertyKey(method.getParameterTypes()[0], key);
                    if (adaptedKey == null) {
                        continue;
                    }
                    Object value = method.invoke(profileProperties, adaptedKey);
                    Object found = extractFirstPropertyFromContainer(value);
                    if (found != null) {
                        return found;
                    }
                } catch (Exception ignored) {
                    // Try next map lookup strategy.
                }
            }
            // Fallback for containers whose get overloads do not accept the key.
            Object values = invokeNullable(profileProperties, "values");
            Object fromValues = extractFirstPropertyFromContainer(values);
            if (fromValues != null) {
                return fromValues;
            }
            Object delegate = resolvePropertyContainerDelegate(profileProperties);
            if (delegate != null && delegate != profileProperties) {
                return getFirstProfileProperty(delegate, key, visited);
            }
            return null;
        }

        private Object getProfilePropertyBucket(Object profileProperties, String key) {
            Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
            return getProfilePropertyBucket(profileProperties, key, visited);
        }

        /**
         * Returns the first non-null result of any public one-argument get whose key type can be
         * adapted. Depending on the container this may be a collection or a single value. Without
         * a result it falls through to the delegate.
         */
        private Object getProfilePropertyBucket(Object profileProperties, String key, Set<Object> visited) {
            if (profileProperties == null || key == null || visited == null || !visited.add(profileProperties)) {
                return null;
            }
            for (Method method : profileProperties.getClass().getMethods()) {
                if (!method.getName().equals("get") || method.getParameterCount() != 1) {
                    continue;
                }
                try {
                    Object adaptedKey = adaptProfilePropertyKey(method.getParameterTypes()[0], key);
                    if (adaptedKey == null) {
                        continue;
                    }
                    Object value = method.invoke(profileProperties, adaptedKey);
                    if (value != null) {
                        return value;
                    }
                } catch (Exception ignored) {
                    // Try next map lookup strategy.
                }
            }
            Object delegate = resolvePropertyContainerDelegate(profileProperties);
            if (delegate != null && delegate != profileProperties) {
                return getProfilePropertyBucket(delegate, key, visited);
            }
            return null;
        }

        /**
         * Finds the object a wrapper forwards to. First it looks for a declared no-argument method
         * named "delegate" at any visibility up the hierarchy, then for fields whose name or type
         * mentions map or delegate. The first non-null value wins. Callers skip a result identical
         * to the container itself, and their visited sets catch longer cycles.
         */
        private Object resolvePropertyContainerDelegate(Object profileProperties) {
            if (profileProperties == null) {
                return null;
            }
            for (Class<?> current = profileProperties.getClass(); current != null; current = current.getSuperclass()) {
                for (Method method : current.getDeclaredMethods()) {
                    if (!method.getName().equals("delegate") || method.getParameterCount() != 0) {
                        continue;
                    }
                    try {
                        method.setAccessible(true);
                        Object out = method.invoke(profileProperties);
                        if (out != null) {
                            return out;
                        }
                    } catch (Exception ignored) {
                        // Try next strategy.
                    }
                }
            }
            for (Class<?> current = profileProperties.getClass(); current != null; current = current.getSuperclass()) {
                for (Field field : current.getDeclaredFields()) {
                    String name = field.getName().toLowerCase(Locale.ROOT);
                    // Uses the full type name, so a "map" anywhere in the package or class name
                    // matches, including java.util.Map fields.
                    String typeName = field.getType().getName().toLowerCase(Locale.ROOT);
                    if (!(name.contains("map") || name.contains("delegate") || typeName.contains("map"))) {
                        continue;
                    }
                    try {
                        field.setAccessible(true);
                        Object out = field.get(profileProperties);
                        if (out != null) {
                            return out;
                        }
                    } catch (Exception ignored) {
                        // Try next field.
                    }
                }
            }
            return null;
        }

        /**
         * Turns a string key into whatever key type the property container expects. The attempts
         * run from cheapest to costliest: plain string, Optional, enum constant, static String
         * factory, one-String constructor, and finally a key copied from a live player. Returns
         * null when none of them works.
         */
        private Object adaptProfilePropertyKey(Class<?> targetType, String key) {
            if (targetType == null || key == null) {
                return null;
            }
            if (targetType == Object.class || targetType == String.class || targetType.isInstance(key)) {
                return key;
            }
            if (targetType == Optional.class) {
                return Optional.of(key);
            }
            if (targetType.isEnum()) {
                // When no constant matches, the first declared constant is used. A non-empty enum
                // therefore never gives null here, but it may give a constant that has nothing to
                // do with the key.
                Object direct = enumValue(targetType, key.toUpperCase(Locale.ROOT), "TEXTURES");
                if (direct != null) {
                    return direct;
                }
                Object[] constants = targetType.getEnumConstants();
                return constants.length > 0 ? constants[0] : null;
            }
            for (Method method : targetType.getMethods()) {
                // Only public static methods that take one String and return the target type are
                // tried. The first one that does not throw wins, and getMethods gives no fixed
                // order.
                if (!Modifier.isStatic(method.getModifiers()) || !targetType.isAssignableFrom(method.getReturnType())) {
                    continue;
                }
                if (method.getParameterCount() != 1 || method.getParameterTypes()[0] != String.class) {
                    continue;
                }
                try {
                    return method.invoke(null, key);
                } catch (Exception ignored) {
                    // Try next factory.
                }
            }
            for (Constructor<?> constructor : targetType.getDeclaredConstructors()) {
                if (constructor.getParameterCount() != 1 || constructor.getParameterTypes()[0] != String.class) {
                    continue;
                }
                try {
                    // setAccessible lets private constructors be used. If access is refused, the
                    // exception is caught and the next constructor is tried.
                    constructor.setAccessible(true);
                    return constructor.newInstance(key);
                } catch (Exception ignored) {
                    // Try next ctor.
                }
            }
            // Last resort: borrow a real key object from an online player's profile. This yields
            // null when no player is online.
            return resolveSampleProfilePropertyKey(targetType, key);
        }

        private Object resolveSampleProfilePropertyKey(Class<?> targetType, String key) {
            if (targetType == null || key == null) {
                return null;
            }
            try {
                for (Player online : Bukkit.getOnlinePlayers()) {
                    if (online == null) {
                        continue;
                    }
                    Object handle = invokeNoArgs(online, "getHandle");
                    Object profile = resolveServerPlayerProfile(handle);
                    Object properties = resolveProfileProperties(profile);
                    Object sampled = findProfilePropertyKeyInContainer(properties, key);
                    // A key found on a player may be of another class than the one asked for, so
                    // it is used only if it fits the target type.
                    if (sampled != null && targetType.isInstance(sampled)) {
                        return sampled;
                    }
                }
            } catch (Exception ignored) {
                return null;
            }
            return null;
        }

        private Object findProfilePropertyKeyInContainer(Object profileProperties, String key) {
            // Identity-based, so containers that wrap each other in a cycle are visited once and
            // the recursion ends.
            Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
            return findProfilePropertyKeyInContainer(profileProperties, key, visited);
        }

        private Object findProfilePropertyKeyInContainer(
                Object profileProperties,
                String key,
                Set<Object> visited
        ) {
            // When add returns false, this container was already searched on the current path,
            // which stops the recursion.
            if (profileProperties == null || key == null || visited == null || !visited.add(profileProperties)) {
                return null;
            }
            try {
                Object keySet = invokeNullable(profileProperties, "keySet");
                if (keySet instanceof Collection<?> keys) {
                    for (Object keyObj : keys) {
                        if (keyObj == null) {
                            continue;
                        }
                        // Keys are matched by their toString, ignoring case, so an enum or wrapper
                        // key such as TEXTURES matches "textures".
                        if (keyObj.toString().equalsIgnoreCase(key)) {
                            return keyObj;
                        }
                    }
                }
            } catch (Exception ignored) {
                // Try entries below.
            }
            try {
                Object entries = invokeNullable(profileProperties, "entrySet");
                if (entries instanceof Collection<?> collection) {
                    for (Object entryObj : collection) {
                        if (entryObj instanceof Map.Entry<?, ?> entry) {
                            Object entryKey = entry.getKey();
                            if (entryKey != null && entryKey.toString().equalsIgnoreCase(key)) {
                                return entryKey;
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
                // Try delegate below.
            }
            // When neither keySet nor entrySet gives a match, the search moves to the wrapped
            // container. The check against the same object guards against a delegate that returns
            // itself.
            Object delegate = resolvePropertyContainerDelegate(profileProperties);
            if (delegate != null && delegate != profileProperties) {
                return findProfilePropertyKeyInContainer(delegate, key, visited);
            }
            return null;
        }

        /**
         * Wraps one property in the shape a target parameter expects: as is, a one-element list, a
         * one-element array, or an entry keyed "textures". Returns null for any other shape.
         */
        private Object adaptProfilePropertyValue(Class<?> targetType, Object property) {
            if (targetType == null || property == null) {
                return null;
            }
            if (targetType == Object.class || targetType.isInstance(property)) {
                return property;
            }
            if (Collection.class.isAssignableFrom(targetType)) {
                return List.of(property);
            }
            if (targetType.isArray() && targetType.getComponentType().isInstance(property)) {
                Object array = Array.newInstance(targetType.getComponentType(), 1);
                Array.set(array, 0, property);
                return array;
            }
            if (Map.Entry.class.isAssignableFrom(targetType)) {
                return new AbstractMap.SimpleImmutableEntry<>("textures", property);
            }
            return null;
        }

        /**
         * Depth-first search for the first property object inside nested Optionals, collections,
         * maps and entries. An empty Optional or an empty collection yields null.
         */
        private Object extractFirstPropertyFromContainer(Object value) {
            if (value == null) {
                return null;
            }
            if (isPropertyObject(value)) {
                return value;
            }

            if (value instanceof Optional<?> optional) {
                return extractFirstPropertyFromContainer(optional.orElse(null));
            }

            if (value instanceof Collection<?> collection) {
                for (Object element : collection) {
                    Object nested = extractFirstPropertyFromContainer(element);
                    if (nested != null) {
                        return nested;
                    }
                }
            }

            if (value instanceof Map<?, ?> map) {

                // The "textures" key is tried before any other value, so the texture wins over
                // other properties when the map holds several.
                Object byName = map.get("textures");
                Object nested = extractFirstPropertyFromContainer(byName);
                if (nested != null) {
                    return nested;
                }

                for (Object mapValue : map.values()) {
                    Object nestedValue = extractFirstPropertyFromContainer(mapValue);
                    if (nestedValue != null) {
                        return nestedValue;
                    }
                }
            }

            if (value instanceof Map.Entry<?, ?> entry) {
                return extractFirstPropertyFromContainer(entry.getValue());
            }

            return null;
        }

        /**
         * Reads a String by the first public no-arg method that returns one. Failing that, it
         * reads a declared field whose name is the method name without "get", lower-cased, e.g.
         * "getSignature" gives field "signature". Returns null when nothing matches or the value
         * is not a String.
         */
        private String readPropertyString(Object property, String... methodNames) {
            for (String methodName : methodNames) {
                try {
                    Method method = property.getClass().getMethod(methodName);
                    Object value = method.invoke(property);
                    if (value instanceof String string) {
                        return string;
                    }
                } catch (Exception ignored) {
                    // Try next method name.
                }
            }
            for (Field field : property.getClass().getDeclaredFields()) {
                for (String methodName : methodNames) {
                    if (!field.getName().equals(methodName.replace("get", "").toLowerCase(Locale.ROOT))) {
                        continue;
                    }
                    try {
                        field.setAccessible(true);
                        Object value = field.get(property);
                        if (value instanceof String string) {
                            return string;
                        }
                    } catch (Exception ignored) {
                        // Keep searching.
                    }
                }
            }
            return null;
        }

        private boolean isPropertyObject(Object value) {
            if (value == null || propertyClass == null) {
                return false;
            }
            if (propertyClass.isInstance(value)) {
                return true;
            }
            // Also matches by class name, so property objects of a class other than propertyClass
            // still count.
            String typeName = value.getClass().getName().toLowerCase(Locale.ROOT);
            return typeName.contains("authlib.properties.property");
        }

        private String describeTextureProperty(Object property) {
            if (property == null) {
                return "null";
            }
            // Logs only the value length and whether a signature exists, never the texture data
            // itself.
            return "type=" + property.getClass().getName()
                    + ", name=" + readPropertyString(property, "name", "getName")
                    + ", valueLen=" + length(readPropertyString(property, "value", "getValue"))
                    + ", hasSignature=" + (readPropertyString(property, "signature", "getSignature") != null);
        }

        /**
         * Debug text listing the container class and its put, add, get, remove and similar
         * methods, sorted and without duplicates.
         */
        private String describeProfilePropertiesApi(Object profileProperties) {
            if (profileProperties == null) {
                return "null";
            }
            String methods = Arrays.stream(profileProperties.getClass().getMethods())
                    .filter(method -> {
                        String n = method.getName();
                        return n.equals("put")
                                || n.equals("add")
                                || n.equals("putAll")
                                || n.equals("addAll")
                                || n.equals("replaceValues")
                                || n.equals("remove")
                                || n.equals("removeAll")
                                || n.equals("get")
                                || n.equals("clear");
                    })
                    .map(Method::toGenericString)
                    .distinct()
                    .sorted()
                    .collect(Collectors.joining(" || "));
            return "class=" + profileProperties.getClass().getName()
                    + ", methods=" + methods;
        }

        /**
         * A null string counts as length 0.
         */
        private int length(String value) {
            return value == null ? 0 : value.length();
        }

        /**
         * Sends a raw server packet through the player's connection, found by reflection. Every
         * failure, including no connection being found, is dropped silently.
         */
        private void sendPacket(Player player, Object packet) {
            if (packet == null) {
                return;
            }
            try {
                Object handle = invokeNoArgs(player, "getHandle");
                Object connection = null;

                for (Field field : handle.getClass().getFields()) {
                    // The first public field named "connection", or typed as the game packet
                    // listener, is used.
                    if (field.getName().equals("connection") || field.getType().getSimpleName().contains("ServerGamePacketListenerImpl")) {
                        connection = field.get(handle);
                        break;
                    }
                }

                if (connection == null) {
                    for (Method method : handle.getClass().getMethods()) {
                        if (method.getParameterCount() == 0
                                && method.getReturnType().getSimpleName().contains("ServerGamePacketListenerImpl")) {
                            connection = method.invoke(handle);
                            break;
                        }
                    }
                }
                if (connection == null) {
                    return;
                }

                for (Method method : connection.getClass().getMethods()) {
                    if (!method.getName().equals("send")) {
                        continue;
                    }
                    // The first single-argument send that accepts this packet is used. A
                    // two-argument send gets null as its second argument.
                    if (method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(packet)) {
                        method.invoke(connection, packet);
                        return;
                    }
                    if (method.getParameterCount() == 2 && method.getParameterTypes()[0].isInstance(packet)) {
                        method.invoke(connection, packet, null);
                        return;
                    }
                }
            } catch (Exception ignored) {
                // Packet delivery failures are ignored.
            }
        }

        /**
         * Tries the ProtocolLib rewrite first. If that declines or fails, the packet is sent raw
         * as built, without the texture rewrite.
         */
        private void sendPlayerInfoAddPacket(
                Player player,
                Object packet,
                Object serverPlayer,
                Map.Entry<String, String> textureOverride
        ) {
            // In textureOverride the key is the texture value and the value is its signature,
            // which may be null or blank.
            if (trySendPlayerInfoAddPacketViaProtocolLib(player, packet, serverPlayer, textureOverride)) {
                return;
            }
            sendPacket(player, packet);
        }

        private boolean trySendPlayerInfoAddPacketViaProtocolLib(
                Player player,
                Object packet,
                Object serverPlayer,
                Map.Entry<String, String> textureOverride
        ) {
            if (!shouldUseProtocolLibPlayerInfoRewrite()) {
                return false;
            }
            // A missing or blank texture value sends the packet down the raw path.
            if (player == null
                    || packet == null
                    || serverPlayer == null
                    || textureOverride == null
                    || textureOverride.getKey() == null
                    || textureOverride.getKey().isBlank()) {
                return false;
            }
            if (playerInfoUpdatePacketClass == null) {
                skinDebug("ProtocolLib rewrite skipped: playerInfoUpdatePacketClass unavailable.");
                return false;
            }
            if (!playerInfoUpdatePacketClass.isInstance(packet)) {
                skinDebug("ProtocolLib rewrite skipped: packet type is " + packet.getClass().getName()
                        + " (expected " + playerInfoUpdatePacketClass.getName() + ").");
                return false;
            }
            try {
                PacketContainer container = PacketContainer.fromPacket(packet);
                // readSafely returns null instead of throwing when the packet has no such field,
                // and that case leads to the synthesized entry below.
                List<PlayerInfoData> originalEntries = container.getPlayerInfoDataLists().readSafely(0);
                UUID expectedUuid = getEntityUuid(serverPlayer);

                if (originalEntries == null || originalEntries.isEmpty()) {
                    PlayerInfoData synthesized = synthesizeProtocolLibEntry(
                            null,
                            serverPlayer,
                            expectedUuid,
                            textureOverride
                    );
                    if (synthesized == null) {
                        skinDebug("ProtocolLib rewrite skipped: packet has no PlayerInfoData list and synthetic entry build failed.");
                        return false;
                    }
                    container.getPlayerInfoDataLists().write(0, List.of(synthesized));
                    // Passing false for filters sends the packet without running it through
                    // ProtocolLib's packet listeners.
                    protocolManager.sendServerPacket(player, container, false);
                    lastPlayerInfoAddDebug = "ProtocolLib synthesized PLAYER_INFO entry path, valueLen="
                            + textureOverride.getKey().length()
                            + ", hasSignature=" + (textureOverride.getValue() != null && !textureOverride.getValue().isBlank());
                    skinDebug("ProtocolLib player-info synthetic entry sent for viewer='" + player.getName()
                            + "', npcUuid=" + expectedUuid + ".");
                    return true;
                }

                // Null entries are counted but left out, so the list that is sent can be shorter
                // than the original.
                List<PlayerInfoData> rewrittenEntries = new ArrayList<>(originalEntries.size());
                int rewrittenCount = 0;
                int nullEntries = 0;
                for (PlayerInfoData entry : originalEntries) {
                    if (entry == null) {
                        nullEntries += 1;
                        continue;
                    }

                    UUID entryUuid = entry.getProfileId();
                    WrappedGameProfile entryProfile = entry.getProfile();
                    if (entryUuid == null && entryProfile != null) {
                        entryUuid = entryProfile.getUUID();
                    }

                    WrappedGameProfile texturedProfile = buildProtocolLibTexturedProfile(
                            entryProfile,
                            serverPlayer,
                            entryUuid == null ? expectedUuid : entryUuid,
                            textureOverride.getKey(),
                            textureOverride.getValue()
                    );

                    PlayerInfoData rebuilt = rebuildProtocolLibPlayerInfoEntry(
                            entry,
                            texturedProfile,
                            entryUuid == null ? expectedUuid : entryUuid,
                            serverPlayer
                    );
                    if (rebuilt != null) {
                        rewrittenEntries.add(rebuilt);
                        rewrittenCount += 1;
                    } else {
                        // An entry that could not be rebuilt is kept in its original form, so one
                        // failure does not drop it.
                        rewrittenEntries.add(entry);
                    }
                }

                // No entry could be rebuilt, so the whole list is replaced by one synthesized
                // entry for this NPC. Any other entries in the packet are lost.
                if (rewrittenCount <= 0) {
                    PlayerInfoData synthesized = synthesizeProtocolLibEntry(
                            null,
                            serverPlayer,
                            expectedUuid,
                            textureOverride
                    );
                    if (synthesized != null) {
                        container.getPlayerInfoDataLists().write(0, List.of(synthesized));
                        protocolManager.sendServerPacket(player, container, false);
                        lastPlayerInfoAddDebug = "ProtocolLib synthesized PLAYER_INFO fallback path, valueLen="
                                + textureOverride.getKey().length()
                                + ", hasSignature=" + (textureOverride.getValue() != null && !textureOverride.getValue().isBlank());
                        skinDebug("ProtocolLib player-info synthetic fallback sent for viewer='" + player.getName()
                                + "', npcUuid=" + expectedUuid
                                + ", originalEntries=" + originalEntries.size()
                                + ", nullEntries=" + nullEntries + ".");
                        return true;
                    }
                    skinDebug("ProtocolLib rewrite skipped: no rewrite candidates found (originalEntries="
                            + originalEntries.size() + ", nullEntries=" + nullEntries + ").");
                    return false;
                }

                container.getPlayerInfoDataLists().write(0, rewrittenEntries);
                protocolManager.sendServerPacket(player, container, false);

                lastPlayerInfoAddDebug = "ProtocolLib cloned PLAYER_INFO rewrite path, valueLen="
                        + textureOverride.getKey().length()
                        + ", hasSignature=" + (textureOverride.getValue() != null && !textureOverride.getValue().isBlank())
                        + ", rewrittenEntries=" + rewrittenCount;
                skinDebug("ProtocolLib player-info packet override sent for viewer='" + player.getName()
                        + "', npcUuid=" + expectedUuid
                        + ", valueLen=" + textureOverride.getKey().length()
                        + ", hasSignature=" + (textureOverride.getValue() != null && !textureOverride.getValue().isBlank()) + ".");
                return true;
            } catch (Throwable throwable) {
                skinDebug("ProtocolLib player-info rewrite failed for viewer='" + player.getName() + "': "
                        + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
                return false;
            }
        }

        /**
         * Builds the profile that carries the texture. Profile sources are tried in order: a copy
         * of an existing profile with this texture value, then the two create methods. If all of
         * them fail, a profile with identity only is returned.
         */
        private WrappedGameProfile buildProtocolLibTexturedProfile(
                WrappedGameProfile sourceProfile,
                Object serverPlayer,
                UUID preferredUuid,
                String textureValue,
                String textureSignature
        ) {
            Object runtimeProfile = resolveServerPlayerProfile(serverPlayer);
            // A UUID passed in wins over the one read from the runtime profile.
            UUID targetUuid = preferredUuid != null ? preferredUuid : extractProfileUuid(runtimeProfile, serverPlayer);
            String targetName = extractProfileName(runtimeProfile, serverPlayer);
            // A non-blank name from the packet's own profile wins over the runtime name.
            if (sourceProfile != null && sourceProfile.getName() != null && !sourceProfile.getName().isBlank()) {
                targetName = sourceProfile.getName();
            }

            // With no UUID at all, a random one is used, so the profile will not match any entity.
            UUID effectiveUuid = targetUuid == null ? UUID.randomUUID() : targetUuid;
            // A blank or missing name is replaced by a fixed default, so the profile never has an
            // empty name.
            String effectiveName = (targetName == null || targetName.isBlank()) ? "FoNPC" : targetName;

            Object nmsProfile = null;
            Object sourceNmsProfile = resolveSourceGameProfileForTextureValue(textureValue);
            if (sourceNmsProfile != null) {
                Object copyTarget = createGameProfile(effectiveUuid, effectiveName);
                if (copyTarget != null && copyProfilePropertiesExact12110(copyTarget, sourceNmsProfile)) {
                    nmsProfile = copyTarget;
                }
            }
            if (nmsProfile == null) {
                nmsProfile = createGameProfileWithTextureExact(effectiveUuid, effectiveName, textureValue, textureSignature);
            }
            if (nmsProfile == null) {
                nmsProfile = createGameProfileWithTexture(effectiveUuid, effectiveName, textureValue, textureSignature);
            }

            if (nmsProfile != null) {
                try {
                    return WrappedGameProfile.fromHandle(nmsProfile);
                } catch (Exception ignored) {
                    // Fall back to constructor-based profile wrapper.
                }
            }

            // Fallback still carries identity, though textures may be lost.
            return new WrappedGameProfile(effectiveUuid, effectiveName);
        }

        private EnumWrappers.NativeGameMode resolveProtocolLibGameMode(Object serverPlayer) {
            Object gameType = resolveGameType(serverPlayer);
            if (gameType != null) {
                // The game type's text is upper-cased to match enum names, e.g. "creative" gives
                // CREATIVE. Anything unknown falls back to SURVIVAL.
                String normalized = gameType.toString().trim().toUpperCase(Locale.ROOT);
                for (EnumWrappers.NativeGameMode mode : EnumWrappers.NativeGameMode.values()) {
                    if (mode.name().equals(normalized)) {
                        return mode;
                    }
                }
            }
            return EnumWrappers.NativeGameMode.SURVIVAL;
        }

        private WrappedChatComponent resolveProtocolLibDisplayName(Object serverPlayer) {
            Object displayName = resolveDisplayNameComponent(serverPlayer);
            if (displayName != null) {
                try {
                    return WrappedChatComponent.fromHandle(displayName);
                } catch (Exception ignored) {
                    // Try profile-name fallback.
                }
            }
            Object runtimeProfile = resolveServerPlayerProfile(serverPlayer);
            String fallbackName = extractProfileName(runtimeProfile, serverPlayer);
            // The same fixed default name is used when the profile has no usable name.
            return WrappedChatComponent.fromText(fallbackName == null || fallbackName.isBlank() ? "FoNPC" : fallbackName);
        }

        /**
         * Builds a player-info entry for the NPC from scratch. It returns null when there is no
         * server player, no texture value, or no constructor that works.
         */
        private PlayerInfoData synthesizeProtocolLibEntry(
                PlayerInfoData source,
                Object serverPlayer,
                UUID preferredUuid,
                Map.Entry<String, String> textureOverride
        ) {
            if (serverPlayer == null || textureOverride == null
                    || textureOverride.getKey() == null
                    || textureOverride.getKey().isBlank()) {
                return null;
            }
            UUID profileId = preferredUuid == null ? getEntityUuid(serverPlayer) : preferredUuid;
            WrappedGameProfile texturedProfile = buildProtocolLibTexturedProfile(
                    source == null ? null : source.getProfile(),
                    serverPlayer,
                    profileId,
                    textureOverride.getKey(),
                    textureOverride.getValue()
            );
            if (texturedProfile == null) {
                return null;
            }
            // A source entry, if given, is rebuilt first so its own fields are kept. A bare new
            // entry is made only when that fails.
            if (source != null) {
                PlayerInfoData rebuilt = rebuildProtocolLibPlayerInfoEntry(source, texturedProfile, profileId, serverPlayer);
                if (rebuilt != null) {
                    return rebuilt;
                }
            }
            try {
                return new PlayerInfoData(
                        profileId,
                        resolvePlayerInfoLatency(serverPlayer),
                        resolvePlayerInfoListedFlag(serverPlayer),
                        resolveProtocolLibGameMode(serverPlayer),
                        texturedProfile,
                        resolveProtocolLibDisplayName(serverPlayer)
                );
            } catch (Exception ignored) {
                return null;
            }
        }

        private PlayerInfoData rebuildProtocolLibPlayerInfoEntry(
                PlayerInfoData source,
                WrappedGameProfile texturedProfile,
                UUID fallbackProfileId,
                Object serverPlayer
        ) {
            if (source == null || texturedProfile == null) {
                return null;
            }
            // Fields from the source entry win. The server player fills in only what the source
            // lacks.
            UUID profileId = source.getProfileId() != null ? source.getProfileId() : fallbackProfileId;
            int latency = source.getLatency();
            boolean listed = source.isListed();
            EnumWrappers.NativeGameMode gameMode = source.getGameMode() != null
                    ? source.getGameMode()
                    : resolveProtocolLibGameMode(serverPlayer);
            WrappedChatComponent displayName = source.getDisplayName() != null
                    ? source.getDisplayName()
                    : resolveProtocolLibDisplayName(serverPlayer);
            WrappedRemoteChatSessionData remoteChat = source.getRemoteChatSessionData();
            WrappedProfilePublicKey.WrappedProfileKeyData keyData = source.getProfileKeyData();

            // Prefer constructors that keep the listed flag and session metadata.
            try {
                if (remoteChat != null) {
                    return new PlayerInfoData(
                            profileId,
                            latency,
                            listed,
                            gameMode,
                            texturedProfile,
                            displayName,
                            remoteChat
                    );
                }
            } catch (Exception ignored) {
                // Try next constructor.
            }
            try {
                if (keyData != null) {
                    return new PlayerInfoData(
                            profileId,
                            latency,
                            listed,
                            gameMode,
                            texturedProfile,
                            displayName,
                            keyData
                    );
                }
            } catch (Exception ignored) {
                // Try next constructor.
            }
            try {
                return new PlayerInfoData(
                        profileId,
                        latency,
                        listed,
                        gameMode,
                        texturedProfile,
                        displayName
                );
            } catch (Exception ignored) {
                // Fall back to the older constructors below.
            }
            try {
                if (keyData != null) {
                    return new PlayerInfoData(
                            texturedProfile,
                            latency,
                            gameMode,
                            displayName,
                            keyData
                    );
                }
            } catch (Exception ignored) {
                // Final fallback below.
            }
            try {
                return new PlayerInfoData(
                        texturedProfile,
                        latency,
                        gameMode,
                        displayName
                );
            } catch (Exception ignored) {
                return null;
            }
        }

        private Object buildPlayerInfoAddPacket(Object serverPlayer) {
            // No texture override and no third argument, so the packet is built from the server
            // player's own profile.
            return buildPlayerInfoAddPacket(serverPlayer, null, null);
        }

        private Object buildPlayerInfoAddPacket(Object serverPlayer, Map.Entry<String, String> textureOverride) {
            return buildPlayerInfoAddPacket(serverPlayer, textureOverride, null);
        }

        /**
         * Builds the player-info "add" packet for one NPC and one viewer. Strategies run in a
         * fixed order and the first non-null packet wins: the exact Entry/Action path, then public
         * constructors by priority, then the named static factories, then any static factory whose
         * name contains "create". Returns null if every strategy fails, and lastPlayerInfoAddDebug
         * then lists what was tried.
         */
        private Object buildPlayerInfoAddPacket(Object serverPlayer, Map.Entry<String, String> textureOverride, Player viewer) {
            // Set before the early return so a missing packet class still leaves a readable
            // reason.
            lastPlayerInfoAddDebug = "Unavailable: PlayerInfoUpdate packet class missing";
            if (playerInfoUpdatePacketClass == null) {
                return null;
            }
            List<String> attempts = new ArrayList<>();

            Object viewerServerPlayer = resolveViewerServerPlayer(viewer);
            // In textureOverride the key is the texture value and the value is its signature, as
            // the helpers below receive them. An override only counts when that key is non-blank.
            boolean requireEntryOverride = textureOverride != null
                    && textureOverride.getKey() != null
                    && !textureOverride.getKey().isBlank();
            // Returns null right away unless preferExactNms12110Path is set, so the generic
            // strategies below run on the other path.
            Object exact12110Packet = buildPlayerInfoAddPacketExact12110(serverPlayer, textureOverride, viewer, attempts);
            if (exact12110Packet != null) {
                lastPlayerInfoAddDebug = "Using 1.21.10+ exact packet path after attempts=" + attempts;
                return exact12110Packet;
            }
            List<Object> entries = tryBuildPlayerInfoEntries(serverPlayer, textureOverride);
            List<Object> serverPlayers = List.of(serverPlayer);
            boolean allowServerPlayerOverride = false;
            // On the exact path no synthetic server player is substituted, even when the override
            // cannot go into entries.
            if (preferExactNms12110Path && requireEntryOverride && entries.isEmpty()) {
                attempts.add("skip synthetic server-player fallback on 1.21.10+ (entry-only safety)");
            } else if (requireEntryOverride && entries.isEmpty()) {
                attempts.add("entry-override unavailable (no compatible Entry constructor/method)");
                // Used only when no entry could carry the override. If this also returns null, the
                // direct profile write below is the last resort.
                Object syntheticServerPlayer = createPlayerInfoOverrideServerPlayer(serverPlayer, textureOverride, viewer);
                if (syntheticServerPlayer != null) {
                    serverPlayers = List.of(syntheticServerPlayer);
                    allowServerPlayerOverride = true;
                    attempts.add("prepared synthetic server-player override fallback (entries unavailable)");
                }
            }
            // Writes the texture into the real NPC profile in place. If that fails too, the packet
            // shows whatever skin the runtime profile already has.
            if (requireEntryOverride && entries.isEmpty() && !allowServerPlayerOverride) {
                boolean directProfileWrite = applyTextureEntry(serverPlayer, textureOverride);
                attempts.add("entries+synthetic unavailable; direct profile reapply=" + directProfileWrite);
                if (!directProfileWrite) {
                    skinDebug("PlayerInfo texture override path unavailable for viewer='" + (viewer == null ? "<null>" : viewer.getName())
                            + "'. Packet will use runtime profile state only.");
                }
            }
            // The synthetic player replaces the real one only when it was actually prepared above.
            Object effectiveServerPlayer = allowServerPlayerOverride && !serverPlayers.isEmpty()
                    ? serverPlayers.getFirst()
                    : serverPlayer;
            try {
                // The comparator takes second before first, so constructors run from highest to
                // lowest priority.
                for (Constructor<?> constructor : Arrays.stream(playerInfoUpdatePacketClass.getConstructors())
                        .sorted((first, second) ->
                                Integer.compare(playerInfoConstructorPriority(second), playerInfoConstructorPriority(first)))
                        .toList()) {
                    Object built = invokePlayerInfoConstructorSafe(
                            constructor,
                            effectiveServerPlayer,
                            serverPlayers,
                            entries,
                            attempts,
                            allowServerPlayerOverride,
                            requireEntryOverride
                    );
                    if (built != null) {
                        lastPlayerInfoAddDebug = "Using constructor " + constructor + " after attempts=" + attempts;
                        return built;
                    }
                }
                // These factory names are tried in this order. Only static methods that return the
                // packet class itself are considered.
                for (String methodName : List.of("createPlayerInitializing", "createSinglePlayerInitializing", "createInitializing")) {
                    for (Method method : playerInfoUpdatePacketClass.getMethods()) {
                        if (!Modifier.isStatic(method.getModifiers())
                                || !method.getName().equals(methodName)
                                || !method.getReturnType().equals(playerInfoUpdatePacketClass)) {
                            continue;
                        }
                        Object built = invokePlayerInfoFactorySafe(
                                method,
                                effectiveServerPlayer,
                                viewerServerPlayer,
                                serverPlayers,
                                entries,
                                attempts,
                                allowServerPlayerOverride,
                                requireEntryOverride
                        );
                        if (built != null) {
                            lastPlayerInfoAddDebug = "Using static method " + method + " after attempts=" + attempts;
                            return built;
                        }
                    }
                }
                // Broad fallback: any static "create" factory. It can retry methods the named loop
                // already tried.
                for (Method method : playerInfoUpdatePacketClass.getMethods()) {
                    if (!Modifier.isStatic(method.getModifiers())
                            || !method.getReturnType().equals(playerInfoUpdatePacketClass)
                            || !method.getName().toLowerCase(Locale.ROOT).contains("create")) {
                        continue;
                    }
                    Object built = invokePlayerInfoFactorySafe(
                            method,
                            effectiveServerPlayer,
                            viewerServerPlayer,
                            serverPlayers,
                            entries,
                            attempts,
                            allowServerPlayerOverride,
                            requireEntryOverride
                    );
                    if (built != null) {
                        lastPlayerInfoAddDebug = "Using fallback static method " + method + " after attempts=" + attempts;
                        return built;
                    }
                }
            } catch (Exception exception) {
                // Any exception that escapes the invoke helpers stops every remaining strategy. It
                // is only recorded here, not rethrown.
                attempts.add("unexpected-exception=" + exception.getClass().getSimpleName() + ":" + exception.getMessage());
            }

            // The failure message lists the available constructors, static methods and entry
            // constructors, so a mismatch can be diagnosed from the log alone.
            lastPlayerInfoAddDebug = "Failed. attempts=" + attempts
                    + ", constructors=" + describeConstructors(playerInfoUpdatePacketClass)
                    + ", staticMethods=" + describeStaticMethodNames(playerInfoUpdatePacketClass)
                    + ", entryConstructors=" + describeEntryConstructors(playerInfoUpdatePacketClass);
            return null;
        }

        /**
         * Exact path: needs the packet's nested Entry and Action classes. It builds one entry and
         * an action set, then passes them to a two-argument packet constructor. Returns null and
         * records the reason when any step fails.
         */
        private Object buildPlayerInfoAddPacketExact12110(Object serverPlayer,
                                                          Map.Entry<String, String> textureOverride,
                                                          Player viewer,
                                                          List<String> attempts) {
            if (!preferExactNms12110Path || serverPlayer == null || playerInfoUpdatePacketClass == null) {
                return null;
            }
            Class<?> entryClass = Arrays.stream(playerInfoUpdatePacketClass.getDeclaredClasses())
                    .filter(inner -> inner.getSimpleName().equals("Entry"))
                    .findFirst()
                    .orElse(null);
            Class<?> actionClass = Arrays.stream(playerInfoUpdatePacketClass.getDeclaredClasses())
                    .filter(inner -> inner.getSimpleName().equals("Action"))
                    .findFirst()
                    .orElse(null);
            if (entryClass == null || actionClass == null) {
                attempts.add("1.21.10+-exact missing Entry/Action class");
                return null;
            }

            // Unless packet-only overrides are preferred, the texture is also written into the
            // live runtime profile before the entry is built.
            if (textureOverride != null && textureOverride.getKey() != null && !textureOverride.getKey().isBlank()) {
                if (shouldUsePacketOnlySkinProfileOverride()) {
                    attempts.add("1.21.10+-exact runtime profile mutation skipped (packet-entry override preferred)");
                } else {
                    boolean applied = applyTextureEntryExact12110(serverPlayer, textureOverride.getKey(), textureOverride.getValue());
                    attempts.add("1.21.10+-exact texture apply=" + applied);
                }
            }

            Object entry = buildPlayerInfoEntryExact12110(entryClass, serverPlayer, textureOverride, attempts);
            if (entry == null) {
                attempts.add("1.21.10+-exact entry build failed");
                return null;
            }
            Object actions = buildExact12110ActionSet(actionClass, resolvePlayerInfoListedFlag(serverPlayer));
            if (actions == null) {
                attempts.add("1.21.10+-exact action set unavailable");
                return null;
            }

            // Only a diagnostic note, because this path never builds a synthetic ServerPlayer
            // collection.
            if (textureOverride != null && textureOverride.getKey() != null && !textureOverride.getKey().isBlank()) {
                attempts.add("1.21.10+-exact synthetic ServerPlayer collection disabled (entry cast safety)");
            }

            try {
                for (Constructor<?> constructor : playerInfoUpdatePacketClass.getConstructors()) {
                    Class<?>[] params = constructor.getParameterTypes();
                    // Only (actions, entry) or (actions, collection of entries) shapes are
                    // accepted.
                    if (params.length != 2) {
                        continue;
                    }
                    boolean acceptsActionSet = params[0].isInstance(actions)
                            || params[0] == EnumSet.class
                            || Set.class.isAssignableFrom(params[0]);
                    if (!acceptsActionSet) {
                        continue;
                    }
                    if (params[1].isInstance(entry)) {
                        // An exception from any newInstance call skips the remaining constructors
                        // and drops into the catch below.
                        return constructor.newInstance(actions, entry);
                    }
                    if (Collection.class.isAssignableFrom(params[1])) {
                        // A collection parameter receives a one-element list holding the entry.
                        return constructor.newInstance(actions, List.of(entry));
                    }
                }
            } catch (Exception exception) {
                attempts.add("1.21.10+-exact packet ctor fail="
                        + exception.getClass().getSimpleName() + ":" + exception.getMessage());
            }

            attempts.add("1.21.10+-exact packet constructor unavailable");
            return null;
        }

        /**
         * Selects ADD_PLAYER and UPDATE_DISPLAY_NAME, plus UPDATE_LISTED only when the NPC is
         * listed. Returns null for a non-enum class.
         */
        @SuppressWarnings({"rawtypes", "unchecked"})
        private Object buildExact12110ActionSet(Class<?> actionClass, boolean listed) {
            if (actionClass == null || !actionClass.isEnum()) {
                return null;
            }
            EnumSet<?> selected = EnumSet.noneOf((Class) actionClass);
            addIfPresent(selected, actionClass, "ADD_PLAYER");
            addIfPresent(selected, actionClass, "UPDATE_DISPLAY_NAME");
            if (listed) {
                addIfPresent(selected, actionClass, "UPDATE_LISTED");
            }
            // If none of the names matched, every constant of the enum is sent instead of an empty
            // set.
            if (selected.isEmpty()) {
                return EnumSet.allOf((Class) actionClass);
            }
            return selected;
        }

        /**
         * Picks the profile the entry will carry. With an override it tries, in order: the profile
         * resolved from the texture value, a literal profile with the NPC's UUID and name, and
         * then standalone textured profiles. After that it fills in the texture properties and
         * tries the Entry constructors.
         */
        private Object buildPlayerInfoEntryExact12110(Class<?> entryClass,
                                                      Object serverPlayer,
                                                      Map.Entry<String, String> textureOverride,
                                                      List<String> attempts) {
            if (entryClass == null || serverPlayer == null) {
                attempts.add("1.21.10+-exact runtime profile unavailable");
                return null;
            }
            Object npcProfile = resolveServerPlayerProfile(serverPlayer);
            if (npcProfile == null) {
                attempts.add("1.21.10+-exact runtime profile unavailable");
                return null;
            }

            boolean hasTextureOverride = textureOverride != null
                    && textureOverride.getKey() != null
                    && !textureOverride.getKey().isBlank();
            if (hasTextureOverride) {
                Object sourceProfileEntry = buildEntryProfileFromSourceExact12110(serverPlayer, textureOverride.getKey(), attempts);
                if (sourceProfileEntry != null) {
                    npcProfile = sourceProfileEntry;
                    attempts.add("1.21.10+-exact using source profile packet-entry override");
                } else {
                    boolean literalEntryProfileApplied = false;
                    UUID identityUuid = extractProfileUuid(npcProfile, serverPlayer);
                    String identityName = extractProfileName(npcProfile, serverPlayer);
                    if (identityUuid != null && identityName != null && !identityName.isBlank()) {
                        Object literalEntryProfile = createEntryProfileFromTextureOverrideLiteralExact12110(
                                identityUuid,
                                identityName,
                                textureOverride.getKey(),
                                textureOverride.getValue(),
                                attempts
                        );
                        if (literalEntryProfile != null) {
                            npcProfile = literalEntryProfile;
                            literalEntryProfileApplied = true;
                            attempts.add("1.21.10+-exact using literal texture-override entry profile");
                        } else {
                            attempts.add("1.21.10+-exact literal texture-override entry profile failed");
                        }
                    } else {
                        attempts.add("1.21.10+-exact literal texture profile skipped: identity unavailable");
                    }
                    // npcProfile may already be the literal profile here. The standalone fallback
                    // runs only when no literal profile was applied and the profile still has no
                    // texture value.
                    TexturePropertyData runtimeTexture = extractTextureProperty(npcProfile);
                    if (!literalEntryProfileApplied && (runtimeTexture == null || runtimeTexture.value == null || runtimeTexture.value.isBlank())) {
                        UUID profileUuid = extractProfileUuid(npcProfile, serverPlayer);
                        String profileName = extractProfileName(npcProfile, serverPlayer);
                        if (profileUuid != null && profileName != null && !profileName.isBlank()) {
                            Object replacement = createSimpleGameProfileWithTextureExact12110(
                                    profileUuid,
                                    profileName,
                                    textureOverride.getKey(),
                                    textureOverride.getValue()
                            );
                            // Each creator runs only when the one before it returned null.
                            if (replacement == null) {
                                replacement = createGameProfileWithTextureExact(
                                        profileUuid,
                                        profileName,
                                        textureOverride.getKey(),
                                        textureOverride.getValue()
                                );
                            }
                            if (replacement == null) {
                                replacement = createGameProfileWithTexture(
                                        profileUuid,
                                        profileName,
                                        textureOverride.getKey(),
                                        textureOverride.getValue()
                                );
                            }
                            if (replacement == null) {
                                replacement = createEntryProfileFromTextureOverrideLiteralExact12110(
                                        profileUuid,
                                        profileName,
                                        textureOverride.getKey(),
                                        textureOverride.getValue(),
                                        attempts
                                );
                            }
                            if (replacement != null) {
                                npcProfile = replacement;
                                attempts.add("1.21.10+-exact using standalone textured profile fallback");
                            } else {
                                attempts.add("1.21.10+-exact standalone textured profile fallback failed");
                                attempts.add("1.21.10+-exact fallback diagnostics: "
                                        + describeTexturedProfileFallbackDiagnostics(
                                        profileUuid,
                                        profileName,
                                        textureOverride.getKey(),
                                        textureOverride.getValue()
                                ));
                            }
                        } else {
                            attempts.add("1.21.10+-exact standalone textured profile skipped: identity unavailable");
                        }
                    }
                }
            }
            UUID npcUuid = getEntityUuid(serverPlayer);
            String profileName = extractProfileName(npcProfile, serverPlayer);
            // Copied into a mutable list because an override property may be appended.
            List<Object> profileProperties = new ArrayList<>(extractTexturePropertiesFromProfile(npcProfile));
            // The override becomes a property only when the chosen profile carries no texture of
            // its own.
            if (profileProperties.isEmpty() && hasTextureOverride) {
                Object textureProperty = createTextureProperty(textureOverride.getKey(), textureOverride.getValue());
                if (textureProperty != null) {
                    profileProperties.add(textureProperty);
                }
            }
            // Properties are forced back onto the profile only for overrides, so a profile without
            // an override is left as resolved.
            if (hasTextureOverride && !profileProperties.isEmpty()) {
                forceSetProfileTextureProperties(npcProfile, profileProperties);
            }
            Object gameType = resolveGameType(serverPlayer);
            Object displayName = resolveDisplayNameComponent(serverPlayer);
            attempts.add("1.21.10+-exact entry profile state="
                    + describeProfileTextureStateFromProfile(npcProfile));
            // Constructors with the most parameters are tried first, so the fullest Entry form
            // wins. An exception in one constructor just moves on to the next.
            List<Constructor<?>> constructors = Arrays.stream(entryClass.getDeclaredConstructors())
                    .sorted((first, second) -> Integer.compare(second.getParameterCount(), first.getParameterCount()))
                    .toList();
            for (Constructor<?> constructor : constructors) {
                try {
                    Object[] args = tryBuildPlayerInfoEntryArgs(
                            constructor.getParameterTypes(),
                            serverPlayer,
                            npcUuid,
                            npcProfile,
                            profileName,
                            profileProperties,
                            gameType,
                            displayName
                    );
                    if (args == null) {
                        continue;
                    }
                    // Declared constructors may be non-public, so access is opened before the
                    // call.
                    constructor.setAccessible(true);
                    Object built = constructor.newInstance(args);
                    if (built == null) {
                        continue;
                    }
                    attempts.add("1.21.10+-exact entry ctor=" + constructor);
                    return built;
                } catch (Exception ignored) {
                }
            }
            return null;
        }

        /**
         * Resolves a profile for the texture value and tries to keep the NPC's UUID and name while
         * taking the source profile's textures. It returns the source profile's own identity only
         * in two cases: packet-only mode when the NPC identity is unknown, and non-packet-only
         * mode through the copy at the end.
         */
        private Object buildEntryProfileFromSourceExact12110(Object serverPlayer,
                                                             String textureValue,
                                                             List<String> attempts) {
            if (!preferExactNms12110Path || textureValue == null || textureValue.isBlank()) {
                return null;
            }
            Object sourceProfile = resolveSourceGameProfileForTextureValue(textureValue);
            if (sourceProfile == null) {
                attempts.add("1.21.10+-exact source-profile resolve unavailable");
                return null;
            }

            UUID entryUuid = getEntityUuid(serverPlayer);
            UUID sourceUuid = extractProfileUuid(sourceProfile, serverPlayer);
            attempts.add("1.21.10+-exact source-profile state=" + describeProfileTextureStateFromProfile(sourceProfile));
            TexturePropertyData sourceTexture = extractTextureProperty(sourceProfile);
            if (sourceTexture == null || sourceTexture.value == null || sourceTexture.value.isBlank()) {
                attempts.add("1.21.10+-exact source-profile missing textures");
                return null;
            }

            Object entryIdentityProfile = resolveServerPlayerProfile(serverPlayer);
            UUID targetEntryUuid = extractProfileUuid(entryIdentityProfile, serverPlayer);
            String targetEntryName = extractProfileName(entryIdentityProfile, serverPlayer);
            // Preferred path: a fresh profile with the NPC identity, filled with the source
            // properties.
            if (targetEntryUuid != null && targetEntryName != null && !targetEntryName.isBlank()) {
                Object replacement = createSimpleGameProfile(targetEntryUuid, targetEntryName);
                boolean copiedByProperties = false;
                if (replacement != null) {
                    copiedByProperties = copyProfilePropertiesExact12110(replacement, sourceProfile);
                }
                if (copiedByProperties) {
                    if (entryUuid != null && sourceUuid != null && !sourceUuid.equals(entryUuid)) {
                        attempts.add("1.21.10+-exact source-profile uuid mismatch handled via identity-preserving texture copy (entry="
                                + entryUuid + ", source=" + sourceUuid + ")");
                    }
                    attempts.add("1.21.10+-exact source-profile properties copied into npc identity profile");
                    return replacement;
                }
                // Accepted even when the copy reported failure, as long as some texture property
                // ended up on the profile.
                if (replacement != null && profileHasAnyTextureProperty(replacement)) {
                    attempts.add("1.21.10+-exact source-profile identity copy accepted via non-empty texture bucket");
                    return replacement;
                }
                attempts.add("1.21.10+-exact source-profile identity-copy via putAll failed");
                // Rebuilt from the source texture value and signature through the same creator
                // chain used for standalone profiles.
                replacement = createSimpleGameProfileWithTextureExact12110(
                        targetEntryUuid,
                        targetEntryName,
                        sourceTexture.value,
                        sourceTexture.signature
                );
                if (replacement == null) {
                    replacement = createGameProfileWithTextureExact(
                            targetEntryUuid,
                            targetEntryName,
                            sourceTexture.value,
                            sourceTexture.signature
                    );
                }
                if (replacement == null) {
                    replacement = createGameProfileWithTexture(
                            targetEntryUuid,
                            targetEntryName,
                            sourceTexture.value,
                            sourceTexture.signature
                    );
                }
                if (replacement != null && profileHasAnyTextureProperty(replacement)) {
                    attempts.add("1.21.10+-exact source-profile texture copied into npc identity profile");
                    return replacement;
                }
            }

            if (shouldUsePacketOnlySkinProfileOverride()) {
                if (targetEntryUuid != null && targetEntryName != null && !targetEntryName.isBlank()) {
                    Object identityPaperProfile = createTexturedGameProfileViaPaperProfile(
                            sourceTexture.value,
                            sourceTexture.signature,
                            targetEntryUuid,
                            targetEntryName,
                            attempts
                    );
                    if (identityPaperProfile != null) {
                        attempts.add("1.21.10+-exact source-profile identity rebuilt via Paper profile");
                        return identityPaperProfile;
                    }
                    Object literalIdentityProfile = createEntryProfileFromTextureOverrideLiteralExact12110(
                            targetEntryUuid,
                            targetEntryName,
                            sourceTexture.value,
                            sourceTexture.signature,
                            attempts
                    );
                    if (literalIdentityProfile != null) {
                        attempts.add("1.21.10+-exact source-profile identity rebuilt via literal texture path");
                        return literalIdentityProfile;
                    }
                    // Returns null rather than the source profile so the entry never carries the
                    // source's UUID or name while the NPC identity is known.
                    attempts.add("1.21.10+-exact blocked direct source-profile fallback to preserve npc identity");
                    return null;
                }
                if (entryUuid != null && sourceUuid != null && !sourceUuid.equals(entryUuid)) {
                    attempts.add("1.21.10+-exact source-profile uuid mismatch accepted for direct entry profile only because npc identity was unavailable (entry="
                            + entryUuid + ", source=" + sourceUuid + ")");
                }
                attempts.add("1.21.10+-exact source-profile direct entry profile fallback (npc identity unavailable)");
                // The returned profile may carry a UUID different from the NPC entity's.
                return sourceProfile;
            }

            attempts.add("1.21.10+-exact source-profile uuid mismatch (entry=" + entryUuid + ", source=" + sourceUuid + "), trying copy");
            String sourceName = extractProfileName(sourceProfile, serverPlayer);
            if (sourceUuid == null || sourceName == null || sourceName.isBlank()) {
                attempts.add("1.21.10+-exact source-profile identity missing");
                return null;
            }
            // This replacement keeps the source's UUID and name, not the NPC's.
            Object replacement = createGameProfile(sourceUuid, sourceName);
            if (replacement == null) {
                attempts.add("1.21.10+-exact source-profile replacement create failed");
                return null;
            }
            if (!copyProfilePropertiesExact12110(replacement, sourceProfile)) {
                attempts.add("1.21.10+-exact source-profile property copy failed");
                return null;
            }
            return replacement;
        }

        /**
         * Builds a (UUID, name) profile whose "textures" property holds exactly one value. Returns
         * null off the exact path, on blank input, on any exception, or when no texture property
         * ends up on the profile.
         */
        private Object createSimpleGameProfileWithTextureExact12110(UUID uuid,
                                                                    String name,
                                                                    String textureValue,
                                                                    String signature) {
            if (!preferExactNms12110Path || gameProfileClass == null || uuid == null || name == null || name.isBlank()
                    || textureValue == null || textureValue.isBlank()) {
                return null;
            }
            try {
                Constructor<?> constructor = gameProfileClass.getConstructor(UUID.class, String.class);
                Object profile = constructor.newInstance(uuid, name);
                Object properties = resolveProfileProperties(profile);
                Object textureProperty = createTextureProperty(textureValue, signature);
                if (properties == null || textureProperty == null) {
                    return null;
                }
                List<Object> values = List.of(textureProperty);
                // The immutable list is offered first because a replaceValues parameter may
                // require that type. Payload choice then falls back to the plain list, an adapted
                // value, and finally any Object parameter.
                Object immutableValues = tryCreateImmutableList(values);
                boolean wrote = false;
                for (Method method : properties.getClass().getMethods()) {
                    if (!method.getName().equals("replaceValues") || method.getParameterCount() != 2) {
                        continue;
                    }
                    try {
                        Object key = adaptProfilePropertyKey(method.getParameterTypes()[0], "textures");
                        if (key == null) {
                            continue;
                        }
                        Object payload = null;
                        if (immutableValues != null && method.getParameterTypes()[1].isInstance(immutableValues)) {
                            payload = immutableValues;
                        }
                        if (payload == null && method.getParameterTypes()[1].isInstance(values)) {
                            payload = values;
                        }
                        if (payload == null) {
                            payload = adaptProfilePropertyValues(method.getParameterTypes()[1], values);
                        }
                        if (payload == null && method.getParameterTypes()[1] == Object.class) {
                            payload = immutableValues != null ? immutableValues : values;
                        }
                        if (payload == null) {
                            continue;
                        }
                        method.invoke(properties, key, payload);
                        wrote = true;
                        // Stops at the first replaceValues overload that accepts the call. A
                        // failing overload is skipped and the next one is tried.
                        break;
                    } catch (Exception ignored) {
                    }
                }
                if (!wrote) {
                    // Fallback: existing textures are cleared first so the new property is the
                    // only one left.
                    clearProfileProperty(properties, "textures");
                    putProfileProperty(properties, "textures", textureProperty);
                }
                // Verifies the write actually took effect, whichever route was used.
                if (!profileHasAnyTextureProperty(profile)) {
                    return null;
                }
                return profile;
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Builds a textured profile for the exact 1.21.10+ path. It returns null unless that path
         * is enabled and uuid, name and texture value are present. Strategies run in this order:
         * Paper profile, replaceValues, removeAll plus put, putProfileProperty, then ProtocolLib.
         * The first success wins. Each failure appends a note, so attempts must be non-null here.
         */
        private Object createEntryProfileFromTextureOverrideLiteralExact12110(
                UUID uuid,
                String profileName,
                String textureValue,
                String textureSignature,
                List<String> attempts
        ) {
            if (!preferExactNms12110Path || uuid == null || profileName == null || profileName.isBlank()
                    || textureValue == null || textureValue.isBlank()) {
                return null;
            }

            // The plain profile is created before the Paper attempt, so if this fails the Paper
            // path is never tried.
            Object profile = createSimpleGameProfile(uuid, profileName);
            if (profile == null) {
                attempts.add("1.21.10+-exact literal texture profile create failed");
                return null;
            }

            Object paperIdentityProfile = createTexturedGameProfileViaPaperProfile(
                    textureValue,
                    textureSignature,
                    uuid,
                    profileName,
                    attempts
            );
            if (paperIdentityProfile != null) {
                attempts.add("1.21.10+-exact literal texture identity profile via Paper profile");
                return paperIdentityProfile;
            }

            Object properties = resolveProfileProperties(profile);
            Object textureProperty = createTextureProperty(textureValue, textureSignature);
            if (properties == null || textureProperty == null) {
                if (properties == null) {
                    attempts.add("1.21.10+-exact literal texture profile properties unavailable");
                }
                if (textureProperty == null) {
                    attempts.add("1.21.10+-exact literal texture property create failed");
                }
                return null;
            }

            List<Object> values = List.of(textureProperty);
            Object immutableValues = tryCreateImmutableList(values);
            boolean wrote = false;

            for (Method method : properties.getClass().getMethods()) {
                if (!method.getName().equals("replaceValues") || method.getParameterCount() != 2) {
                    continue;
                }
                try {
                    Object payload = null;
                    // Payload preference order is: the immutable list, then the plain List, then
                    // an adapted container, and, for an Object parameter only, whichever list
                    // exists.
                    if (immutableValues != null && method.getParameterTypes()[1].isInstance(immutableValues)) {
                        payload = immutableValues;
                    }
                    if (payload == null && method.getParameterTypes()[1].isInstance(values)) {
                        payload = values;
                    }
                    if (payload == null) {
                        payload = adaptProfilePropertyValues(method.getParameterTypes()[1], values);
                    }
                    if (payload == null && method.getParameterTypes()[1] == Object.class) {
                        payload = immutableValues != null ? immutableValues : values;
                    }
                    if (payload == null) {
                        continue;
                    }

                    // The first try passes the plain String key. If that throws, the key is
                    // adapted to the parameter type and the call is repeated. If that second call
                    // throws, the outer catch moves on to the next replaceValues overload.
                    try {
                        method.invoke(properties, "textures", payload);
                        wrote = true;
                        break;
                    } catch (Exception ignored) {
                        Object adaptedKey = adaptProfilePropertyKey(method.getParameterTypes()[0], "textures");
                        if (adaptedKey != null) {
                            method.invoke(properties, adaptedKey, payload);
                            wrote = true;
                            break;
                        }
                    }
                } catch (Exception ignored) {
                    // Try next shape.
                }
            }

            if (!wrote) {
                try {
                    // Clears any old "textures" values before the put loop below, because a put on
                    // a multimap-style container would add a second entry. The loop stops after
                    // the first removeAll-shaped method whether or not it worked, and a failure
                    // here does not stop the put attempt.
                    for (Method method : properties.getClass().getMethods()) {
                        if (!method.getName().equals("removeAll") || method.getParameterCount() != 1) {
                            continue;
                        }
                        try {
                            method.invoke(properties, "textures");
                            break;
                        } catch (Exception ignored) {
                            Object adaptedKey = adaptProfilePropertyKey(method.getParameterTypes()[0], "textures");
                            if (adaptedKey != null) {
                                method.invoke(properties, adaptedKey);
                            }
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }

                for (Method method : properties.getClass().getMethods()) {
                    if (!method.getName().equals("put") || method.getParameterCount() != 2) {
                        continue;
                    }
                    try {
                        Object keyArg = "textures";
                        Object valueArg = textureProperty;

                        if (method.getParameterTypes()[0] != Object.class
                                && !method.getParameterTypes()[0].isInstance(keyArg)) {
                            keyArg = adaptProfilePropertyKey(method.getParameterTypes()[0], "textures");
                        }
                        if (method.getParameterTypes()[1] != Object.class
                                && !method.getParameterTypes()[1].isInstance(valueArg)) {
                            valueArg = adaptProfilePropertyValue(method.getParameterTypes()[1], textureProperty);
                        }
                        if (keyArg == null || valueArg == null) {
                            continue;
                        }

                        method.invoke(properties, keyArg, valueArg);
                        wrote = true;
                        break;
                    } catch (Exception ignored) {
                        // Try next shape.
                    }
                }
            }

            if (!wrote) {
                wrote = putProfileProperty(properties, "textures", textureProperty);
            }

            // Reaching this point means every reflective write failed on the plain profile, so a
            // separately built ProtocolLib profile is tried instead.
            if (!wrote) {
                attempts.add("1.21.10+-exact literal texture write failed");
                Object protocolLibProfile = createEntryProfileFromTextureOverrideViaProtocolLib(
                        uuid,
                        profileName,
                        textureValue,
                        textureSignature,
                        attempts
                );
                if (protocolLibProfile != null) {
                    attempts.add("1.21.10+-exact ProtocolLib literal entry profile fallback accepted");
                    return protocolLibProfile;
                }
                attempts.add("1.21.10+-exact ProtocolLib literal entry profile fallback failed");
                return null;
            }

            // Accept the written profile even when its textures cannot be read back.
            if (!profileHasAnyTextureProperty(profile)) {
                attempts.add("1.21.10+-exact literal texture write fallback accepted without readable post-write state");
            }

            return profile;
        }

        /**
         * Unlike the exact path, this tolerates a null attempts list. It catches Throwable, so any
         * error becomes a null result with a message rather than propagating.
         */
        private Object createEntryProfileFromTextureOverrideViaProtocolLib(
                UUID uuid,
                String profileName,
                String textureValue,
                String textureSignature,
                List<String> attempts
        ) {
            if (uuid == null || profileName == null || profileName.isBlank()
                    || textureValue == null || textureValue.isBlank()) {
                if (attempts != null) {
                    attempts.add("1.21.10+-exact ProtocolLib profile skip: invalid literal profile args");
                }
                return null;
            }

            try {
                WrappedGameProfile wrapped = new WrappedGameProfile(uuid, profileName);
                Multimap<String, WrappedSignedProperty> properties = wrapped.getProperties();
                if (properties == null) {
                    if (attempts != null) {
                        attempts.add("1.21.10+-exact ProtocolLib profile failed: wrapped properties null");
                    }
                    return null;
                }

                // Guava's Multimap.put adds rather than replaces, so existing "textures" entries
                // are removed first to leave exactly one texture property on the profile.
                properties.removeAll("textures");
                WrappedSignedProperty wrappedProperty = WrappedSignedProperty.fromValues(
                        "textures",
                        textureValue,
                        textureSignature
                );
                if (wrappedProperty == null) {
                    if (attempts != null) {
                        attempts.add("1.21.10+-exact ProtocolLib profile failed: WrappedSignedProperty null");
                    }
                    return null;
                }
                properties.put("textures", wrappedProperty);

                Object handle = wrapped.getHandle();
                if (handle == null) {
                    if (attempts != null) {
                        attempts.add("1.21.10+-exact ProtocolLib profile failed: wrapped handle null");
                    }
                    return null;
                }

                // With gameProfileClass unresolved, the type check is skipped and the handle is
                // returned unchecked.
                if (gameProfileClass != null && !gameProfileClass.isInstance(handle)) {
                    if (attempts != null) {
                        attempts.add("1.21.10+-exact ProtocolLib profile failed: handle type "
                                + handle.getClass().getName() + " not assignable to " + gameProfileClass.getName());
                    }
                    return null;
                }

                return handle;
            } catch (Throwable throwable) {
                if (attempts != null) {
                    attempts.add("1.21.10+-exact ProtocolLib profile exception="
                            + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
                }
                return null;
            }
        }

        /**
         * Readable extracted texture data counts first. Otherwise the raw "textures" bucket is
         * checked, where an empty collection counts as no texture.
         */
        private boolean profileHasAnyTextureProperty(Object profile) {
            if (profile == null) {
                return false;
            }

            TexturePropertyData data = extractTextureProperty(profile);
            if (data != null && data.value != null && !data.value.isBlank()) {
                return true;
            }

            Object properties = resolveProfileProperties(profile);
            if (properties == null) {
                return false;
            }

            Object bucket = getProfilePropertyBucket(properties, "textures");
            if (bucket instanceof Collection<?> collection) {
                return !collection.isEmpty();
            }
            return extractFirstPropertyFromContainer(bucket) != null;
        }

        /**
         * Returns null for a null viewer, a failed getHandle call, or a handle that is not a
         * ServerPlayer. With serverPlayerClass unresolved, the type check is skipped.
         */
        private Object resolveViewerServerPlayer(Player viewer) {
            if (viewer == null) {
                return null;
            }
            try {
                Object handle = invokeNoArgs(viewer, "getHandle");
                if (handle == null) {
                    return null;
                }
                if (serverPlayerClass != null && !serverPlayerClass.isInstance(handle)) {
                    return null;
                }
                return handle;
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Builds throwaway maps and profiles only to report their class names and texture state,
         * for example "textureProperty=null, writableMap=...". Nothing created here is returned.
         */
        private String describeTexturedProfileFallbackDiagnostics(
                UUID uuid,
                String profileName,
                String textureValue,
                String textureSignature
        ) {
            Object textureProperty = createTextureProperty(textureValue, textureSignature);
            Object writableMap = createWritablePropertyMap();
            boolean writablePut = false;
            if (writableMap != null && textureProperty != null) {
                writablePut = putProfileProperty(writableMap, "textures", textureProperty);
            }
            Object profileWithMap = writableMap == null
                    ? null
                    : createGameProfileWithProperties(uuid, profileName, writableMap);
            Object basicProfile = createSimpleGameProfile(uuid, profileName);
            Object smartProfile = createGameProfile(uuid, profileName);

            return "textureProperty=" + (textureProperty == null ? "null" : textureProperty.getClass().getName())
                    + ", writableMap=" + (writableMap == null ? "null" : writableMap.getClass().getName())
                    + ", writablePut=" + writablePut
                    + ", profileWithMap=" + (profileWithMap == null ? "null" : profileWithMap.getClass().getName())
                    + ", basicProfile=" + (basicProfile == null ? "null" : basicProfile.getClass().getName())
                    + ", basicProfileState=" + describeProfileTextureStateFromProfile(basicProfile)
                    + ", smartProfile=" + (smartProfile == null ? "null" : smartProfile.getClass().getName())
                    + ", smartProfileState=" + describeProfileTextureStateFromProfile(smartProfile);
        }

        /**
         * Returns the base player itself when the sanitized name equals the base name, and null
         * when any step fails. Otherwise it returns a new synthetic server player carrying a
         * renamed copy of the base profile.
         */
        private Object createPlayerInfoNameOverrideServerPlayer(Object baseServerPlayer, Player viewer, String profileNameOverride) {
            if (baseServerPlayer == null || viewer == null || profileNameOverride == null || profileNameOverride.isBlank()) {
                return null;
            }

            Object baseProfile = resolveServerPlayerProfile(baseServerPlayer);
            UUID profileUuid = extractProfileUuid(baseProfile, baseServerPlayer);
            if (profileUuid == null) {
                return null;
            }

            String fallbackName = extractProfileName(baseProfile, baseServerPlayer);
            String sanitizedName = sanitizeProfileNameForInfoProfile(profileNameOverride, fallbackName);
            if (sanitizedName == null || sanitizedName.isBlank()) {
                return null;
            }

            String baseName = fallbackName == null ? "" : fallbackName;
            // The sanitized name is never blank, so a missing base name never matches and always
            // yields a synthetic player.
            if (sanitizedName.equals(baseName)) {
                return baseServerPlayer;
            }

            Object overrideProfile = createSimpleGameProfile(profileUuid, sanitizedName);
            if (overrideProfile == null) {
                return null;
            }

            // Properties are copied first and textures applied after, so the base skin ends up on
            // the renamed profile even if the property copy did not include it.
            copyProfilePropertiesExact12110(overrideProfile, baseProfile);
            copyProfileTexturesFromBaseProfile(overrideProfile, baseProfile);

            Location syntheticLocation = buildSyntheticLocationFromBase(baseServerPlayer, viewer);
            if (syntheticLocation == null) {
                return null;
            }

            Object syntheticServerPlayer = createServerPlayer(viewer, syntheticLocation, overrideProfile);
            if (syntheticServerPlayer == null) {
                return null;
            }

            // These are copied after construction so the synthetic player shows the same game
            // mode, ping, listing and tab name as the base. Copying uuid keeps the entity identity
            // the same as the base player.
            copyFieldValue(baseServerPlayer, syntheticServerPlayer, "gameMode");
            copyFieldValue(baseServerPlayer, syntheticServerPlayer, "latency");
            copyFieldValue(baseServerPlayer, syntheticServerPlayer, "listed");
            copyFieldValue(baseServerPlayer, syntheticServerPlayer, "listName");
            copyFieldValue(baseServerPlayer, syntheticServerPlayer, "uuid");

            injectProfileIntoServerPlayer(syntheticServerPlayer, overrideProfile);
            return syntheticServerPlayer;
        }

        /**
         * Tries the fancy-style write first and falls back to the plain GameProfile write only
         * when that returns false. Does nothing when the base profile has no texture value.
         */
        private void copyProfileTexturesFromBaseProfile(Object targetProfile, Object baseProfile) {
            if (targetProfile == null || baseProfile == null) {
                return;
            }

            TexturePropertyData textureData = extractTextureProperty(baseProfile);
            if (textureData == null || textureData.value == null || textureData.value.isBlank()) {
                return;
            }

            if (!applyTextureToProfileFancyStyle(targetProfile, textureData.value, textureData.signature)) {
                applyTextureToGameProfile(targetProfile, textureData.value, textureData.signature);
            }
        }

        /**
         * The viewer's location is cloned, so the viewer's own Location is not changed and the
         * world comes from the viewer. Each coordinate and angle falls back to the viewer's value
         * when the base getter is unavailable.
         */
        private Location buildSyntheticLocationFromBase(Object baseServerPlayer, Player viewer) {
            if (baseServerPlayer == null || viewer == null) {
                return null;
            }

            Location syntheticLocation = viewer.getLocation().clone();
            syntheticLocation.setX(numericNoArg(baseServerPlayer, "getX", syntheticLocation.getX()));
            syntheticLocation.setY(numericNoArg(baseServerPlayer, "getY", syntheticLocation.getY()));
            syntheticLocation.setZ(numericNoArg(baseServerPlayer, "getZ", syntheticLocation.getZ()));
            syntheticLocation.setYaw((float) numericNoArg(baseServerPlayer, "getYRot", syntheticLocation.getYaw()));
            syntheticLocation.setPitch((float) numericNoArg(baseServerPlayer, "getXRot", syntheticLocation.getPitch()));
            return syntheticLocation;
        }

        /**
         * Player info names allow only letters, digits and underscore, up to 16 characters.
         * Example: "§cShop Keeper" becomes "ShopKeeper". "Village Blacksmith Joe" becomes
         * "VillageBlacksmithJoe" and is truncated to "VillageBlacksmit". If both value and
         * fallback sanitize to nothing, "FoNPC" is used.
         */
        private String sanitizeProfileNameForInfoProfile(String value, String fallback) {
            String base = value == null ? "" : ChatColor.stripColor(value);
            String sanitized = base.replaceAll("[^A-Za-z0-9_]", "");
            if (sanitized.isBlank()) {
                sanitized = fallback == null ? "" : ChatColor.stripColor(fallback).replaceAll("[^A-Za-z0-9_]", "");
            }
            if (sanitized.isBlank()) {
                sanitized = "FoNPC";
            }
            if (sanitized.length() > 16) {
                sanitized = sanitized.substring(0, 16);
            }
            return sanitized;
        }

        /**
         * The entry is used as a pair: key is the texture value and value is its signature. A
         * blank texture value yields null.
         */
        private Object createPlayerInfoOverrideServerPlayer(
                Object baseServerPlayer,
                Map.Entry<String, String> textureOverride,
                Player viewer
        ) {
            if (baseServerPlayer == null || viewer == null || textureOverride == null) {
                return null;
            }

            String textureValue = textureOverride.getKey();
            if (textureValue == null || textureValue.isBlank()) {
                return null;
            }

            Object baseProfile = resolveServerPlayerProfile(baseServerPlayer);
            UUID profileUuid = extractProfileUuid(baseProfile, baseServerPlayer);
            String profileName = extractProfileName(baseProfile, baseServerPlayer);
            if (profileUuid == null || profileName == null || profileName.isBlank()) {
                return null;
            }

            // The exact builder is preferred, and the general builder is used only when it yields
            // nothing.
            Object overrideProfile = createGameProfileWithTextureExact(profileUuid, profileName, textureValue, textureOverride.getValue());
            if (overrideProfile == null) {
                overrideProfile = createGameProfileWithTexture(profileUuid, profileName, textureValue, textureOverride.getValue());
            }
            if (overrideProfile == null) {
                return null;
            }

            Location syntheticLocation = buildSyntheticLocationFromBase(baseServerPlayer, viewer);
            if (syntheticLocation == null) {
                return null;
            }

            Object syntheticServerPlayer = createServerPlayer(viewer, syntheticLocation, overrideProfile);
            if (syntheticServerPlayer == null) {
                return null;
            }

            copyFieldValue(baseServerPlayer, syntheticServerPlayer, "gameMode");
            copyFieldValue(baseServerPlayer, syntheticServerPlayer, "latency");
            copyFieldValue(baseServerPlayer, syntheticServerPlayer, "listed");
            copyFieldValue(baseServerPlayer, syntheticServerPlayer, "listName");
            copyFieldValue(baseServerPlayer, syntheticServerPlayer, "uuid");

            if (!injectProfileIntoServerPlayer(syntheticServerPlayer, overrideProfile)) {
                // The profile passed to the constructor stays in use when direct injection fails.
                skinDebug("Synthetic server-player profile override could not be injected directly; constructor profile will be used.");
            }
            // Textures are written onto the synthetic player after injection, whether or not
            // injection succeeded.
            setGameProfileTexturesFancyStyle(syntheticServerPlayer, textureOverride.getKey(), textureOverride.getValue());
            return syntheticServerPlayer;
        }

        private Object prepareSyntheticInfoPlayer(Object baseServerPlayer, Map.Entry<String, String> textureOverride, Player viewer) {
            return createPlayerInfoOverrideServerPlayer(baseServerPlayer, textureOverride, viewer);
        }

        private Object buildPlayerInfoRemovePacket(UUID uuid) {
            if (playerInfoRemovePacketClass == null) {
                return null;
            }

            try {
                for (Constructor<?> constructor : playerInfoRemovePacketClass.getConstructors()) {
                    if (constructor.getParameterCount() != 1) {
                        continue;
                    }
                    if (!Collection.class.isAssignableFrom(constructor.getParameterTypes()[0])) {
                        continue;
                    }
                    // Only the first constructor taking a Collection is tried. Since the catch is
                    // outside the loop, a failure there returns null without trying others.
                    // List.of rejects a null uuid with an exception, so a null uuid also ends in
                    // null.
                    return constructor.newInstance(List.of(uuid));
                }
            } catch (Exception ignored) {
            }

            return null;
        }

        /**
         * Resets the debug text first, so after every call it describes this call's outcome.
         * Order: a one-argument ClientboundAddPlayerPacket constructor, then a one-argument
         * AddEntity constructor, then an AddEntity constructor whose arguments can be mapped. If
         * the AddEntity class is missing, null is returned even when the AddPlayer class exists.
         */
        private Object buildAddEntityPacket(Object entity) {
            lastAddEntityDebug = "Unavailable: AddEntity packet class missing";
            if (addEntityPacketClass == null) {
                return null;
            }

            List<String> attempts = new ArrayList<>();

            if (addPlayerPacketClass != null) {
                try {
                    for (Constructor<?> constructor : addPlayerPacketClass.getConstructors()) {
                        if (constructor.getParameterCount() != 1) {
                            continue;
                        }
                        if (constructor.getParameterTypes()[0].isInstance(entity)) {
                            Object built = constructor.newInstance(entity);
                            lastAddEntityDebug = "Using ClientboundAddPlayerPacket constructor " + constructor;
                            return built;
                        }
                    }
                } catch (Exception exception) {
                    attempts.add("add-player-packet-failed=" + exception.getClass().getSimpleName() + ":" + exception.getMessage());
                }
            }

            // The direct and mapped stages share one try, so an exception in the direct loop skips
            // the mapped stage entirely.
            try {
                for (Constructor<?> constructor : addEntityPacketClass.getConstructors()) {
                    Class<?>[] params = constructor.getParameterTypes();
                    if (params.length == 1 && params[0].isInstance(entity)) {
                        Object built = constructor.newInstance(entity);
                        lastAddEntityDebug = "Using direct AddEntity constructor " + constructor;
                        return built;
                    }
                }

                // These values are read once before the constructor loop. Any missing getter
                // leaves 0 for coordinates and angles.
                int entityId = getEntityId(entity);
                UUID entityUuid = getEntityUuid(entity);
                double x = numericNoArg(entity, "getX", 0.0D);
                double y = numericNoArg(entity, "getY", 0.0D);
                double z = numericNoArg(entity, "getZ", 0.0D);
                float yaw = (float) numericNoArg(entity, "getYRot", 0.0D);
                float pitch = (float) numericNoArg(entity, "getXRot", 0.0D);
                Object entityType = invokeNullable(entity, "getType");
                Object vec3Zero = buildVec3Zero();

                for (Constructor<?> constructor : addEntityPacketClass.getConstructors()) {
                    Object[] args = tryBuildAddEntityConstructorArgs(
                            constructor.getParameterTypes(),
                            entity,
                            entityId,
                            entityUuid,
                            x,
                            y,
                            z,
                            yaw,
                            pitch,
                            entityType,
                            vec3Zero
                    );
                    if (args != null) {
                        Object built = constructor.newInstance(args);
                        lastAddEntityDebug = "Using mapped AddEntity constructor " + constructor;
                        return built;
                    }
                }
            } catch (Exception exception) {
                attempts.add("add-entity-packet-failed=" + exception.getClass().getSimpleName() + ":" + exception.getMessage());
            }

            lastAddEntityDebug = "Failed. constructors=" + describeConstructors(addEntityPacketClass) + ", attempts=" + attempts;
            return null;
        }

        /**
         * Builds an invisible, silent, gravity-free text display entity to serve as a mount. It
         * returns null when the display classes, entity type or level cannot be resolved. With a
         * null location the entity is not moved.
         */
        private Object createSittingVehicle(Object passengerEntity, Location location) {
            if (textDisplayEntityClass == null || entityTypeClass == null) {
                return null;
            }

            Object textDisplayType = resolveTextDisplayType();
            Object level = resolveSittingVehicleLevel(passengerEntity, location);
            if (textDisplayType == null || level == null) {
                return null;
            }

            Object sittingVehicle = instantiateSittingVehicle(level, textDisplayType);
            if (sittingVehicle == null) {
                return null;
            }

            if (location != null) {
                moveEntity(sittingVehicle, location);
            }

            invokeOptional(sittingVehicle, "setNoGravity", true);
            invokeOptional(sittingVehicle, "setInvisible", true);
            invokeOptional(sittingVehicle, "setSilent", true);
            return sittingVehicle;
        }

        /**
         * Lookup order: a static TEXT_DISPLAY field, then any public static field whose name
         * contains TEXT_DISPLAY, then an enum constant when EntityType is an enum.
         */
        private Object resolveTextDisplayType() {
            Object direct = readStaticField(entityTypeClass, "TEXT_DISPLAY");
            if (direct != null) {
                return direct;
            }

            for (Field field : entityTypeClass.getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                if (!field.getName().contains("TEXT_DISPLAY")) {
                    continue;
                }
                try {
                    Object value = field.get(null);
                    if (value != null) {
                        return value;
                    }
                } catch (Exception ignored) {
                }
            }

            return entityTypeClass.isEnum() ? enumValue(entityTypeClass, "TEXT_DISPLAY") : null;
        }

        /**
         * Level lookup order: level(), then serverLevel(), then a "level" field, then the handle
         * of the location's world. Null comes back only when all of these fail.
         */
        private Object resolveSittingVehicleLevel(Object passengerEntity, Location location) {
            Object level = invokeNullable(passengerEntity, "level");
            if (level == null) {
                level = invokeNullable(passengerEntity, "serverLevel");
            }
            if (level != null) {
                return level;
            }

            if (passengerEntity != null) {
                Field levelField = findField(passengerEntity.getClass(), "level");
                if (levelField != null) {
                    try {
                        levelField.setAccessible(true);
                        Object fieldLevel = levelField.get(passengerEntity);
                        if (fieldLevel != null) {
                            return fieldLevel;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            if (location != null && location.getWorld() != null) {
                try {
                    return invokeNoArgs(location.getWorld(), "getHandle");
                } catch (Exception ignored) {
                    return null;
                }
            }

            return null;
        }

        /**
         * Public constructors are tried before declared ones, so a public constructor can be tried
         * twice. Returns null when no two-argument constructor accepts the level and the display
         * type.
         */
        private Object instantiateSittingVehicle(Object level, Object textDisplayType) {
            for (var constructor : textDisplayEntityClass.getConstructors()) {
                Object[] args = tryBuildSittingVehicleConstructorArgs(constructor.getParameterTypes(), level, textDisplayType);
                if (args == null) {
                    continue;
                }
                try {
                    return constructor.newInstance(args);
                } catch (Exception ignored) {
                    // Try next constructor.
                }
            }
            for (var constructor : textDisplayEntityClass.getDeclaredConstructors()) {
                Object[] args = tryBuildSittingVehicleConstructorArgs(constructor.getParameterTypes(), level, textDisplayType);
                if (args == null) {
                    continue;
                }
                try {
                    constructor.setAccessible(true);
                    return constructor.newInstance(args);
                } catch (Exception ignored) {
                    // Try next constructor.
                }
            }
            return null;
        }

        private Object[] tryBuildSittingVehicleConstructorArgs(Class<?>[] params, Object level, Object textDisplayType) {
            if (params == null || params.length != 2 || level == null || textDisplayType == null) {
                return null;
            }
            Object[] args = new Object[2];
            boolean levelMapped = false;
            boolean typeMapped = false;
            for (int i = 0; i < params.length; i++) {
                Class<?> param = params[i];
                // The type is checked first, so a parameter that would accept either object
                // receives the display type.
                if (!typeMapped && param.isInstance(textDisplayType)) {
                    args[i] = textDisplayType;
                    typeMapped = true;
                } else if (!levelMapped && param.isInstance(level)) {
                    args[i] = level;
                    levelMapped = true;
                } else {
                    return null;
                }
            }
            return levelMapped && typeMapped ? args : null;
        }

        /**
         * Both entity ids must be positive, otherwise no packet is built.
         */
        private Object buildSetPassengersPacket(Object vehicle, Object passenger) {
            if (setPassengersPacketClass == null || vehicle == null || passenger == null) {
                return null;
            }
            int vehicleId = getEntityId(vehicle);
            int passengerId = getEntityId(passenger);
            if (vehicleId <= 0 || passengerId <= 0) {
                return null;
            }
            // Attach first, because the one-argument constructor receives only the vehicle and
            // must find the passenger already set on it. The result is not checked, so packet
            // building goes ahead even if no field was written.
            attachPassengerToVehicle(vehicle, passenger);
            for (var constructor : setPassengersPacketClass.getConstructors()) {
                Object[] args = tryBuildSetPassengersPacketArgs(constructor.getParameterTypes(), vehicle, vehicleId, passengerId);
                if (args == null) {
                    continue;
                }
                try {
                    return constructor.newInstance(args);
                } catch (Exception ignored) {
                    // Try next constructor.
                }
            }
            for (var constructor : setPassengersPacketClass.getDeclaredConstructors()) {
                Object[] args = tryBuildSetPassengersPacketArgs(constructor.getParameterTypes(), vehicle, vehicleId, passengerId);
                if (args == null) {
                    continue;
                }
                try {
                    constructor.setAccessible(true);
                    return constructor.newInstance(args);
                } catch (Exception ignored) {
                    // Try next constructor.
                }
            }
            return null;
        }

        /**
         * The vehicle slot accepts the vehicle object itself or an int id. The passenger slot
         * accepts int[] or any Collection. Other booleans and longs, floats and doubles get false
         * or zero. Once the vehicle is mapped, a second int finds no match and rejects the
         * constructor.
         */
        private Object[] tryBuildSetPassengersPacketArgs(Class<?>[] params, Object vehicle, int vehicleId, int passengerId) {
            if (params == null) {
                return null;
            }
            if (params.length == 1 && params[0].isInstance(vehicle)) {
                return new Object[]{vehicle};
            }
            if (params.length < 2) {
                return null;
            }
            Object[] args = new Object[params.length];
            boolean vehicleMapped = false;
            boolean passengerMapped = false;
            for (int i = 0; i < params.length; i++) {
                Class<?> param = params[i];
                if (!vehicleMapped) {
                    if (param.isInstance(vehicle)) {
                        args[i] = vehicle;
                        vehicleMapped = true;
                        continue;
                    }
                    if (param == int.class || param == Integer.class) {
                        args[i] = vehicleId;
                        vehicleMapped = true;
                        continue;
                    }
                }
                if (!passengerMapped) {
                    if (param == int[].class) {
                        args[i] = new int[]{passengerId};
                        passengerMapped = true;
                        continue;
                    }
                    if (Collection.class.isAssignableFrom(param)) {
                        // A boxed Integer list, so a Collection parameter expecting entities
                        // rather than ids only fails at construction and the next constructor is
                        // tried.
                        args[i] = List.of(passengerId);
                        passengerMapped = true;
                        continue;
                    }
                }
                if (param == boolean.class || param == Boolean.class) {
                    args[i] = false;
                } else if (param == long.class || param == Long.class) {
                    args[i] = 0L;
                } else if (param == float.class || param == Float.class) {
                    args[i] = 0f;
                } else if (param == double.class || param == Double.class) {
                    args[i] = 0D;
                } else {
                    return null;
                }
            }
            return vehicleMapped && passengerMapped ? args : null;
        }

        private boolean attachPassengerToVehicle(Object vehicle, Object passenger) {
            if (vehicle == null || passenger == null) {
                return false;
            }
            List<Object> passengers = List.of(passenger);
            // A null result is tolerated. Only the plain list or an array is then offered.
            Object immutablePassengers = tryCreateImmutableList(passengers);
            // Walks from the concrete class up to Object. The first field whose name contains
            // "passenger" and accepts the payload is overwritten, replacing any existing
            // passengers, and the search stops.
            for (Class<?> current = vehicle.getClass(); current != null; current = current.getSuperclass()) {
                for (Field field : current.getDeclaredFields()) {
                    if (!field.getName().toLowerCase(Locale.ROOT).contains("passenger")) {
                        continue;
                    }
                    try {
                        field.setAccessible(true);
                        Object payload = adaptPassengerPayload(field.getType(), passengers, immutablePassengers);
                        if (payload == null && field.getType() == Object.class) {
                            payload = immutablePassengers != null ? immutablePassengers : passengers;
                        }
                        if (payload == null) {
                            continue;
                        }
                        field.set(vehicle, payload);
                        return true;
                    } catch (Exception ignored) {
                        // Next field/superclass.
                    }
                }
            }
            return false;
        }

        /**
         * Tries the plain list, then the immutable list, then an array of the field's component
         * type. The array is refused if any passenger is null or not an instance of that type.
         */
        private Object adaptPassengerPayload(Class<?> targetType, List<Object> passengers, Object immutablePassengers) {
            if (targetType == null || passengers == null) {
                return null;
            }
            if (targetType.isInstance(passengers)) {
                return passengers;
            }
            if (immutablePassengers != null && targetType.isInstance(immutablePassengers)) {
                return immutablePassengers;
            }
            if (!targetType.isArray()) {
                return null;
            }
            Class<?> componentType = targetType.getComponentType();
            Object array = Array.newInstance(componentType, passengers.size());
            for (int i = 0; i < passengers.size(); i++) {
                Object passenger = passengers.get(i);
                if (passenger == null || !componentType.isInstance(passenger)) {
                    return null;
                }
                Array.set(array, i, passenger);
            }
            return array;
        }

        private Object buildRemoveEntityPacket(int entityId) {
            if (removeEntitiesPacketClass == null) {
                return null;
            }
            try {
                for (var constructor : removeEntitiesPacketClass.getConstructors()) {
                    Class<?>[] params = constructor.getParameterTypes();
                    if (params.length == 1 && params[0].equals(int[].class)) {
                        return constructor.newInstance(new int[]{entityId});
                    }
                }
            } catch (Exception ignored) {
                return null;
            }
            return null;
        }

        private Object buildEntityMetadataPacket(Object entity, int entityId) {
            if (entityDataPacketClass == null) {
                return null;
            }
            try {
                // The first non-null result wins, even an empty list. A result that is not a List
                // gives no packet.
                Object entityData = invokeNoArgs(entity, "getEntityData");
                Object values = invokeNullable(entityData, "packDirty");
                if (values == null) {
                    values = invokeNullable(entityData, "getNonDefaultValues");
                }
                if (values == null) {
                    values = invokeNullable(entityData, "getAll");
                }
                if (!(values instanceof List<?> list)) {
                    return null;
                }
                for (var constructor : entityDataPacketClass.getConstructors()) {
                    Class<?>[] params = constructor.getParameterTypes();
                    if (params.length == 2 && params[0] == int.class && List.class.isAssignableFrom(params[1])) {
                        return constructor.newInstance(entityId, list);
                    }
                }
            } catch (Exception ignored) {
                return null;
            }
            return null;
        }

        /**
         * Entries with an unmapped slot or a null item are skipped, and null is returned if none
         * remain. A null map fails inside the try and also gives null.
         */
        private Object buildSetEquipmentPacket(int entityId, Map<NpcEquipmentSlot, ItemStack> equipment) {
            if (setEquipmentPacketClass == null || equipmentSlotClass == null || craftItemStackClass == null) {
                return null;
            }
            try {
                Method asNmsCopy = craftItemStackClass.getMethod("asNMSCopy", ItemStack.class);
                Class<?> pairClass = classOrNull("com.mojang.datafixers.util.Pair");
                if (pairClass == null) {
                    return null;
                }
                // Each slot and item are joined with the static Pair.of(first, second).
                Method pairOf = pairClass.getMethod("of", Object.class, Object.class);

                // Pair each NMS equipment slot with an NMS copy of its item.
                List<Object> pairs = new ArrayList<>();
                for (Map.Entry<NpcEquipmentSlot, ItemStack> entry : equipment.entrySet()) {
                    Object nmsSlot = resolveEquipmentSlot(entry.getKey());
                    if (nmsSlot == null) {
                        continue;
                    }
                    ItemStack bukkitItem = entry.getValue();
                    if (bukkitItem == null) {
                        continue;
                    }
                    Object nmsItem = asNmsCopy.invoke(null, bukkitItem);
                    pairs.add(pairOf.invoke(null, nmsSlot, nmsItem));
                }

                if (pairs.isEmpty()) {
                    return null;
                }

                for (var constructor : setEquipmentPacketClass.getConstructors()) {
                    Class<?>[] params = constructor.getParameterTypes();
                    if (params.length == 2 && params[0] == int.class && List.class.isAssignableFrom(params[1])) {
                        return constructor.newInstance(entityId, pairs);
                    }
                }
            } catch (Exception ignored) {
                return null;
            }
            return null;
        }

        private Object buildTeleportPacket(Object entity) {
            if (teleportPacketClass == null) {
                return null;
            }
            try {
                for (var constructor : teleportPacketClass.getConstructors()) {
                    Class<?>[] params = constructor.getParameterTypes();
                    if (params.length == 1 && params[0].isInstance(entity)) {
                        return constructor.newInstance(entity);
                    }
                }
            } catch (Exception ignored) {
                return null;
            }
            return null;
        }

        /**
         * The NaN default means an unreadable coordinate rejects the whole capture. Rotation falls
         * back to 0 instead.
         */
        private EntityTransform captureEntityTransform(Object entity) {
            if (entity == null) {
                return null;
            }
            double x = numericNoArg(entity, "getX", Double.NaN);
            double y = numericNoArg(entity, "getY", Double.NaN);
            double z = numericNoArg(entity, "getZ", Double.NaN);
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                return null;
            }
            float yaw = (float) numericNoArg(entity, "getYRot", 0D);
            float pitch = (float) numericNoArg(entity, "getXRot", 0D);
            return new EntityTransform(x, y, z, yaw, pitch);
        }

        /**
         * The delta is taken against the given previous transform, not the entity's current
         * position. The caller must pass the position the client last saw. Every exit records its
         * reason in lastRelativeMoveDebug.
         */
        private Object buildRelativeMovePacket(Object entity, EntityTransform previous, Location target, float yaw, float pitch) {
            if (entity == null || previous == null || target == null) {
                lastRelativeMoveDebug = "invalid-input";
                return null;
            }
            int entityId = getEntityId(entity);
            if (entityId <= 0) {
                lastRelativeMoveDebug = "invalid-entity-id";
                return null;
            }

            double deltaX = target.getX() - previous.x();
            double deltaY = target.getY() - previous.y();
            double deltaZ = target.getZ() - previous.z();

            int relX = toRelativeDelta(deltaX);
            int relY = toRelativeDelta(deltaY);
            int relZ = toRelativeDelta(deltaZ);
            // Moves smaller than half of 1/4096 block round to zero. They produce no packet, and
            // the reason is recorded instead.
            if (relX == 0 && relY == 0 && relZ == 0) {
                lastRelativeMoveDebug = "zero-relative-delta";
                return null;
            }
            // Checked before the short casts below, which would otherwise silently wrap. An 8
            // block step gives 32768 and is rejected here rather than sent as -32768.
            if (relX < Short.MIN_VALUE || relX > Short.MAX_VALUE
                    || relY < Short.MIN_VALUE || relY > Short.MAX_VALUE
                    || relZ < Short.MIN_VALUE || relZ > Short.MAX_VALUE) {
                lastRelativeMoveDebug = "delta-out-of-range rel=(" + relX + "," + relY + "," + relZ + ")";
                return null;
            }

            short relShortX = (short) relX;
            short relShortY = (short) relY;
            short relShortZ = (short) relZ;
            // Converts degrees to the 1/256-turn steps used on the wire, e.g. yaw 90 gives 64. The
            // narrowing cast goes through int and wraps, so yaw 180 gives 128, stored as -128, and
            // 270 gives 192, stored as -64. Both are still the same angle modulo 256.
            byte yawByte = (byte) (yaw * 256F / 360F);
            byte pitchByte = (byte) (pitch * 256F / 360F);
            // A vertical step of at most 0.08 blocks counts as on ground. Larger rises or drops
            // are sent as airborne.
            boolean onGround = Math.abs(deltaY) <= 0.08D;
            Object packet = buildMovePosRotPacket(entityId, relShortX, relShortY, relShortZ, yawByte, pitchByte, onGround);
            if (packet != null) {
                lastRelativeMoveDebug = "ok rel=(" + relX + "," + relY + "," + relZ + ")";
            }
            return packet;
        }

        private int toRelativeDelta(double delta) {
            // Positions are sent in 1/4096 block units, e.g. a 0.5 block step gives 2048. A short
            // holds at most 32767, so a single move can cover just under 8 blocks per axis.
            return (int) Math.round(delta * 4096D);
        }

        private Object buildMovePosRotPacket(int entityId, short relX, short relY, short relZ, byte yawByte, byte pitchByte, boolean onGround) {
            if (moveEntityPosRotPacketClass == null) {
                lastRelativeMoveDebug = "posrot-class-missing";
                return null;
            }
            try {
                for (var constructor : moveEntityPosRotPacketClass.getDeclaredConstructors()) {
                    // This runs for every declared constructor, including ones that will not
                    // match. An exception from any of them ends the whole search and is recorded
                    // in the catch below.
                    constructor.setAccessible(true);
                    Object[] args = tryBuildMovePosRotConstructorArgs(constructor.getParameterTypes(), entityId, relX, relY, relZ, yawByte, pitchByte, onGround);
                    if (args != null) {
                        return constructor.newInstance(args);
                    }
                }
                lastRelativeMoveDebug = "no-compatible-posrot-constructor: " + describeConstructors(moveEntityPosRotPacketClass);
            } catch (Exception exception) {
                // Best-effort reflective construction.
                lastRelativeMoveDebug = "posrot-constructor-error: " + exception.getClass().getSimpleName();
            }
            return null;
        }

        /**
         * Arguments are assigned by type and by order of appearance. The first int is the entity
         * id and any later ones are 0. The shorts are x, y and z in that order, and any extra is
         * 0. The bytes are yaw, then pitch, then 0. Every boolean gets onGround, and other numbers
         * get zero. Any other parameter type rejects the constructor.
         */
        private Object[] tryBuildMovePosRotConstructorArgs(Class<?>[] params, int entityId, short relX, short relY, short relZ, byte yawByte, byte pitchByte, boolean onGround) {
            Object[] args = new Object[params.length];
            int intCount = 0;
            int shortCount = 0;
            int byteCount = 0;
            for (int i = 0; i < params.length; i++) {
                Class<?> param = params[i];
                if (param == int.class || param == Integer.class) {
                    args[i] = (intCount++ == 0) ? entityId : 0;
                } else if (param == short.class || param == Short.class) {
                    args[i] = switch (shortCount++) {
                        case 0 -> relX;
                        case 1 -> relY;
                        case 2 -> relZ;
                        default -> (short) 0;
                    };
                } else if (param == byte.class || param == Byte.class) {
                    args[i] = switch (byteCount++) {
                        case 0 -> yawByte;
                        case 1 -> pitchByte;
                        default -> (byte) 0;
                    };
                } else if (param == boolean.class || param == Boolean.class) {
                    args[i] = onGround;
                } else if (param == long.class || param == Long.class) {
                    args[i] = 0L;
                } else if (param == float.class || param == Float.class) {
                    args[i] = 0f;
                } else if (param == double.class || param == Double.class) {
                    args[i] = 0D;
                } else {
                    return null;
                }
            }
            return args;
        }

        private Object buildBodyRotationPacket(Object entity, float yaw, float pitch) {
            if (moveEntityRotPacketClass == null) {
                return null;
            }
            int entityId = getEntityId(entity);
            if (entityId <= 0) {
                return null;
            }
            byte yawByte = (byte) (yaw * 256F / 360F);
            byte pitchByte = (byte) (pitch * 256F / 360F);
            try {
                for (var constructor : moveEntityRotPacketClass.getConstructors()) {
                    Class<?>[] params = constructor.getParameterTypes();
                    Object[] args = tryBuildBodyRotationConstructorArgs(params, entityId, yawByte, pitchByte);
                    if (args == null) {
                        continue;
                    }
                    return constructor.newInstance(args);
                }
            } catch (Exception ignored) {
                return null;
            }
            return null;
        }

        private Object[] tryBuildBodyRotationConstructorArgs(Class<?>[] params, int entityId, byte yawByte, byte pitchByte) {
            Object[] args = new Object[params.length];
            int intCount = 0;
            int byteCount = 0;
            for (int i = 0; i < params.length; i++) {
                Class<?> param = params[i];
                if (param == int.class || param == Integer.class) {
                    args[i] = (intCount++ == 0) ? entityId : 0;
                } else if (param == byte.class || param == Byte.class) {
                    // Unlike the move packet, every byte after the first gets pitchByte, not 0.
                    args[i] = (byteCount++ == 0) ? yawByte : pitchByte;
                } else if (param == short.class || param == Short.class) {
                    args[i] = (short) 0;
                } else if (param == boolean.class || param == Boolean.class) {
                    args[i] = false;
                } else if (param == long.class || param == Long.class) {
                    args[i] = 0L;
                } else if (param == float.class || param == Float.class) {
                    args[i] = 0f;
                } else if (param == double.class || param == Double.class) {
                    args[i] = 0D;
                } else {
                    return null;
                }
            }
            return args;
        }

        /**
         * Only a constructor taking the entity and a primitive byte is accepted.
         */
        private Object buildRotateHeadPacket(Object entity, float yaw) {
            if (rotateHeadPacketClass == null) {
                return null;
            }
            byte yawByte = (byte) (yaw * 256F / 360F);
            try {
                for (var constructor : rotateHeadPacketClass.getConstructors()) {
                    Class<?>[] params = constructor.getParameterTypes();
                    if (params.length == 2 && params[0].isInstance(entity) && params[1] == byte.class) {
                        return constructor.newInstance(entity, yawByte);
                    }
                }
            } catch (Exception ignored) {
                return null;
            }
            return null;
        }

        // Maps an NpcEquipmentSlot to the matching NMS equipment slot enum constant.
        private Object resolveEquipmentSlot(NpcEquipmentSlot slot) {
            if (equipmentSlotClass == null || !equipmentSlotClass.isEnum()) {
                return null;
            }
            // A null result leaves that slot out of the equipment packet. OFF_HAND has only one
            // candidate name, and the other slots try two.
            return switch (slot) {
                case HAND -> enumValue(equipmentSlotClass, "MAINHAND", "HAND");
                case OFF_HAND -> enumValue(equipmentSlotClass, "OFFHAND");
                case HELMET -> enumValue(equipmentSlotClass, "HEAD", "HELMET");
                case CHESTPLATE -> enumValue(equipmentSlotClass, "CHEST", "CHESTPLATE");
                case LEGGINGS -> enumValue(equipmentSlotClass, "LEGS", "LEGGINGS");
                case BOOTS -> enumValue(equipmentSlotClass, "FEET", "BOOTS");
            };
        }

        /**
         * Returns the first constant, in declaration order, that matches any of the names.
         */
        private Object enumValue(Class<?> enumClass, String... names) {
            for (Object constant : enumClass.getEnumConstants()) {
                String constantName = ((Enum<?>) constant).name();
                for (String name : names) {
                    if (constantName.equals(name)) {
                        return constant;
                    }
                }
            }
            return null;
        }

        /**
         * Uses the static ATTRIBUTE registry and calls any public one-argument get that accepts
         * the key object. The first non-null value wins, and lookup failures give null.
         */
        private Object resolveAttributeByKey(String key) {
            if (resourceLocationClass == null || builtInRegistriesClass == null) {
                return null;
            }
            try {
                Object resourceLocation = buildResourceLocation(key);
                if (resourceLocation == null) {
                    return null;
                }

                Object registry = readStaticField(builtInRegistriesClass, "ATTRIBUTE");
                if (registry == null) {
                    return null;
                }
                for (var method : registry.getClass().getMethods()) {
                    if (!method.getName().equals("get") || method.getParameterCount() != 1) {
                        continue;
                    }
                    Class<?> paramType = method.getParameterTypes()[0];
                    if (paramType.isInstance(resourceLocation)) {
                        Object value = method.invoke(registry, resourceLocation);
                        if (value != null) {
                            return value;
                        }
                    }
                }
            } catch (Exception ignored) {
                return null;
            }
            return null;
        }

        /**
         * A static parse or tryParse(String) returning this type is preferred. Otherwise the
         * two-string constructor is used, splitting on the first colon only, e.g. "a:b:c" gives
         * namespace "a" and path "b:c", and "speed" becomes ("minecraft", "speed"). Blank keys
         * give null.
         */
        private Object buildResourceLocation(String key) {
            if (resourceLocationClass == null || key == null || key.isBlank()) {
                return null;
            }
            try {
                for (Method method : resourceLocationClass.getMethods()) {
                    if (!Modifier.isStatic(method.getModifiers())) {
                        continue;
                    }
                    if (method.getParameterCount() == 1 && method.getParameterTypes()[0] == String.class) {
                        // getMethods order is unspecified, so whichever of these two returns
                        // non-null first is used.
                        if (method.getName().equals("parse") || method.getName().equals("tryParse")) {
                            if (resourceLocationClass.isAssignableFrom(method.getReturnType())) {
                                Object built = method.invoke(null, key);
                                if (built != null) {
                                    return built;
                                }
                            }
                        }
                    }
                }

                var constructor = resourceLocationClass.getDeclaredConstructor(String.class, String.class);
                constructor.setAccessible(true);
                String namespace;
                String path;
                if (key.contains(":")) {
                    String[] split = key.split(":", 2);
                    namespace = split[0];
                    path = split[1];
                } else {
                    namespace = "minecraft";
                    path = key;
                }
                return constructor.newInstance(namespace, path);
            } catch (Exception ignored) {
                return null;
            }
        }

        // Tries the attribute as given, then its unwrapped value, then the value wrapped as a registry holder.
        private Object resolveAttributeInstance(Object entity, Object attribute) {
            if (entity != null && attribute != null) {
                Object attributeCandidate = attribute;
                Object resolved = resolveAttributeInstanceDirect(entity, attributeCandidate);
                if (resolved != null) {
                    return resolved;
                }
                // If value() yields null, the candidate stays the original attribute, and the
                // holder step below wraps that instead.
                Object unwrapped = invokeNullable(attribute, "value");
                if (unwrapped != null) {
                    attributeCandidate = unwrapped;
                }
                resolved = resolveAttributeInstanceDirect(entity, attributeCandidate);
                if (resolved != null) {
                    return resolved;
                }
                // The holder form is tried last and only when the registry can produce one.
                Object holder = wrapAttributeAsHolder(attributeCandidate);
                if (holder != null) {
                    resolved = resolveAttributeInstanceDirect(entity, holder);
                    if (resolved != null) {
                        return resolved;
                    }
                }
                return null;
            }
            return null;
        }

        private Object resolveAttributeInstanceDirect(Object entity, Object attribute) {
            // Only public one-argument getAttribute overloads whose parameter accepts the given
            // value are tried. A null result or an exception moves on to the next overload.
            // getMethods order is not fixed, so with several accepting overloads the one that
            // answers first can vary.
            for (Method method : entity.getClass().getMethods()) {
                if (method.getName().equals("getAttribute") && method.getParameterCount() == 1) {
                    Class<?> parameterType = method.getParameterTypes()[0];
                    if (parameterType.isInstance(attribute)) {
                        try {
                            Object out = method.invoke(entity, attribute);
                            if (out == null) {
                                continue;
                            }
                            return out;
                        } catch (Exception ignored) {
                            // try the next overload
                        }
                    }
                }
            }
            return null;
        }

        private Object readStaticField(Class<?> holder, String fieldName) {
            if (holder == null) {
                return null;
            }
            try {
                Field field = holder.getField(fieldName);
                return field.get(null);
            } catch (Exception ignored) {
                return null;
            }
        }

        private Object wrapAttributeAsHolder(Object attribute) {
            if (attribute != null && builtInRegistriesClass != null) {
                // getField finds public fields only, including inherited ones; any failure yields
                // null and ends the wrap attempt.
                Object registry = readStaticField(builtInRegistriesClass, "ATTRIBUTE");
                if (registry == null) {
                    return null;
                }
                // Only one-argument methods with one of these four names and a compatible
                // parameter are tried; a null result or an exception tries the next one.
                for (Method method : registry.getClass().getMethods()) {
                    if (method.getParameterCount() == 1) {
                        String name = method.getName();
                        if (name.equals("wrapAsHolder") || name.equals("holder") || name.equals("getHolder")
                                || name.equals("getHolderOrThrow")) {
                            Class<?> parameterType = method.getParameterTypes()[0];
                            if (parameterType.isInstance(attribute)) {
                                try {
                                    Object out = method.invoke(registry, attribute);
                                    // An Optional is unwrapped. An empty one ends the search with
                                    // null instead of trying the remaining names.
                                    if (out instanceof Optional<?> optional) {
                                        return optional.orElse(null);
                                    }
                                    if (out == null) {
                                        continue;
                                    }
                                    return out;
                                } catch (Exception ignored) {
                                    // try the next candidate method
                                }
                            }
                        }
                    }
                }
                return null;
            }
            return null;
        }

        /**
         * Null, blank or malformed input yields null instead of throwing; surrounding whitespace
         * is ignored, so " <uuid> " still parses.
         */
        private UUID parseUuid(String input) {
            if (input != null && !input.isBlank()) {
                try {
                    return UUID.fromString(input.trim());
                } catch (IllegalArgumentException ignored) {
                    return null;
                }
            }
            return null;
        }

        /**
         * Never throws: every skip or failure appends one line to attempts and returns null, so
         * the caller can move on to the next candidate. Methods are invoked with a null receiver,
         * so only static ones can succeed; an instance method fails and is recorded.
         */
        private Object invokePlayerInfoFactorySafe(Method method, Object serverPlayer, Object viewerServerPlayer,
                List<Object> serverPlayers, List<Object> entries, List<String> attempts,
                boolean allowServerPlayerOverride, boolean requireEntryOverride) {
            try {
                Class<?>[] params = method.getParameterTypes();
                // A no-argument factory cannot receive the player or entries, so it is never
                // called.
                if (params.length == 0) {
                    attempts.add("skip static " + method + " (no args)");
                    return null;
                }
                if (params.length == 1) {
                    if (params[0].isInstance(serverPlayer)) {
                        // This guard recurs throughout: when entries exist and an entry override
                        // is required but a server-player override is not allowed, every path that
                        // would pass server players is skipped. The packet can then only be built
                        // from the entries. With empty entries the guard never blocks.
                        if (requireEntryOverride && !allowServerPlayerOverride && !entries.isEmpty()) {
                            attempts.add("skip static " + method + " (requires profile-override entry)");
                            return null;
                        }
                        return method.invoke(null, serverPlayer);
                    }
                    if (Collection.class.isAssignableFrom(params[0])) {
                        PlayerInfoCollectionKind kind = inferPlayerInfoCollectionKind(method, 0);
                        if (kind == PlayerInfoCollectionKind.SERVER_PLAYER) {
                            if (requireEntryOverride && !allowServerPlayerOverride && !entries.isEmpty()) {
                                attempts.add("skip static " + method
                                        + " (server-player collection blocks profile override)");
                                return null;
                            }
                            return method.invoke(null, serverPlayers);
                        }
                        // ENTRY with empty entries matches no branch and ends in the skip below
                        // rather than trying server players.
                        if (kind == PlayerInfoCollectionKind.ENTRY && !entries.isEmpty()) {
                            return method.invoke(null, entries);
                        }
                        // For an unknown element type the entries are tried first and the server
                        // players second, so a working entry-based call always wins over a
                        // player-based one.
                        if (kind == PlayerInfoCollectionKind.UNKNOWN) {
                            if (!entries.isEmpty()) {
                                Object fromEntries = invokeFactoryWithSingleCollection(method, entries, attempts,
                                        "entries");
                                if (fromEntries != null) {
                                    return fromEntries;
                                }
                            }
                            if (requireEntryOverride && !allowServerPlayerOverride && !entries.isEmpty()) {
                                attempts.add("skip static " + method + " (unknown collection; forcing entry override)");
                                return null;
                            }
                            Object fromPlayers = invokeFactoryWithSingleCollection(method, serverPlayers, attempts,
                                    "serverPlayers");
                            if (fromPlayers != null) {
                                return fromPlayers;
                            }
                        }
                        attempts.add("skip static " + method + " (collection kind=" + kind + ")");
                        return null;
                    }
                    attempts.add("skip static " + method + " (unsupported single param)");
                    return null;
                }
                if (params.length == 2) {
                    int collectionIndex = Collection.class.isAssignableFrom(params[0]) ? 0
                            : Collection.class.isAssignableFrom(params[1]) ? 1 : -1;
                    if (collectionIndex != -1) {
                        int viewerIndex = collectionIndex == 0 ? 1 : 0;
                        Class<?> viewerType = params[viewerIndex];
                        String viewerTypeName = viewerType.getName();
                        // && binds tighter than ||, so the "server.level" name test applies only
                        // to the assignable-from-ServerPlayer clause; the exact-class and name
                        // matches stand alone. A null serverPlayerClass disables this viewer path
                        // entirely.
                        boolean expectsViewerServerPlayer = serverPlayerClass != null
                                && (viewerType.equals(serverPlayerClass) || viewerTypeName.contains("ServerPlayer")
                                || viewerTypeName.contains("EntityPlayer")
                                || viewerType.isAssignableFrom(serverPlayerClass)
                                && viewerTypeName.contains("server.level"));
                        // A method with a collection parameter but no recognised viewer parameter
                        // falls through to the action-set check below. One whose viewer parameter
                        // is recognised never reaches that check, even when no usable viewer is
                        // given.
                        if (expectsViewerServerPlayer) {
                            if (viewerServerPlayer != null && viewerType.isInstance(viewerServerPlayer)) {
                                PlayerInfoCollectionKind kind = inferPlayerInfoCollectionKind(method, collectionIndex);
                                if (kind == PlayerInfoCollectionKind.SERVER_PLAYER) {
                                    if (requireEntryOverride && !allowServerPlayerOverride && !entries.isEmpty()) {
                                        attempts.add("skip static " + method
                                                + " (server-player collection blocks profile override)");
                                        return null;
                                    }
                                    Object fromPlayers = invokeFactoryWithCollectionAndViewer(method, collectionIndex,
                                            viewerIndex, serverPlayers, viewerServerPlayer, attempts, "serverPlayers");
                                    if (fromPlayers != null) {
                                        return fromPlayers;
                                    }
                                }
                                if (kind == PlayerInfoCollectionKind.ENTRY && !entries.isEmpty()) {
                                    Object fromEntries = invokeFactoryWithCollectionAndViewer(method, collectionIndex,
                                            viewerIndex, entries, viewerServerPlayer, attempts, "entries");
                                    if (fromEntries != null) {
                                        return fromEntries;
                                    }
                                }
                                if (kind == PlayerInfoCollectionKind.UNKNOWN) {
                                    if (!entries.isEmpty()) {
                                        Object fromEntries = invokeFactoryWithCollectionAndViewer(method,
                                                collectionIndex, viewerIndex, entries, viewerServerPlayer, attempts,
                                                "entries");
                                        if (fromEntries != null) {
                                            return fromEntries;
                                        }
                                    }
                                    if (requireEntryOverride && !allowServerPlayerOverride && !entries.isEmpty()) {
                                        attempts.add("skip static " + method
                                                + " (unknown collection; forcing entry override)");
                                        return null;
                                    }
                                    Object fromPlayers = invokeFactoryWithCollectionAndViewer(method, collectionIndex,
                                            viewerIndex, serverPlayers, viewerServerPlayer, attempts, "serverPlayers");
                                    if (fromPlayers != null) {
                                        return fromPlayers;
                                    }
                                }
                                attempts.add("skip static " + method + " (collection+viewer kind=" + kind + ")");
                                return null;
                            }
                            attempts.add("skip static " + method + " (viewer server-player unavailable)");
                            return null;
                        }
                    }
                }
                if (params.length == 2 && Collection.class.isAssignableFrom(params[1])) {
                    // Reached when the second parameter is a collection but the first is not a
                    // recognised viewer; the first argument must be an action set.
                    Object firstArg = buildActionSet(params[0]);
                    if (firstArg == null) {
                        attempts.add("skip static " + method + " (unsupported first param)");
                        return null;
                    }
                    PlayerInfoCollectionKind kind = inferPlayerInfoCollectionKind(method, 1);
                    if (kind == PlayerInfoCollectionKind.SERVER_PLAYER) {
                        if (requireEntryOverride && !allowServerPlayerOverride && !entries.isEmpty()) {
                            attempts.add("skip static " + method + " (server-player collection blocks profile override)");
                            return null;
                        }
                        // The action set here comes from buildActionSet, so it holds ADD_PLAYER,
                        // UPDATE_DISPLAY_NAME and UPDATE_LISTED where present.
                        return method.invoke(null, firstArg, serverPlayers);
                    }
                    if (kind == PlayerInfoCollectionKind.ENTRY && !entries.isEmpty()) {
                        return method.invoke(null, firstArg, entries);
                    }
                    if (kind == PlayerInfoCollectionKind.UNKNOWN) {
                        if (!entries.isEmpty()) {
                            Object fromEntries = invokeFactoryWithActionAndCollection(method, firstArg, entries,
                                    attempts, "entries");
                            if (fromEntries != null) {
                                return fromEntries;
                            }
                        }
                        if (requireEntryOverride && !allowServerPlayerOverride && !entries.isEmpty()) {
                            attempts.add("skip static " + method + " (unknown collection; forcing entry override)");
                            return null;
                        }
                        Object fromPlayers = invokeFactoryWithActionAndCollection(method, firstArg, serverPlayers,
                                attempts, "serverPlayers");
                        if (fromPlayers != null) {
                            return fromPlayers;
                        }
                    }
                    attempts.add("skip static " + method + " (collection kind=" + kind + ")");
                    return null;
                }
                attempts.add("skip static " + method + " (unsupported parameter count)");
                return null;
            } catch (Exception exception) {
                attempts.add("factory-fail " + method + " -> " + exception.getClass().getSimpleName() + ":"
                        + exception.getMessage());
                return null;
            }
        }

        /**
         * Arguments are placed by index, so the collection and the viewer may come in either order
         * in the signature.
         */
        private Object invokeFactoryWithCollectionAndViewer(Method method, int collectionIndex, int viewerIndex,
                Collection<?> values, Object viewerServerPlayer, List<String> attempts, String label) {
            try {
                Object[] args = new Object[2];
                args[collectionIndex] = values;
                args[viewerIndex] = viewerServerPlayer;
                return method.invoke(null, args);
            } catch (Exception exception) {
                attempts.add("factory-collection-viewer-fail " + method + " using " + label + " -> "
                        + exception.getClass().getSimpleName() + ":" + exception.getMessage());
                return null;
            }
        }

        /**
         * Failures are logged with the label naming which collection was tried, so a later
         * successful fallback still leaves a trace.
         */
        private Object invokeFactoryWithSingleCollection(Method method, Collection<?> values, List<String> attempts,
                String label) {
            try {
                return method.invoke(null, values);
            } catch (Exception exception) {
                attempts.add("factory-collection-fail " + method + " using " + label + " -> "
                        + exception.getClass().getSimpleName() + ":" + exception.getMessage());
                return null;
            }
        }

        private Object invokeFactoryWithActionAndCollection(Method method, Object firstArg, Collection<?> values,
                List<String> attempts, String label) {
            try {
                return method.invoke(null, firstArg, values);
            } catch (Exception exception) {
                attempts.add("factory-action-collection-fail " + method + " using " + label + " -> "
                        + exception.getClass().getSimpleName() + ":" + exception.getMessage());
                return null;
            }
        }

        /**
         * Same contract as the factory variant: null plus an attempts line on any skip or failure.
         * The single-parameter collection check comes before the server-player check, so a
         * parameter type that is both is fed a collection.
         */
        private Object invokePlayerInfoConstructorSafe(Constructor<?> constructor, Object serverPlayer,
                List<Object> serverPlayers, List<Object> entries, List<String> attempts,
                boolean allowServerPlayerOverride, boolean requireEntryOverride) {
            try {
                Class<?>[] params = constructor.getParameterTypes();
                if (params.length == 1) {
                    if (Collection.class.isAssignableFrom(params[0])) {
                        PlayerInfoCollectionKind kind = inferPlayerInfoCollectionKind(constructor, 0);
                        if (kind == PlayerInfoCollectionKind.SERVER_PLAYER) {
                            if (requireEntryOverride && !allowServerPlayerOverride && !entries.isEmpty()) {
                                attempts.add("skip ctor " + constructor
                                        + " (server-player collection blocks profile override)");
                                return null;
                            }
                            return constructor.newInstance(serverPlayers);
                        }
                        if (kind == PlayerInfoCollectionKind.ENTRY && !entries.isEmpty()) {
                            return constructor.newInstance(entries);
                        }
                        if (kind == PlayerInfoCollectionKind.UNKNOWN) {
                            if (!entries.isEmpty()) {
                                Object fromEntries = invokeConstructorWithCollection(constructor, entries, attempts,
                                        "entries");
                                if (fromEntries != null) {
                                    return fromEntries;
                                }
                            }
                            if (requireEntryOverride && !allowServerPlayerOverride && !entries.isEmpty()) {
                                attempts.add("skip ctor " + constructor
                                        + " (unknown collection; forcing entry override)");
                                return null;
                            }
                            Object fromPlayers = invokeConstructorWithCollection(constructor, serverPlayers, attempts,
                                    "serverPlayers");
                            if (fromPlayers != null) {
                                return fromPlayers;
                            }
                        }
                        attempts.add("skip ctor " + constructor + " (collection kind=" + kind + ")");
                        return null;
                    }
                    // A lone server player carries no entry, hence the same override guard.
                    if (params[0].isInstance(serverPlayer)) {
                        if (requireEntryOverride && !allowServerPlayerOverride && !entries.isEmpty()) {
                            attempts.add("skip ctor " + constructor + " (requires profile-override entry)");
                            return null;
                        }
                        return constructor.newInstance(serverPlayer);
                    }
                    attempts.add("skip ctor " + constructor + " (unsupported single param)");
                    return null;
                }
                // Uses only the first entry; any further entries are not passed to this
                // constructor shape.
                if (params.length == 2 && EnumSet.class.isAssignableFrom(params[0]) && !entries.isEmpty()) {
                    Object firstEntry = entries.get(0);
                    if (params[1].isInstance(firstEntry)) {
                        // The action set is built from the first parameter type, so a non-set type
                        // there ends in a skip.
                        Object actionSet = buildActionSet(params[0]);
                        if (actionSet == null) {
                            attempts.add("skip ctor " + constructor + " (could not resolve action set)");
                            return null;
                        }
                        return constructor.newInstance(actionSet, firstEntry);
                    }
                }
                if (params.length == 2 && Collection.class.isAssignableFrom(params[1])) {
                    Object firstArg = buildActionSet(params[0]);
                    if (firstArg == null) {
                        attempts.add("skip ctor " + constructor + " (unsupported first param)");
                        return null;
                    }
                    PlayerInfoCollectionKind kind = inferPlayerInfoCollectionKind(constructor, 1);
                    if (kind == PlayerInfoCollectionKind.SERVER_PLAYER) {
                        if (requireEntryOverride && !allowServerPlayerOverride && !entries.isEmpty()) {
                            attempts.add("skip ctor " + constructor
                                    + " (server-player collection blocks profile override)");
                            return null;
                        }
                        return constructor.newInstance(firstArg, serverPlayers);
                    }
                    if (kind == PlayerInfoCollectionKind.ENTRY && !entries.isEmpty()) {
                        return constructor.newInstance(firstArg, entries);
                    }
                    if (kind == PlayerInfoCollectionKind.UNKNOWN) {
                        if (!entries.isEmpty()) {
                            Object fromEntries = invokeConstructorWithActionAndCollection(constructor, firstArg,
                                    entries, attempts, "entries");
                            if (fromEntries != null) {
                                return fromEntries;
                            }
                        }
                        if (requireEntryOverride && !allowServerPlayerOverride && !entries.isEmpty()) {
                            attempts.add("skip ctor " + constructor + " (unknown collection; forcing entry override)");
                            return null;
                        }
                        Object fromPlayers = invokeConstructorWithActionAndCollection(constructor, firstArg,
                                serverPlayers, attempts, "serverPlayers");
                        if (fromPlayers != null) {
                            return fromPlayers;
                        }
                    }
                    attempts.add("skip ctor " + constructor + " (collection kind=" + kind + ")");
                    return null;
                }
                // The action is ADD_PLAYER if present, otherwise the first declared constant of
                // that enum.
                if (params.length == 2 && params[0].isEnum() && params[1].isInstance(serverPlayer)) {
                    if (requireEntryOverride && !allowServerPlayerOverride && !entries.isEmpty()) {
                        attempts.add("skip ctor " + constructor + " (enum+serverplayer blocks profile override)");
                        return null;
                    }
                    Object action = choosePlayerInfoAction(params[0], "ADD_PLAYER");
                    if (action == null) {
                        attempts.add("skip ctor " + constructor + " (could not resolve action enum)");
                        return null;
                    }
                    return constructor.newInstance(action, serverPlayer);
                }
                attempts.add("skip ctor " + constructor + " (unsupported parameter count)");
                return null;
            } catch (Exception exception) {
                attempts.add("ctor-fail " + constructor + " -> " + exception.getClass().getSimpleName() + ":"
                        + exception.getMessage());
                return null;
            }
        }

        /**
         * Same as the factory helper: null plus a labelled attempts line on failure.
         */
        private Object invokeConstructorWithCollection(Constructor<?> constructor, Collection<?> values,
                List<String> attempts, String label) {
            try {
                return constructor.newInstance(values);
            } catch (Exception exception) {
                attempts.add("ctor-collection-fail " + constructor + " using " + label + " -> "
                        + exception.getClass().getSimpleName() + ":" + exception.getMessage());
                return null;
            }
        }

        private Object invokeConstructorWithActionAndCollection(Constructor<?> constructor, Object actionSet,
                Collection<?> values, List<String> attempts, String label) {
            try {
                return constructor.newInstance(actionSet, values);
            } catch (Exception exception) {
                attempts.add("ctor-action-collection-fail " + constructor + " using " + label + " -> "
                        + exception.getClass().getSimpleName() + ":" + exception.getMessage());
                return null;
            }
        }

        // Higher values mark constructor shapes that are tried first.
        private int playerInfoConstructorPriority(Constructor<?> constructor) {
            Class<?>[] params = constructor.getParameterTypes();
            // A plain Set also counts as an action set here, not only EnumSet.
            boolean actionSetFirst = params.length >= 1
                    && (EnumSet.class.isAssignableFrom(params[0]) || Set.class.isAssignableFrom(params[0]));
            // Ranking: action set plus one non-collection value is 5, action set plus collection
            // is 4, any other trailing collection is 3, enum plus server player is 1, a single
            // collection is 2, and everything else is 0. The checks run in this order, so a shape
            // matching several gets the first value.
            if (params.length == 2 && actionSetFirst && !Collection.class.isAssignableFrom(params[1])) {
                return 5;
            }
            if (params.length == 2 && actionSetFirst && Collection.class.isAssignableFrom(params[1])) {
                return 4;
            }
            if (params.length == 2 && Collection.class.isAssignableFrom(params[1])) {
                return 3;
            }
            if (params.length == 2 && params[0].isEnum() && serverPlayerClass != null
                    && params[1].isAssignableFrom(serverPlayerClass)) {
                return 1;
            }
            if (params.length == 1 && Collection.class.isAssignableFrom(params[0])) {
                return 2;
            }
            return 0;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private Object buildActionSet(Class<?> actionSetType) {
            // Accepts EnumSet, Set or any supertype of EnumSet, such as Collection or Object. Any
            // other type returns null, which callers treat as an unsupported first parameter.
            if (actionSetType.isAssignableFrom(EnumSet.class)) {
                // The action enum is the nested class named "Action" of the update packet class;
                // if none exists or it is not an enum, the result is null.
                Class<?> actionClass = Arrays.stream(playerInfoUpdatePacketClass.getDeclaredClasses())
                        .filter(inner -> inner.getSimpleName().equals("Action")).findFirst().orElse(null);
                if (actionClass != null && actionClass.isEnum()) {
                    EnumSet selected = EnumSet.noneOf((Class) actionClass);
                    addIfPresent(selected, actionClass, "ADD_PLAYER");
                    addIfPresent(selected, actionClass, "UPDATE_DISPLAY_NAME");
                    addIfPresent(selected, actionClass, "UPDATE_LISTED");
                    // Only constants that exist are added. If only ADD_PLAYER exists, the set is
                    // {ADD_PLAYER}. If none of the three exist, every constant is used so the set
                    // is never empty.
                    if (selected.isEmpty()) {
                        return EnumSet.allOf((Class) actionClass);
                    }
                    return selected;
                }
            }
            return null;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private void addIfPresent(EnumSet set, Class<?> actionClass, String constant) {
            Object action = enumValue(actionClass, constant);
            if (action instanceof Enum<?> actionConstant) {
                set.add(actionConstant);
            }
        }

        /**
         * Returns the first preferred name that exists, else the first declared constant. Returns
         * null for a non-enum class or an enum with no constants.
         */
        private Object choosePlayerInfoAction(Class<?> actionEnumClass, String... preferredNames) {
            if (!actionEnumClass.isEnum()) {
                return null;
            }
            for (String preferred : preferredNames) {
                Object constant = enumValue(actionEnumClass, preferred);
                if (constant != null) {
                    return constant;
                }
            }
            Object[] constants = actionEnumClass.getEnumConstants();
            if (constants.length > 0) {
                return constants[0];
            }
            return null;
        }

        // Uses the generic parameter type first, then falls back to the executable's generic signature text.
        private PlayerInfoCollectionKind inferPlayerInfoCollectionKind(Executable executable, int parameterIndex) {
            Type[] genericTypes = executable.getGenericParameterTypes();
            // An out-of-range index skips the typed check and goes straight to the text scan.
            if (parameterIndex >= 0 && parameterIndex < genericTypes.length) {
                PlayerInfoCollectionKind fromType = inferPlayerInfoCollectionKind(genericTypes[parameterIndex]);
                if (fromType != PlayerInfoCollectionKind.UNKNOWN) {
                    return fromType;
                }
            }
            // The text scan covers the whole signature, not only the given parameter. So a
            // ServerPlayer anywhere in it, such as a viewer argument, yields SERVER_PLAYER. Entry
            // is checked first so that a signature naming both counts as ENTRY.
            String genericString = executable.toGenericString();
            if (genericString.contains("ClientboundPlayerInfoUpdatePacket$Entry")) {
                return PlayerInfoCollectionKind.ENTRY;
            }
            if (genericString.contains("ServerPlayer")) {
                return PlayerInfoCollectionKind.SERVER_PLAYER;
            }
            return PlayerInfoCollectionKind.UNKNOWN;
        }

        /**
         * Classifies a collection by the generic argument's type name. Raw or non-parameterized
         * types, and types with more than one argument, give UNKNOWN. The Entry check runs first,
         * so a name containing both substrings counts as ENTRY.
         */
        private PlayerInfoCollectionKind inferPlayerInfoCollectionKind(Type type) {
            if (!(type instanceof ParameterizedType parameterizedType)) {
                return PlayerInfoCollectionKind.UNKNOWN;
            }
            Type[] args = parameterizedType.getActualTypeArguments();
            if (args.length != 1) {
                return PlayerInfoCollectionKind.UNKNOWN;
            }
            String typeName = args[0].getTypeName();
            if (typeName.contains("ClientboundPlayerInfoUpdatePacket$Entry")) {
                return PlayerInfoCollectionKind.ENTRY;
            }
            if (typeName.contains("ServerPlayer")) {
                return PlayerInfoCollectionKind.SERVER_PLAYER;
            }
            return PlayerInfoCollectionKind.UNKNOWN;
        }

        /**
         * The override is keyed as texture value -> signature. A null or blank key means no
         * override. Returns at most one entry, and an empty list when no nested class has "Entry"
         * in its simple name. If several do, the first one the reflection array reports is used.
         */
        private List<Object> tryBuildPlayerInfoEntries(Object serverPlayer, Map.Entry<String, String> textureOverride) {
            List<Object> entries = new ArrayList<>();
            Class<?> entryClass = Arrays.stream(playerInfoUpdatePacketClass.getDeclaredClasses())
                .filter(inner -> inner.getSimpleName().contains("Entry"))
                .findFirst()
                .orElse(null);
            if (entryClass == null) {
                return entries;
            }

            boolean hasTextureOverride = textureOverride != null
                && textureOverride.getKey() != null
                && !textureOverride.getKey().isBlank();
            // The factory and the one-argument constructor receive only the player, so they cannot
            // carry an override. With an override, the code goes straight to manual construction.
            if (!hasTextureOverride) {
                try {
                    for (Method method : entryClass.getDeclaredMethods()) {
                        if (!Modifier.isStatic(method.getModifiers())) {
                            continue;
                        }
                        if (!entryClass.isAssignableFrom(method.getReturnType())) {
                            continue;
                        }
                        if (method.getParameterCount() != 1) {
                            continue;
                        }
                        if (!method.getParameterTypes()[0].isInstance(serverPlayer)) {
                            continue;
                        }
                        method.setAccessible(true);
                        Object built = method.invoke(null, serverPlayer);
                        if (built != null) {
                            entries.add(built);
                            return entries;
                        }
                    }
                } catch (Exception ignored) {
                    // fall through
                }

                try {
                    for (Constructor<?> constructor : entryClass.getDeclaredConstructors()) {
                        if (constructor.getParameterCount() != 1) {
                            continue;
                        }
                        if (!constructor.getParameterTypes()[0].isInstance(serverPlayer)) {
                            continue;
                        }
                        constructor.setAccessible(true);
                        Object built = constructor.newInstance(serverPlayer);
                        if (built != null) {
                            entries.add(built);
                            return entries;
                        }
                    }
                } catch (Exception ignored) {
                    // fall through to manual construction fallback
                }
            }

            // Reached when there is an override or both shortcuts found nothing. It may still add
            // nothing.
            Object manualEntry = buildPlayerInfoEntryFromConstructor(entryClass, serverPlayer, textureOverride);
            if (manualEntry != null) {
                entries.add(manualEntry);
            }
            return entries;
        }

        /**
         * Builds the entry by filling the widest constructor it can satisfy. Returns null when no
         * constructor accepts the synthesized arguments or every attempt throws.
         */
        private Object buildPlayerInfoEntryFromConstructor(Class<?> entryClass, Object serverPlayer, Map.Entry<String, String> textureOverride) {
            Object npcProfile = buildPlayerInfoProfile(serverPlayer, textureOverride);
            UUID npcUuid = extractProfileUuid(npcProfile, serverPlayer);
            // The entry UUID falls back to the entity's UUID. profileUuid keeps the profile-only
            // value, and it is used only in the debug log.
            if (npcUuid == null) {
                npcUuid = getEntityUuid(serverPlayer);
            }
            UUID profileUuid = extractProfileUuid(npcProfile, serverPlayer);
            String npcProfileName = extractProfileName(npcProfile, serverPlayer);
            List<Object> npcProfileProperties = new ArrayList<>(extractTexturePropertiesFromProfile(npcProfile));
            boolean hasTextureOverride = textureOverride != null
                && textureOverride.getKey() != null
                && !textureOverride.getKey().isBlank();
            // If the profile yielded no textures, the override property is still added so the
            // entry's property list carries the skin.
            if (npcProfileProperties.isEmpty() && hasTextureOverride) {
                Object overrideTextureProperty = createTextureProperty(textureOverride.getKey(), textureOverride.getValue());
                if (overrideTextureProperty != null) {
                    npcProfileProperties.add(overrideTextureProperty);
                }
            }
            // Writes the list back into the profile so the profile and the separately passed
            // properties agree.
            if (hasTextureOverride && npcProfile != null && !npcProfileProperties.isEmpty()) {
                forceSetProfileTextureProperties(npcProfile, npcProfileProperties);
            }
            Object npcGameType = resolveGameType(serverPlayer);
            Object npcDisplayName = resolveDisplayNameComponent(serverPlayer);

            // Most parameters first, so the fullest form (listed flag, latency, game mode, display
            // name) is tried before narrower fallbacks. The sort is stable, so ties keep their
            // declared order.
            List<Constructor<?>> constructors = Arrays.stream(entryClass.getDeclaredConstructors())
                .sorted((first, second) -> Integer.compare(second.getParameterCount(), first.getParameterCount()))
                .toList();

            for (Constructor<?> constructor : constructors) {
                try {
                    Object[] args = tryBuildPlayerInfoEntryArgs(
                        constructor.getParameterTypes(),
                        serverPlayer,
                        npcUuid,
                        npcProfile,
                        npcProfileName,
                        npcProfileProperties,
                        npcGameType,
                        npcDisplayName
                    );
                    // Null means some parameter could not be filled, such as an unmatched
                    // primitive or no resolvable game type.
                    if (args == null) {
                        continue;
                    }

                    constructor.setAccessible(true);
                    Object built = constructor.newInstance(args);
                    if (built != null) {
                        if (hasTextureOverride) {
                            skinDebug("Manual PlayerInfo entry built via " + constructor
                                + ", entryUuid=" + npcUuid
                                + ", profileUuid=" + profileUuid
                                + ", profileType=" + (npcProfile == null ? "null" : npcProfile.getClass().getName())
                                + ", profileProps=" + npcProfileProperties.size()
                                + ", firstProp=" + (npcProfileProperties.isEmpty() ? "none" : describeTextureProperty(npcProfileProperties.getFirst())));
                        }
                        return built;
                    }
                } catch (Exception ignored) {
                    // try next constructor
                }
            }
            return null;
        }

        /**
         * First edits the existing container in place. Success is judged only by reading the
         * texture back, not by the put helpers' results. If the texture cannot be read back, a
         * fresh container is built and swapped into the profile.
         */
        private void forceSetProfileTextureProperties(Object profile, List<Object> textureProperties) {
            if (profile == null || textureProperties == null || textureProperties.isEmpty()) {
                return;
            }
            Object currentProperties = resolveProfileProperties(profile);
            if (currentProperties != null) {
                clearProfileProperty(currentProperties, "textures");
                for (Object property : textureProperties) {
                    putProfileProperty(currentProperties, "textures", property);
                }
                TexturePropertyData confirmed = extractTextureProperty(profile);
                // Readable after the in-place edit, so no replacement container is needed.
                if (confirmed != null && confirmed.value != null && !confirmed.value.isBlank()) {
                    return;
                }
            }

            Object writableProperties = createWritablePropertyMap();
            if (writableProperties == null) {
                return;
            }
            clearProfileProperty(writableProperties, "textures");
            for (Object property : textureProperties) {
                putProfileProperty(writableProperties, "textures", property);
            }
            // No field or setter accepted the new container, so the profile is left as the
            // in-place attempt made it.
            if (!setProfilePropertiesContainer(profile, writableProperties)) {
                return;
            }

            TexturePropertyData confirmed = extractTextureProperty(profile);
            if (confirmed == null || confirmed.value == null || confirmed.value.isBlank()) {
                skinDebug("Forced profile properties container set but texture still not directly readable. profileType=" + profile.getClass().getName());
            }
        }

        private boolean setProfilePropertiesContainer(Object profile, Object replacementProperties) {
            if (profile == null || replacementProperties == null) {
                return false;
            }

            // Walks up the class hierarchy. "properties" does not contain "property", so both
            // names are tested. The first matching field whose type accepts the adapted value
            // wins.
            for (Class<?> current = profile.getClass(); current != null; current = current.getSuperclass()) {
                for (Field field : current.getDeclaredFields()) {
                    String fieldName = field.getName().toLowerCase(Locale.ROOT);
                    String fieldType = field.getType().getName().toLowerCase(Locale.ROOT);
                    if (!fieldName.contains("properties") && !fieldName.contains("property") && !fieldType.contains("propertymap")) {
                        continue;
                    }

                    try {
                        field.setAccessible(true);
                        Object adapted = adaptProfilePropertiesContainer(field.getType(), replacementProperties);
                        if (adapted == null) {
                            continue;
                        }
                        field.set(profile, adapted);
                        return true;
                    } catch (Exception ignored) {
                        // try next field
                    }
                }
            }

            // Fallback through public one-argument methods whose names mention property or
            // properties. The first one that accepts the adapted value and does not throw counts
            // as success.
            for (Method method : profile.getClass().getMethods()) {
                if (method.getParameterCount() != 1) {
                    continue;
                }
                String methodName = method.getName().toLowerCase(Locale.ROOT);
                if (!methodName.contains("properties") && !methodName.contains("property")) {
                    continue;
                }
                try {
                    Object adapted = adaptProfilePropertiesContainer(method.getParameterTypes()[0], replacementProperties);
                    if (adapted == null) {
                        continue;
                    }
                    method.invoke(profile, adapted);
                    return true;
                } catch (Exception ignored) {
                    // try next method
                }
            }
            return false;
        }

        /**
         * Returns null for unsupported target types so the caller moves on to the next field or
         * method. Optional targets get the container wrapped.
         */
        private Object adaptProfilePropertiesContainer(Class<?> targetType, Object replacementProperties) {
            if (targetType == null || replacementProperties == null) {
                return null;
            }
            if (targetType.isInstance(replacementProperties) || targetType == Object.class) {
                return replacementProperties;
            }
            if (targetType == Optional.class) {
                return Optional.of(replacementProperties);
            }
            return null;
        }

        /**
         * The order is: live player first, then a new profile with the same UUID and name. Returns
         * the base profile when there is no override, no profile class, or no usable UUID and
         * name.
         */
        private Object buildPlayerInfoProfile(Object serverPlayer, Map.Entry<String, String> textureOverride) {
            Object baseProfile = resolveServerPlayerProfile(serverPlayer);
            if (gameProfileClass == null || baseProfile == null) {
                return baseProfile;
            }
            if (textureOverride == null || textureOverride.getKey() == null || textureOverride.getKey().isBlank()) {
                return baseProfile;
            }

            // If the texture applies to the live player, its re-read profile already carries the
            // skin and no copy is needed.
            boolean runtimeApplied = applyTextureEntry(serverPlayer, textureOverride);
            Object runtimeProfile = resolveServerPlayerProfile(serverPlayer);
            if (runtimeApplied && runtimeProfile != null) {
                skinDebug("PlayerInfo profile using runtime profile after texture apply. runtimeState="
                    + describeProfileTextureStateFromProfile(runtimeProfile));
                return runtimeProfile;
            }

            UUID uuid = extractProfileUuid(baseProfile, serverPlayer);
            String name = extractProfileName(baseProfile, serverPlayer);
            if (uuid == null || name == null || name.isBlank()) {
                return baseProfile;
            }

            try {
                // Three factory shapes are tried, stopping at the first non-null profile.
                Object profile = createGameProfileWithTextureExact(uuid, name, textureOverride.getKey(), textureOverride.getValue());
                if (profile == null) {
                    profile = createGameProfile(uuid, name);
                }
                if (profile == null) {
                    profile = createGameProfileWithTexture(uuid, name, textureOverride.getKey(), textureOverride.getValue());
                }
                if (profile == null) {
                    return baseProfile;
                }

                // If the multimap-style write does not take, the container is forced instead.
                boolean fancyApplied = applyTextureToProfileFancyStyle(profile, textureOverride.getKey(), textureOverride.getValue());
                if (!fancyApplied) {
                    Object overrideProperty = createTextureProperty(textureOverride.getKey(), textureOverride.getValue());
                    if (overrideProperty != null) {
                        forceSetProfileTextureProperties(profile, List.of(overrideProperty));
                    }
                }

                TexturePropertyData profileTexture = extractTextureProperty(profile);
                // When the override cannot be read back, a base profile that already has a texture
                // is preferred. Otherwise the unconfirmed synthetic profile is still returned.
                if (profileTexture == null || profileTexture.value == null || profileTexture.value.isBlank()) {
                    TexturePropertyData baseTexture = extractTextureProperty(baseProfile);
                    if (baseTexture != null && baseTexture.value != null && !baseTexture.value.isBlank()) {
                        // Only lengths and presence flags are logged, never the texture or
                        // signature text.
                        skinDebug("PlayerInfo profile override unresolved; using runtime profile with existing texture."
                            + " valueLen=" + textureOverride.getKey().length()
                            + ", hasSignature=" + (textureOverride.getValue() != null && !textureOverride.getValue().isBlank())
                            + ", baseState=" + describeProfileTextureState(serverPlayer));
                        return baseProfile;
                    }
                    skinDebug("PlayerInfo profile override not directly confirmed; using synthetic override profile fallback."
                        + " valueLen=" + textureOverride.getKey().length()
                        + ", hasSignature=" + (textureOverride.getValue() != null && !textureOverride.getValue().isBlank())
                        + ", attemptedProfileState=" + describeProfileTextureStateFromProfile(profile)
                        + ", baseState=" + describeProfileTextureState(serverPlayer));
                    return profile;
                }
                skinDebug("PlayerInfo profile override built."
                    + " valueLen=" + textureOverride.getKey().length()
                    + ", hasSignature=" + (textureOverride.getValue() != null && !textureOverride.getValue().isBlank())
                    + ", profileState=" + describeProfileTextureStateFromProfile(profile));
                return profile;
            } catch (Exception exception) {
                skinDebug("PlayerInfo profile override creation failed: " + exception.getClass().getSimpleName() + ":" + exception.getMessage());
                return baseProfile;
            }
        }

        /**
         * Looks for a two-argument replaceValues or putAll on the properties container. The
         * reflection order of these methods is unspecified. If putAll is the one invoked, existing
         * "textures" values are not cleared first.
         */
        private boolean applyTextureToProfileFancyStyle(Object profile, String textureValue, String textureSignature) {
            if (profile == null || textureValue == null || textureValue.isBlank()) {
                return false;
            }

            Object properties = resolveProfileProperties(profile);
            if (properties == null) {
                return false;
            }

            Object textureProperty = createTextureProperty(textureValue, textureSignature);
            if (textureProperty == null) {
                return false;
            }

            List<Object> values = List.of(textureProperty);
            Object immutableValues = tryCreateImmutableList(values);
            for (Method method : properties.getClass().getMethods()) {
                String name = method.getName();
                if ((name.equals("replaceValues") || name.equals("putAll")) && method.getParameterCount() == 2) {
                    try {
                        Object adaptedKey = adaptProfilePropertyKey(method.getParameterTypes()[0], "textures");
                        if (adaptedKey == null) {
                            continue;
                        }
                        Class<?> valuesType = method.getParameterTypes()[1];
                        Object adaptedValues = null;
                        // The value list is matched in order: immutable list, plain list, adapted
                        // values, then Object.
                        if (immutableValues != null && valuesType.isInstance(immutableValues)) {
                            adaptedValues = immutableValues;
                        }
                        if (adaptedValues == null && valuesType.isInstance(values)) {
                            adaptedValues = values;
                        }
                        if (adaptedValues == null) {
                            adaptedValues = adaptProfilePropertyValues(valuesType, values);
                        }
                        if (adaptedValues == null && valuesType == Object.class) {
                            adaptedValues = (immutableValues != null) ? immutableValues : values;
                        }
                        if (adaptedValues == null) {
                            continue;
                        }
                        method.invoke(properties, adaptedKey, adaptedValues);
                        return true;
                    } catch (Exception ignored) {
                        // try next method
                    }
                }
            }
            return false;
        }

        /**
         * Three strategies are tried in order: direct write, a recursive walk, then clear and put.
         * A readable texture afterwards counts as success even if a step reported failure.
         */
        private boolean applyTextureToGameProfile(Object profile, String textureValue, String textureSignature) {
            if (profile == null || textureValue == null || textureValue.isBlank()) {
                return false;
            }

            Object textureProperty = createTextureProperty(textureValue, textureSignature);
            if (textureProperty == null) {
                return false;
            }

            if (applyDirectGameProfileTextureWrite(profile, textureProperty)) {
                return true;
            }

            // Identity-based, so objects that are equal but distinct are still visited, and
            // reference cycles cannot loop.
            Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
            boolean applied = applyTextureToProfileCandidate(profile, textureProperty, visited);
            if (!applied) {
                Object properties = resolveProfileProperties(profile);
                if (properties != null) {
                    clearProfileProperty(properties, "textures");
                    applied = putProfileProperty(properties, "textures", textureProperty);
                }
            }

            TexturePropertyData after = extractTextureProperty(profile);
            if (after != null && after.value != null && !after.value.isBlank()) {
                return true;
            }

            return applied;
        }

        /**
         * Diagnostic summary that reports only type, presence, value length and signature
         * presence.
         */
        private String describeProfileTextureStateFromProfile(Object profile) {
            TexturePropertyData data = extractTextureProperty(profile);
            return "profileType=" + (profile == null ? "null" : profile.getClass().getName())
                + ", hasTexture=" + (data != null && data.value != null && !data.value.isBlank())
                + ", valueLen=" + (data == null || data.value == null ? 0 : data.value.length())
                + ", hasSignature=" + (data != null && data.signature != null && !data.signature.isBlank());
        }

        /**
         * Fills each parameter by its type. Checks run in order, so UUID wins over the profile
         * adapter, and the profile adapter wins over every later rule. Returns null when a
         * required value cannot be supplied.
         */
        private Object[] tryBuildPlayerInfoEntryArgs(Class<?>[] params, Object serverPlayer, UUID npcUuid, Object npcProfile, String npcProfileName, List<Object> npcProfileProperties, Object npcGameType, Object npcDisplayName) {
            Object[] args = new Object[params.length];
            // Any texture property forces the listed flag to true, whatever the player's own flag
            // says.
            boolean forceListedForSkinDownload = npcProfileProperties != null && !npcProfileProperties.isEmpty();
            boolean listedFlag = forceListedForSkinDownload || resolvePlayerInfoListedFlag(serverPlayer);
            int latencyValue = resolvePlayerInfoLatency(serverPlayer);
            int boolCount = 0;
            int intCount = 0;

            for (int i = 0; i < params.length; i++) {
                Class<?> param = params[i];
                if (param == UUID.class) {
                    args[i] = npcUuid;
                    continue;
                }
                if (npcProfile != null) {
                    Object adaptedProfile = adaptProfileValueForEntryParam(param, npcProfile);
                    if (adaptedProfile != null) {
                        args[i] = adaptedProfile;
                        continue;
                    }
                }
                if (isGameTypeType(param)) {
                    // A game type is required. Without one, this constructor is skipped.
                    Object resolved = npcGameType != null ? npcGameType : defaultGameType();
                    if (resolved == null) {
                        return null;
                    }
                    args[i] = resolved;
                    continue;
                }
                if (isComponentType(param)) {
                    // The display name may be null.
                    args[i] = npcDisplayName;
                    continue;
                }
                if (param == String.class) {
                    args[i] = npcProfileName;
                    continue;
                }
                if (param == boolean.class || param == Boolean.class) {
                    // first boolean is the listed flag, the rest default to true
                    args[i] = boolCount++ == 0 ? listedFlag : true;
                    continue;
                }
                if (param == int.class || param == Integer.class) {
                    // first int is the latency, the second -1, any others 0
                    args[i] = switch (intCount++) {
                        case 0 -> latencyValue;
                        case 1 -> -1;
                        default -> 0;
                    };
                    continue;
                }
                if (param == long.class || param == Long.class) {
                    args[i] = 0L;
                    continue;
                }
                if (param == float.class || param == Float.class) {
                    args[i] = 0f;
                    continue;
                }
                if (param == double.class || param == Double.class) {
                    args[i] = 0.0d;
                    continue;
                }
                if (param == byte.class || param == Byte.class) {
                    args[i] = (byte) 0;
                    continue;
                }
                if (param == short.class || param == Short.class) {
                    args[i] = (short) 0;
                    continue;
                }
                if (param == char.class || param == Character.class) {
                    args[i] = '\0';
                    continue;
                }
                if (Optional.class.isAssignableFrom(param)) {
                    args[i] = Optional.empty();
                    continue;
                }
                if (Collection.class.isAssignableFrom(param)) {
                    if (npcProfileProperties != null && !npcProfileProperties.isEmpty()) {
                        // This is the same list instance, not a copy.
                        args[i] = npcProfileProperties;
                    } else {
                        args[i] = List.of();
                    }
                    continue;
                }

                // A single-property parameter gets the first property. An array gets all of them,
                // but only when the first property fits the component type.
                if (npcProfileProperties != null && !npcProfileProperties.isEmpty()) {
                    Object firstProperty = npcProfileProperties.getFirst();
                    if (firstProperty != null) {
                        if (param.isInstance(firstProperty)) {
                            args[i] = firstProperty;
                            continue;
                        }
                        if (param.isArray() && param.getComponentType().isInstance(firstProperty)) {
                            Object array = Array.newInstance(param.getComponentType(), npcProfileProperties.size());
                            for (int propertyIndex = 0; propertyIndex < npcProfileProperties.size(); propertyIndex++) {
                                Array.set(array, propertyIndex, npcProfileProperties.get(propertyIndex));
                            }
                            args[i] = array;
                            continue;
                        }
                    }
                }
                if (param.isEnum()) {
                    // Prefers the SURVIVAL constant by name, then the first constant. An enum with
                    // no constants gets null.
                    Object enumDefault = enumValue(param, "SURVIVAL");
                    Object[] enumConstants = param.getEnumConstants();
                    args[i] = (enumDefault != null) ? enumDefault : (enumConstants.length > 0 ? enumConstants[0] : null);
                    continue;
                }
                // A primitive cannot take null, so this constructor cannot be satisfied.
                if (param.isPrimitive()) {
                    return null;
                }
                args[i] = null;
            }
            return args;
        }

        /**
         * Tries an isListed method first, then a "listed" field. It defaults to true for a null
         * player, a missing member, a non-Boolean value or any failure.
         */
        private boolean resolvePlayerInfoListedFlag(Object serverPlayer) {
            if (serverPlayer == null) {
                return true;
            }
            Object fromMethod = invokeNullable(serverPlayer, "isListed");
            if (fromMethod instanceof Boolean listed) {
                return listed;
            }
            try {
                Field listedField = findField(serverPlayer.getClass(), "listed");
                if (listedField == null) {
                    return true;
                }
                listedField.setAccessible(true);
                Object listedValue = listedField.get(serverPlayer);
                return !(listedValue instanceof Boolean listed) || listed;
            } catch (Exception ignored) {
                return true;
            }
        }

        /**
         * Tries a getLatency method first, then a "latency" field. It defaults to 69 when nothing
         * numeric can be read.
         */
        private int resolvePlayerInfoLatency(Object serverPlayer) {
            if (serverPlayer == null) {
                return 69;
            }
            Object fromMethod = invokeNullable(serverPlayer, "getLatency");
            if (fromMethod instanceof Number number) {
                return number.intValue();
            }
            try {
                Field latencyField = findField(serverPlayer.getClass(), "latency");
                if (latencyField == null) {
                    return 69;
                }
                latencyField.setAccessible(true);
                Object latencyValue = latencyField.get(serverPlayer);
                return (latencyValue instanceof Number number) ? number.intValue() : 69;
            } catch (Exception ignored) {
                return 69;
            }
        }

        private Object adaptProfileValueForEntryParam(Class<?> targetType, Object profileCandidate) {
            if (targetType == null || profileCandidate == null) {
                return null;
            }
            // These broad types would accept any candidate through isInstance, so they are refused
            // rather than filled with the profile.
            if (targetType == Optional.class || targetType == String.class || targetType == Object.class) {
                return null;
            }
            if (targetType.isInstance(profileCandidate)) {
                return profileCandidate;
            }

            // The candidate may wrap a profile, directly or in an Optional. Recursion is skipped
            // when the accessor returns the candidate itself, which would otherwise loop.
            Object unwrapped = invokeNullable(profileCandidate, "gameProfile");
            if (unwrapped instanceof Optional<?> optional) {
                unwrapped = optional.orElse(null);
            }
            if (unwrapped != null && unwrapped != profileCandidate) {
                Object adaptedUnwrapped = adaptProfileValueForEntryParam(targetType, unwrapped);
                if (adaptedUnwrapped != null) {
                    return adaptedUnwrapped;
                }
            }

            // This takes the first one-argument constructor that accepts the candidate and
            // succeeds. getDeclaredConstructors gives no fixed order, so with several matches the
            // choice is not stable.
            for (Constructor<?> constructor : targetType.getDeclaredConstructors()) {
                if (constructor.getParameterCount() != 1) {
                    continue;
                }
                Class<?> parameterType = constructor.getParameterTypes()[0];
                if (!parameterType.isInstance(profileCandidate)) {
                    continue;
                }
                try {
                    constructor.setAccessible(true);
                    return constructor.newInstance(profileCandidate);
                } catch (Exception ignored) {
                    // Try next strategy.
                }
            }

            // Public static factories qualify only if they return the target type, or a subtype,
            // and take one argument the candidate satisfies.
            for (Method method : targetType.getMethods()) {
                if (!Modifier.isStatic(method.getModifiers())
                        || !targetType.isAssignableFrom(method.getReturnType())
                        || method.getParameterCount() != 1) {
                    continue;
                }
                Class<?> parameterType = method.getParameterTypes()[0];
                if (!parameterType.isInstance(profileCandidate)) {
                    continue;
                }
                try {
                    return method.invoke(null, profileCandidate);
                } catch (Exception ignored) {
                    // Try next method.
                }
            }

            return null;
        }

        private List<Object> extractTexturePropertiesFromProfile(Object profile) {
            if (profile == null) {
                return List.of();
            }
            Object profileProperties = resolveProfileProperties(profile);
            if (profileProperties == null) {
                return List.of();
            }

            List<Object> extracted = new ArrayList<>();
            // The full "textures" bucket is preferred. The single first property is used only when
            // the bucket yields nothing.
            collectPropertyObjects(getProfilePropertyBucket(profileProperties, "textures"), extracted);
            if (extracted.isEmpty()) {
                Object first = getFirstProfileProperty(profileProperties, "textures");
                if (first != null) {
                    extracted.add(first);
                }
            }
            return extracted;
        }

        /**
         * This flattens Optionals, collections, map values, map entries and arrays into out. A
         * property object is kept whole even if it is also a container, and any other value is
         * dropped.
         */
        private void collectPropertyObjects(Object candidate, List<Object> out) {
            if (candidate == null || out == null) {
                return;
            }
            if (isPropertyObject(candidate)) {
                out.add(candidate);
                return;
            }
            if (candidate instanceof Optional<?> optional) {
                collectPropertyObjects(optional.orElse(null), out);
                return;
            }
            if (candidate instanceof Collection<?> collection) {
                for (Object element : collection) {
                    collectPropertyObjects(element, out);
                }
                return;
            }
            if (candidate instanceof Map<?, ?> map) {
                for (Object value : map.values()) {
                    collectPropertyObjects(value, out);
                }
                return;
            }
            if (candidate instanceof Map.Entry<?, ?> entry) {
                collectPropertyObjects(entry.getValue(), out);
                return;
            }
            if (candidate.getClass().isArray()) {
                int length = Array.getLength(candidate);
                for (int i = 0; i < length; i++) {
                    collectPropertyObjects(Array.get(candidate, i), out);
                }
            }
        }

        /**
         * Lookup order is the direct accessor, then the game-mode controller, then a field scan,
         * then the default. The scan covers only fields declared on the runtime class, not its
         * superclasses, and returns the first field whose type or value is a game type.
         */
        private Object resolveGameType(Object serverPlayer) {
            Object direct = invokeNullable(serverPlayer, "gameModeForPlayer");
            if (direct != null && isGameTypeType(direct.getClass())) {
                return direct;
            }

            Object gameModeController = invokeNullable(serverPlayer, "gameMode");
            if (gameModeController != null) {
                Object fromController = invokeNullable(gameModeController, "getGameModeForPlayer");
                if (fromController != null && isGameTypeType(fromController.getClass())) {
                    return fromController;
                }
            }

            for (Field field : serverPlayer.getClass().getDeclaredFields()) {
                try {
                    field.setAccessible(true);
                    Object value = field.get(serverPlayer);
                    if (value == null) {
                        continue;
                    }
                    if (isGameTypeType(field.getType()) || isGameTypeType(value.getClass())) {
                        return value;
                    }
                    // Only a field named gameMode, in any case, is treated as a controller to ask
                    // for the mode.
                    if (!field.getName().equalsIgnoreCase("gameMode")) {
                        continue;
                    }
                    Object fromController = invokeNullable(value, "getGameModeForPlayer");
                    if (fromController != null && isGameTypeType(fromController.getClass())) {
                        return fromController;
                    }
                } catch (Exception ignored) {
                    // Try next field.
                }
            }

            return defaultGameType();
        }

        /**
         * This prefers SURVIVAL, then the first declared constant. It returns null when the class
         * is unknown or not an enum.
         */
        private Object defaultGameType() {
            if (gameTypeClass == null || !gameTypeClass.isEnum()) {
                return null;
            }

            Object survival = enumValue(gameTypeClass, "SURVIVAL");
            if (survival != null) {
                return survival;
            }

            Object[] constants = gameTypeClass.getEnumConstants();
            if (constants.length > 0) {
                return constants[0];
            }

            return null;
        }

        /**
         * Only values that are component instances are accepted. A plain String name gives null.
         */
        private Object resolveDisplayNameComponent(Object serverPlayer) {
            Object displayName = invokeNullable(serverPlayer, "getDisplayName");
            if (displayName != null && isComponentType(displayName.getClass())) {
                return displayName;
            }

            Object nameComponent = invokeNullable(serverPlayer, "getName");
            if (nameComponent != null && isComponentType(nameComponent.getClass())) {
                return nameComponent;
            }
            return null;
        }

        private boolean isGameTypeType(Class<?> type) {
            return gameTypeClass != null && type != null && gameTypeClass.isAssignableFrom(type);
        }

        private boolean isComponentType(Class<?> type) {
            return componentClass != null && type != null && componentClass.isAssignableFrom(type);
        }

        private Object[] tryBuildAddEntityConstructorArgs(Class<?>[] params,
                                                          Object entity,
                                                          int entityId,
                                                          UUID entityUuid,
                                                          double x,
                                                          double y,
                                                          double z,
                                                          float yaw,
                                                          float pitch,
                                                          Object entityType,
                                                          Object vec3Zero) {
            Object[] args = new Object[params.length];
            // Angles become protocol bytes of 256 steps per turn, and the int-to-byte cast wraps
            // them. For example, yaw 90 gives 64, yaw 270 gives 192, stored as -64, and yaw -90
            // also gives -64.
            byte yawByte = (byte) (yaw * 256.0F / 360.0F);
            byte pitchByte = (byte) (pitch * 256.0F / 360.0F);
            int intCount = 0;
            int doubleCount = 0;
            int floatCount = 0;
            int byteCount = 0;
            // Totals are counted before the loop, because a constructor with a single float or
            // byte slot takes yaw. With several slots, the first takes pitch.
            int totalFloatParams = countTypeParams(params, float.class, Float.class);
            int totalByteParams = countTypeParams(params, byte.class, Byte.class);

            for (int i = 0; i < params.length; i++) {
                Class<?> param = params[i];
                // The entity check runs first, so any slot whose type accepts the entity,
                // including Object, gets the entity rather than a later match.
                if (param.isInstance(entity)) {
                    args[i] = entity;
                    continue;
                }
                if (param == UUID.class) {
                    args[i] = entityUuid;
                    continue;
                }
                if (param == int.class || param == Integer.class) {
                    // Only the first int slot carries the entity id. Every later int slot gets 0.
                    args[i] = (intCount == 0) ? entityId : 0;
                    intCount++;
                    continue;
                }
                if (param == double.class || param == Double.class) {
                    // Double slots are filled by position: x, y, z, then yaw widened to double for
                    // a fourth or later slot.
                    args[i] = switch (doubleCount++) {
                        case 0 -> x;
                        case 1 -> y;
                        case 2 -> z;
                        default -> (double) yaw;
                    };
                    continue;
                }
                if (param == float.class || param == Float.class) {
                    if (totalFloatParams == 1) {
                        args[i] = yaw;
                        floatCount++;
                    } else {
                        // With two or more float slots the order is pitch then yaw, and any extra
                        // slot repeats yaw.
                        args[i] = switch (floatCount++) {
                            case 0 -> pitch;
                            default -> yaw;
                        };
                    }
                    continue;
                }
                if (param == byte.class || param == Byte.class) {
                    if (totalByteParams == 1) {
                        args[i] = yawByte;
                        byteCount++;
                    } else {
                        // Bytes follow the same rule as floats: pitch first, then yaw, and extras
                        // repeat yaw.
                        args[i] = switch (byteCount++) {
                            case 0 -> pitchByte;
                            default -> yawByte;
                        };
                    }
                    continue;
                }
                if (param == boolean.class || param == Boolean.class) {
                    args[i] = false;
                    continue;
                }
                if (param == long.class || param == Long.class) {
                    args[i] = 0L;
                    continue;
                }
                // The type checks run last and are skipped when no value was supplied, so a null
                // entityType or vec3Zero makes this constructor unusable.
                if (entityTypeClass != null && param.isAssignableFrom(entityTypeClass) && entityType != null) {
                    args[i] = entityType;
                    continue;
                }
                if (vec3Class != null && param.isAssignableFrom(vec3Class) && vec3Zero != null) {
                    args[i] = vec3Zero;
                    continue;
                }

                // Any slot type not handled above rejects the whole constructor, so a null result
                // means "try another signature".
                return null;
            }

            return args;
        }

        private int countTypeParams(Class<?>[] params, Class<?> primitiveType, Class<?> boxedType) {
            int count = 0;
            for (Class<?> param : params) {
                if (param == primitiveType || param == boxedType) {
                    count++;
                }
            }
            return count;
        }

        /**
         * This tries a public static ZERO constant, then a new (0, 0, 0) instance, and gives null
         * if both fail.
         */
        private Object buildVec3Zero() {
            if (vec3Class == null) {
                return null;
            }
            try {
                Field zeroField = vec3Class.getField("ZERO");
                return zeroField.get(null);
            } catch (Exception ignored) {
                // fallback below
            }

            try {
                Constructor<?> constructor = vec3Class.getConstructor(double.class, double.class, double.class);
                return constructor.newInstance(0.0D, 0.0D, 0.0D);
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Any failure or non-numeric result gives the fallback. For example, an Integer 5 becomes
         * 5.0.
         */
        private double numericNoArg(Object target, String methodName, double fallback) {
            try {
                Object out = invokeNoArgs(target, methodName);
                if (!(out instanceof Number number)) {
                    return fallback;
                }
                return number.doubleValue();
            } catch (Exception ignored) {
                return fallback;
            }
        }

        private String describeConstructors(Class<?> type) {
            if (type == null) {
                return "missing-class";
            }
            return Arrays.stream(type.getConstructors())
                    .map(Constructor::toString)
                    .collect(Collectors.joining(" | "));
        }

        private String describeStaticMethodNames(Class<?> type) {
            if (type == null) {
                return "missing-class";
            }
            return Arrays.stream(type.getMethods())
                    .filter(method -> Modifier.isStatic(method.getModifiers()))
                    .map(Method::getName)
                    .distinct()
                    .sorted()
                    .collect(Collectors.joining(" | "));
        }

        /**
         * This picks the first nested class whose simple name contains "Entry". getDeclaredClasses
         * has no fixed order.
         */
        private String describeEntryConstructors(Class<?> packetClass) {
            if (packetClass == null) {
                return "missing-class";
            }
            Class<?> entryClass = Arrays.stream(packetClass.getDeclaredClasses())
                    .filter(inner -> inner.getSimpleName().contains("Entry"))
                    .findFirst()
                    .orElse(null);
            if (entryClass == null) {
                return "missing-entry-class";
            }
            return describeConstructors(entryClass);
        }

        private void skinDebug(String message) {
        }

        /**
         * Unlike invokeNullable, this sees only public methods and passes failures to the caller.
         */
        private Object invokeNoArgs(Object target, String methodName) throws Exception {
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        }

        /**
         * Public lookup comes first. Then declared no-arg methods are tried up the superclass
         * chain with access forced. Failure and a genuine null return look the same to the caller.
         */
        private Object invokeNullable(Object target, String methodName) {
            if (target == null || methodName == null) {
                return null;
            }
            try {
                Method method = target.getClass().getMethod(methodName);
                return method.invoke(target);
            } catch (Exception ignored) {
                // try declared no-arg method lookup below
            }

            Class<?> current = target.getClass();
            while (current != null) {
                for (Method method : current.getDeclaredMethods()) {
                    if (!method.getName().equals(methodName) || method.getParameterCount() != 0) {
                        continue;
                    }
                    try {
                        method.setAccessible(true);
                        return method.invoke(target);
                    } catch (Exception ignored) {
                        // Try next method.
                    }
                }
                current = current.getSuperclass();
            }
            return null;
        }

        /**
         * This returns true as soon as one matching overload is invoked. Arguments go through
         * parametersMatch, so a null argument never lands in a primitive slot.
         */
        private boolean invokeOptional(Object target, String methodName, Object... args) {
            if (target == null || methodName == null) {
                return false;
            }

            try {
                for (Method method : target.getClass().getMethods()) {
                    if (!method.getName().equals(methodName) || method.getParameterCount() != args.length) {
                        continue;
                    }
                    if (!parametersMatch(method.getParameterTypes(), args)) {
                        continue;
                    }
                    method.invoke(target, args);
                    return true;
                }
            } catch (Exception ignored) {
                // try declared fallback below
            }

            Class<?> current = target.getClass();
            while (current != null) {
                for (Method method : current.getDeclaredMethods()) {
                    if (!method.getName().equals(methodName) || method.getParameterCount() != args.length) {
                        continue;
                    }
                    if (!parametersMatch(method.getParameterTypes(), args)) {
                        continue;
                    }
                    try {
                        method.setAccessible(true);
                        method.invoke(target, args);
                        return true;
                    } catch (Exception ignored) {
                        // Try next candidate.
                    }
                }
                current = current.getSuperclass();
            }
            return false;
        }

        /**
         * Callers must pass args of the same length as parameterTypes. Primitive slots need the
         * exact wrapper, with no widening, so an Integer does not match a long.
         */
        private boolean parametersMatch(Class<?>[] parameterTypes, Object[] args) {
            for (int i = 0; i < parameterTypes.length; i++) {
                Class<?> parameterType = parameterTypes[i];
                Object arg = args[i];
                if (arg == null) {
                    if (parameterType.isPrimitive()) {
                        return false;
                    }
                    continue;
                }
                if (parameterType.isPrimitive()) {
                    if (!primitiveMatches(parameterType, arg.getClass())) {
                        return false;
                    }
                    continue;
                }
                if (!parameterType.isInstance(arg)) {
                    return false;
                }
            }
            return true;
        }

        private boolean primitiveMatches(Class<?> primitive, Class<?> wrapper) {
            return (primitive == boolean.class && wrapper == Boolean.class)
                    || (primitive == byte.class && wrapper == Byte.class)
                    || (primitive == short.class && wrapper == Short.class)
                    || (primitive == int.class && wrapper == Integer.class)
                    || (primitive == long.class && wrapper == Long.class)
                    || (primitive == float.class && wrapper == Float.class)
                    || (primitive == double.class && wrapper == Double.class)
                    || (primitive == char.class && wrapper == Character.class);
        }

        /**
         * LinkageError is caught too, so a class that exists but fails to initialize is treated as
         * absent.
         */
        private Class<?> classOrNull(String name) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException | LinkageError ignored) {
                return null;
            }
        }

        /**
         * Produced by extractTextureProperty only with a non-blank value. The signature may be
         * null.
         */
        private record TexturePropertyData(String value, String signature) {
        }

        /**
         * Records which of the three sleeping-position routes reported success. NONE means nothing
         * was attempted.
         */
        private record SleepApplyResult(boolean optionalApplied,
                                         boolean directApplied,
                                         boolean dataApplied) {
            /**
             * Shared all-false result, so callers need not allocate one when nothing was applied.
             */
            private static final SleepApplyResult NONE = new SleepApplyResult(false, false, false);
        }

        /**
         * Sentinel kept apart from null, because null is a valid argument (an unsigned signature).
         * When convertTextureSignatureParam returns it, buildTexturePropertyArgs rejects the whole
         * parameter list rather than passing a bad value.
         */
        private enum UnsetArg {
            INSTANCE
        }

        /**
         * The element type a collection parameter expects, as far as it can be inferred; UNKNOWN
         * means both kinds are tried.
         */
        private enum PlayerInfoCollectionKind {
            ENTRY,
            SERVER_PLAYER,
            UNKNOWN
        }
    }
}
