package me.norrerio.foNPC.visual;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.http.HttpClient;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class NpcVisualManager {
    private final JavaPlugin plugin;

    /**
     * Resolves server classes by reflection and builds entities, profiles and server player objects.
     */
    private static final class NmsAccess {
        private final JavaPlugin plugin;
        private final HttpClient httpClient = HttpClient.newBuilder().build();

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

        /**
         * The debug strings keep placeholder text until an attempt records its outcome, and the
         * getters below return them as-is.
         */
        private boolean warnedMissingClass;
        private String lastPlayerInfoAddDebug = "Not attempted yet";
        private String lastAddEntityDebug = "Not attempted yet";
        private String lastPoseApplyDebug = "not-applied";
        private String lastRelativeMoveDebug = "not-attempted";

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

            if (writableProperties != null) {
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
    }
}
