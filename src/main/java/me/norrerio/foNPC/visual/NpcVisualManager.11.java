package me.norrerio.foNPC.visual;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.entity.Player;

/**
 * Holds the reflective server access used to build player-info packets that show NPCs to viewers.
 */
public final class NpcVisualManager {
    /**
     * Server classes are looked up by reflection, so the class fields may be null when a lookup
     * failed. The builders below return null in that case instead of throwing.
     */
    private static final class NmsAccess {
        private final Class<?> gameProfileClass;
        private final Class<?> playerInfoUpdatePacketClass;
        private final boolean preferExactNms12110Path;

        /**
         * Overwritten by every buildPlayerInfoAddPacket call, so it describes only the most recent
         * attempt and its trail of tried strategies.
         */
        private String lastPlayerInfoAddDebug = "Not attempted yet";

        /** Value and signature of a profile's "textures" property. */
        private record TexturePropertyData(String value, String signature) {}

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
                            || !method.getName().toLowerCase().contains("create")) {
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
            } catch (Exception ignored) {
                // Any exception that escapes the invoke helpers stops every remaining strategy. It
                // is only recorded here, not rethrown.
                attempts.add("unexpected-exception=" + ignored.getClass().getSimpleName() + ":" + ignored.getMessage());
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
                EnumSet<?> fallback = EnumSet.allOf((Class) actionClass);
                return fallback;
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

    }

}
