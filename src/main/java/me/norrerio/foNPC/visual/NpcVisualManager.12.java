package me.norrerio.foNPC.visual;

import com.comphenix.protocol.wrappers.WrappedGameProfile;
import com.comphenix.protocol.wrappers.WrappedSignedProperty;
import com.google.common.collect.Multimap;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class NpcVisualManager {

    private static final class NmsAccess {

        private final Class<?> serverPlayerClass;                      // NMS "ServerPlayer" class.
        private final Class<?> gameProfileClass;                       // NMS "GameProfile" class.
        private final Class<?> entityTypeClass;                        // NMS "EntityType" class.
        private final Class<?> addEntityPacketClass;                   // NMS fallback "AddEntity" packet class.

        private final Class<?> addPlayerPacketClass;                   // NMS "ClientboundAddPlayerPacket" class.

        private final Class<?> playerInfoRemovePacketClass;            // NMS "ClientboundPlayerInfoRemovePacket" class.




        private final Class<?> textDisplayEntityClass;                 // NMS "Display.TextDisplay" class for sitting helper.

        /**
         * Gates the exact 1.21.10+ profile path. While false, the exact literal builder always
         * returns null.
         */
        private final boolean preferExactNms12110Path;

        /**
         * Last AddEntity build outcome, rewritten on every buildAddEntityPacket call.
         */
        private String lastAddEntityDebug = "Not attempted yet";

        /**
         * Texture value with its optional signature, as read from a profile.
         */
        private record TexturePropertyData(String value, String signature) { }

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

            boolean injected = injectProfileIntoServerPlayer(syntheticServerPlayer, overrideProfile);
            if (!injected) {
                // The profile passed to the constructor stays in use when direct injection fails.
                skinDebug("Synthetic server-player profile override could not be injected directly; constructor profile will be used.");
            }
            // Textures are written onto the synthetic player after injection, whether or not
            // injection succeeded.
            setGameProfileTexturesFancyStyle(syntheticServerPlayer, textureOverride.getKey(), textureOverride.getValue());
            return syntheticServerPlayer;
        }

        private Object prepareSyntheticInfoPlayer(Object baseServerPlayer, Map.Entry<String, String> textureOverride, Player viewer) {
            if (baseServerPlayer == null || textureOverride == null || viewer == null) {
                return null;
            }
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
            } catch (Exception ignored) {
                attempts.add("add-entity-packet-failed=" + ignored.getClass().getSimpleName() + ":" + ignored.getMessage());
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

    }
}
