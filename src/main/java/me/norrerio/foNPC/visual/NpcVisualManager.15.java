package me.norrerio.foNPC.visual;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class NpcVisualManager {

    /**
     * Reflection helpers that build player-info packet entries for an NPC, optionally overriding
     * its skin texture. Most lookups try several shapes in turn and treat any exception as "try
     * the next candidate".
     */
    private static final class NmsAccess {

        private final Class<?> gameProfileClass;
        private final Class<?> playerInfoUpdatePacketClass;

        /**
         * Callers treat a null or blank value as "no texture". The signature may be absent.
         */
        private record TexturePropertyData(String value, String signature) {
        }

        private enum PlayerInfoCollectionKind {
            ENTRY,
            SERVER_PLAYER,
            UNKNOWN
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
            String arg = args[0].getTypeName();
            if (arg.contains("ClientboundPlayerInfoUpdatePacket$Entry")) {
                return PlayerInfoCollectionKind.ENTRY;
            }
            if (arg.contains("ServerPlayer")) {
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
            boolean runtimeApply = applyTextureEntry(serverPlayer, textureOverride);
            Object runtimeProfile = resolveServerPlayerProfile(serverPlayer);
            if (runtimeApply && runtimeProfile != null) {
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
    }
}
