package me.norrerio.foNPC.visual;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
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
     * Reaches the server player's game profile and its property map purely by probing names and
     * signatures at runtime, never through compile-time types. Every step returns false or null
     * instead of throwing.
     */
    private static final class NmsAccess {
        private final Class<?> gameProfileClass;

        /**
         * Produced by extractTextureProperty only with a non-blank value. The signature may be
         * null.
         */
        private record TexturePropertyData(String value, String signature) {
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
                } else if (propertiesField.getType() != null) {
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
            if (Iterable.class.isAssignableFrom(valuesType) || Collection.class.isAssignableFrom(valuesType)) {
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
                if (Iterable.class.isAssignableFrom(param) || Collection.class.isAssignableFrom(param) || param == Object.class) {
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
                if (Iterable.class.isAssignableFrom(param) || Collection.class.isAssignableFrom(param) || param == Object.class) {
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
                if (Iterable.class.isAssignableFrom(param) || Collection.class.isAssignableFrom(param) || param == Object.class) {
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
            // Any Iterable or Map qualifies. Collection is already covered by Iterable.
            return bucket instanceof Collection || bucket instanceof Iterable || bucket instanceof Map;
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
                if (out instanceof UUID) {
                    return (UUID) out;
                }
                if (out instanceof Optional<?> optional && optional.orElse(null) instanceof UUID) {
                    return (UUID) optional.orElse(null);
                }
                if (out instanceof String) {
                    UUID parsed = parseUuid((String) out);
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
                            if (out instanceof UUID) {
                                return (UUID) out;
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
                if (out instanceof String && !((String) out).isBlank()) {
                    return (String) out;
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
                if (!(lowerName.contains("profile") || lowerName.contains("properties") || lowerName.equals("value") || lowerName.equals("gameprofile") || lowerName.equals("gamprofile"))) {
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
    }
}
