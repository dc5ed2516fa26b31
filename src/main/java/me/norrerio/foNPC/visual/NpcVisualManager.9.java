package me.norrerio.foNPC.visual;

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

import org.bukkit.Bukkit;

public final class NpcVisualManager {

    private static final class NmsAccess {
        private final Class<?> propertyClass;

        /**
         * Sentinel kept apart from null, because null is a valid argument (an unsigned signature).
         * When convertTextureSignatureParam returns it, buildTexturePropertyArgs rejects the whole
         * parameter list rather than passing a bad value.
         */
        private enum UnsetArg {
            INSTANCE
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
                    if (fieldName.contains("properties") || fieldName.contains("property") || typeName.contains("property")) {
                        try {
                            field.setAccessible(true);
                            Object value = field.get(profileCandidate);
                            if (looksLikePropertyContainer(value)) {
                                return value;
                            }
                        } catch (Exception ignored) {
                            continue;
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
            Object paperProfileProperty = createTexturePropertyViaPaperProfile(textureValue, textureSignature);
            if (paperProfileProperty != null) {
                return paperProfileProperty;
            }
            return null;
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
                if (attempts != null && createProfileMethod != null) {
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
            if (profileProperties == null || key == null) {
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
                    if (!(name.contains("map") || name.contains("multimap") || name.contains("delegate")
                            || typeName.contains("map") || typeName.contains("multimap"))) {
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

    }
}
