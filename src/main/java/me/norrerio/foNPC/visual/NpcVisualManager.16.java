package me.norrerio.foNPC.visual;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

public final class NpcVisualManager {

    /**
     * Each server class here is resolved at runtime and may be null. Helpers check for null before
     * use and return null or false instead of throwing.
     */
    private static final class NmsAccess {
        private record TexturePropertyData(String value, String signature) {}

        private enum PlayerInfoCollectionKind {
            ENTRY,
            SERVER_PLAYER,
            UNKNOWN
        }

        private enum UnsetArg {
            INSTANCE
        }

        private final Class<?> entityTypeClass;
        private final Class<?> gameTypeClass;
        private final Class<?> componentClass;
        private final Class<?> vec3Class;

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
            byte yawByte = (byte) ((int) (yaw * 256.0F / 360.0F));
            byte pitchByte = (byte) ((int) (pitch * 256.0F / 360.0F));
            int intCount = 0;
            int doubleCount = 0;
            int floatCount = 0;
            int byteCount = 0;
            // Totals are counted before the loop, because a constructor with a single float or
            // byte slot takes yaw. With several slots, the first takes pitch.
            int totalFloatParams = countTypeParams(params, float.class, Float.class);
            int totalByteParams = countTypeParams(params, byte.class, Byte.class);

            for (int i = 0; i < params.length; i++) {
                Class<?> p = params[i];
                // The entity check runs first, so any slot whose type accepts the entity,
                // including Object, gets the entity rather than a later match.
                if (p.isInstance(entity)) {
                    args[i] = entity;
                    continue;
                }
                if (p == UUID.class) {
                    args[i] = entityUuid;
                    continue;
                }
                if (p == int.class || p == Integer.class) {
                    // Only the first int slot carries the entity id. Every later int slot gets 0.
                    args[i] = (intCount == 0) ? entityId : 0;
                    intCount++;
                    continue;
                }
                if (p == double.class || p == Double.class) {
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
                if (p == float.class || p == Float.class) {
                    if (totalFloatParams == 1) {
                        args[i] = yaw;
                        floatCount++;
                    } else {
                        // With two or more float slots the order is pitch then yaw, and any extra
                        // slot repeats yaw.
                        args[i] = switch (floatCount++) {
                            case 0 -> pitch;
                            case 1 -> yaw;
                            default -> yaw;
                        };
                    }
                    continue;
                }
                if (p == byte.class || p == Byte.class) {
                    if (totalByteParams == 1) {
                        args[i] = yawByte;
                        byteCount++;
                    } else {
                        // Bytes follow the same rule as floats: pitch first, then yaw, and extras
                        // repeat yaw.
                        args[i] = switch (byteCount++) {
                            case 0 -> pitchByte;
                            case 1 -> yawByte;
                            default -> yawByte;
                        };
                    }
                    continue;
                }
                if (p == boolean.class || p == Boolean.class) {
                    args[i] = false;
                    continue;
                }
                if (p == long.class || p == Long.class) {
                    args[i] = 0L;
                    continue;
                }
                // The type checks run last and are skipped when no value was supplied, so a null
                // entityType or vec3Zero makes this constructor unusable.
                if (entityTypeClass != null && p.isAssignableFrom(entityTypeClass) && entityType != null) {
                    args[i] = entityType;
                    continue;
                }
                if (vec3Class != null && p.isAssignableFrom(vec3Class) && vec3Zero != null) {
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
    }

}
