package me.norrerio.foNPC.visual;

import com.comphenix.protocol.ProtocolManager;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.norrerio.foNPC.model.NpcData;
import me.norrerio.foNPC.util.NpcPlaceholderResolver;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public final class NpcVisualManager {

    private record EntityTransform(double x, double y, double z, float yaw, float pitch) {
    }

    private record CachedTextureLookup(Map.Entry<String, String> texture, long expiresAtMillis) {
        private boolean isExpired(long now) {
            return now >= expiresAtMillis;
        }
    }

    private final NmsAccess nms;

    /**
     * Builds the player-info source for one viewer, with the viewer's resolved name and skin.
     * Returns null when the NPC has no server player yet, so callers must handle a missing source.
     */
    private InfoSource buildInfoSourcePlayer(RuntimeNpc runtime, Player viewer) {
        runtime.data.getSkinName();
        String resolvedProfileName = resolveProfileNameForViewer(runtime, viewer);
        String resolvedSkinMode = resolveSkinInputForViewer(runtime, viewer);
        // The state key is worked out before any texture lookup, so every return path carries the
        // same key for this viewer's resolved skin.
        String skinStateKey = resolvePlaceholderSkinStateKey(runtime, resolvedSkinMode);

        Object infoSourcePlayer = runtime.serverPlayer;
        if (infoSourcePlayer == null) {
            return null;
        }
        Object basePlayer = runtime.serverPlayer;
        infoSourcePlayer = basePlayer;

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
        if (resolvedSkinMode == null || resolvedSkinMode.isBlank()) {
            if (runtime.skinUsesPlaceholders) {
                return new InfoSource(infoSourcePlayer, null, skinStateKey);
            }
            return new InfoSource(infoSourcePlayer, null, skinStateKey);
        }

        if (runtime.skinUsesPlaceholders && !isValidPlaceholderSkinSource(resolvedSkinMode)) {
            return new InfoSource(infoSourcePlayer, null, skinStateKey);
        }

        // "@mirror" shows each viewer their own texture. If that lookup fails, the NPC falls back
        // to no override rather than another skin.
        if (isMirrorSkin(resolvedSkinMode)) {
            Map.Entry<String, String> mirrorTexture = nms.resolveTextureEntryForViewer(viewer, resolvedProfileName, "@mirror");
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
            boolean runtimeProfileApplied = skipRuntimeMutation
                    ? false
                    : nms.applyTextureEntry(basePlayer, textureEntry);
            if (shouldDebugSkin(runtime)) {
                skinDebug("Preparing skin source for NPC '" + runtime.data.getName() + "' viewer='" + viewer.getName()
                        + "', valueLen=" + runtime.skinTextureValue.length()
                        + ", hasSignature=" + (runtime.skinTextureSignature != null && !runtime.skinTextureSignature.isBlank())
                        + ", runtimeProfileApplied=" + runtimeProfileApplied
                        + ", packetOnlyProfileOverride=" + skipRuntimeMutation
                        + ", infoSourcePlayer=" + "runtime");
            }
            return new InfoSource(infoSourcePlayer, textureEntry, skinStateKey);
        }

        String normalizedSkinInput = isTextureUrlSkin(resolvedSkinMode)
                ? normalizeTextureUrl(resolvedSkinMode)
                : resolvedSkinMode;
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
            boolean runtimeProfileApplied = skipRuntimeMutation
                    ? false
                    : nms.applyTextureEntry(basePlayer, liveTexture);
            if (shouldDebugSkin(runtime)) {
                skinDebug("Using live viewer profile skin resolve for NPC '" + runtime.data.getName() + "' viewer='" + viewer.getName()
                        + "', valueLen=" + liveTexture.getKey().length()
                        + ", hasSignature=" + (liveTexture.getValue() != null && !liveTexture.getValue().isBlank())
                        + ", runtimeProfileApplied=" + runtimeProfileApplied
                        + ", packetOnlyProfileOverride=" + skipRuntimeMutation
                        + ", infoSourcePlayer=" + "runtime");
            }
            return new InfoSource(infoSourcePlayer, liveTexture, skinStateKey);
        }

        return new InfoSource(infoSourcePlayer, null, skinStateKey);
    }

    private boolean isMirrorSkin(String skinName) {
        return skinName != null && skinName.equalsIgnoreCase("@mirror");
    }

    private boolean isTextureUrlSkin(String skinName) {
        if (skinName == null) {
            return false;
        }
        String lower = skinName.toLowerCase(Locale.ROOT);
        // Matches case-insensitively and accepts both the https and http forms of the texture
        // host.
        return lower.startsWith("https://textures.minecraft.net/texture/")
                || lower.startsWith("https://textures.minecraft.net/texture/".replace("https://", "http://"));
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
        for (String existingEntry : new java.util.HashSet<>(team.getEntries())) {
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

    private record ProfileIdentity(UUID uuid, String profileName) {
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

    private static final class NmsAccess {
        private record TexturePropertyData(String value, String signature) {
        }

        private final JavaPlugin plugin;
        private final Class<?> serverPlayerClass;
        private final Class<?> gameProfileClass;
        private final Class<?> propertyClass;
        private final Class<?> propertyMapClass;
        private final Class<?> entityTypeClass;
        private final Class<?> gameTypeClass;
        private final Class<?> componentClass;
        private final Class<?> vec3Class;
        private final Class<?> poseClass;
        private final Class<?> resourceLocationClass;
        private final Class<?> builtInRegistriesClass;
        private final Class<?> attributesClass;
        private final Class<?> addEntityPacketClass;
        private final Class<?> addPlayerPacketClass;
        private final Class<?> removeEntitiesPacketClass;
        private final Class<?> playerInfoUpdatePacketClass;
        private final Class<?> playerInfoRemovePacketClass;
        private final Class<?> updateAttributesPacketClass;
        private final Class<?> entityDataPacketClass;
        private final Class<?> setEquipmentPacketClass;
        private final Class<?> setPassengersPacketClass;
        private final Class<?> rotateHeadPacketClass;
        private final Class<?> teleportPacketClass;
        private final Class<?> moveEntityRotPacketClass;
        private final Class<?> moveEntityPosRotPacketClass;
        private final Class<?> textDisplayEntityClass;
        private final Class<?> equipmentSlotClass;
        private final Class<?> craftItemStackClass;
        private final boolean preferExactNms12110Path;
        private final ProtocolManager protocolManager;
        private boolean warnedMissingClass;
        private boolean poseApiLogged;
        private String lastPlayerInfoAddDebug = "Not attempted yet";
        private String lastAddEntityDebug = "Not attempted yet";
        private String lastPoseApplyDebug = "not-applied";
        private String lastRelativeMoveDebug = "not-attempted";
        private final HttpClient httpClient;
        private final Map<String, TexturePropertyData> textureUrlCache = new ConcurrentHashMap<>();
    }
}
