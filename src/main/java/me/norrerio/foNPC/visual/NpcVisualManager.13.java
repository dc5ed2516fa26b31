package me.norrerio.foNPC.visual;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import me.norrerio.foNPC.model.NpcEquipmentSlot;
import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public final class NpcVisualManager {

    private record EntityTransform(double x, double y, double z, float yaw, float pitch) {}

    private static final class NmsAccess {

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
                        // The cast passes the array as the single constructor argument.
                        return constructor.newInstance((Object) new int[]{entityId});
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
                Object values = null;
                values = invokeNullable(entityData, "packDirty");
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
                    Object pair = pairOf.invoke(null, nmsSlot, nmsItem);
                    pairs.add(pair);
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
            } catch (Exception ignored) {
                // Best-effort reflective construction.
                lastRelativeMoveDebug = "posrot-constructor-error: " + ignored.getClass().getSimpleName();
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

        private final Class<?> resourceLocationClass;
        private final Class<?> builtInRegistriesClass;
        private final Class<?> removeEntitiesPacketClass;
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
        /**
         * Holds the outcome of the last relative-move attempt. The move path overwrites it on each
         * failure and each success.
         */
        private String lastRelativeMoveDebug = "not-attempted";
    }
}
