package me.norrerio.foNPC.visual;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import me.norrerio.foNPC.model.NpcData;
import me.norrerio.foNPC.model.NpcPose;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;
import org.bukkit.ChatColor;
import org.bukkit.Location;

public final class NpcVisualManager {

    private static final class NmsAccess {
        private final Class<?> componentClass;
        private final Class<?> attributesClass;
        private final Class<?> updateAttributesPacketClass;
        /**
         * Overwritten on every setPose call. Holds "not-applied" until the first one.
         */
        private String lastPoseApplyDebug = "not-applied";

        /**
         * Records which of the three sleeping-position routes reported success. NONE means nothing
         * was attempted.
         */
        private record SleepApplyResult(boolean optionalApplied, boolean directApplied, boolean dataApplied) {
            private static final SleepApplyResult NONE = new SleepApplyResult(false, false, false);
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
                    java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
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
                packet = tryBuildUpdateAttributesPacket(entityId, snapshots);
                if (packet != null) {
                    return packet;
                }
            }
            return null;
        }

        private Object tryBuildUpdateAttributesPacket(int entityId, List<Object> attributes) {
            for (java.lang.reflect.Constructor<?> constructor : updateAttributesPacketClass.getConstructors()) {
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
            for (java.lang.reflect.Constructor<?> constructor : snapshotClass.getDeclaredConstructors()) {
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
            for (java.lang.reflect.Constructor<?> constructor : snapshotClass.getDeclaredConstructors()) {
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
            for (java.lang.reflect.Constructor<?> constructor : attributeInstanceClass.getConstructors()) {
                Class<?>[] params = constructor.getParameterTypes();
                if (params.length != 2) {
                    continue;
                }
                try {
                    if (params[0].isInstance(attribute) && java.util.function.Consumer.class.isAssignableFrom(params[1])) {
                        return constructor.newInstance(attribute, (java.util.function.Consumer<Object>) ignored -> {
                        });
                    }
                    if (params[1].isInstance(attribute) && java.util.function.Consumer.class.isAssignableFrom(params[0])) {
                        return constructor.newInstance((java.util.function.Consumer<Object>) ignored -> {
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

    }
}
