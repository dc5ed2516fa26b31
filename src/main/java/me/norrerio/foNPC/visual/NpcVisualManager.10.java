package me.norrerio.foNPC.visual;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.PlayerInfoData;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedGameProfile;
import com.comphenix.protocol.wrappers.WrappedProfilePublicKey;
import com.comphenix.protocol.wrappers.WrappedRemoteChatSessionData;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.AbstractMap;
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
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Builds and sends the packets that show an NPC to viewers. Much of the server API is reached
 * through reflection, so each lookup has fallbacks and returns null or gives up quietly when they
 * all fail.
 */
public final class NpcVisualManager {

    /**
     * Reflection helpers for server internals and ProtocolLib. The class handles below may be
     * null, and every method that uses them checks for that first.
     */
    private static final class NmsAccess {
        private final Class<?> propertyClass;
        private final Class<?> playerInfoUpdatePacketClass;
        private final ProtocolManager protocolManager;
        /**
         * Records which ProtocolLib path last sent a player-info packet. It is written only when a
         * send through ProtocolLib succeeds, so a failed or raw send leaves the previous text in
         * place.
         */
        private String lastPlayerInfoAddDebug = "Not attempted yet";

        /**
         * Turns a string key into whatever key type the property container expects. The attempts
         * run from cheapest to costliest: plain string, Optional, enum constant, static String
         * factory, one-String constructor, and finally a key copied from a live player. Returns
         * null when none of them works.
         */
        private Object adaptProfilePropertyKey(Class<?> targetType, String key) {
            if (targetType == null || key == null) {
                return null;
            }
            if (targetType == Object.class || targetType == String.class || targetType.isInstance(key)) {
                return key;
            }
            if (targetType == Optional.class) {
                return Optional.of(key);
            }
            if (targetType.isEnum()) {
                // When no constant matches, the first declared constant is used. A non-empty enum
                // therefore never gives null here, but it may give a constant that has nothing to
                // do with the key.
                Object direct = enumValue(targetType, key.toUpperCase(Locale.ROOT), "TEXTURES");
                if (direct != null) {
                    return direct;
                }
                Object[] constants = targetType.getEnumConstants();
                return constants.length > 0 ? constants[0] : null;
            }
            for (Method method : targetType.getMethods()) {
                // Only public static methods that take one String and return the target type are
                // tried. The first one that does not throw wins, and getMethods gives no fixed
                // order.
                if (!Modifier.isStatic(method.getModifiers()) || !targetType.isAssignableFrom(method.getReturnType())) {
                    continue;
                }
                if (method.getParameterCount() != 1 || method.getParameterTypes()[0] != String.class) {
                    continue;
                }
                try {
                    return method.invoke(null, key);
                } catch (Exception ignored) {
                    // Try next factory.
                }
            }
            for (Constructor<?> constructor : targetType.getDeclaredConstructors()) {
                if (constructor.getParameterCount() != 1 || constructor.getParameterTypes()[0] != String.class) {
                    continue;
                }
                try {
                    // setAccessible lets private constructors be used. If access is refused, the
                    // exception is caught and the next constructor is tried.
                    constructor.setAccessible(true);
                    return constructor.newInstance(key);
                } catch (Exception ignored) {
                    // Try next ctor.
                }
            }
            // Last resort: borrow a real key object from an online player's profile. This yields
            // null when no player is online.
            Object sampled = resolveSampleProfilePropertyKey(targetType, key);
            if (sampled != null) {
                return sampled;
            }
            return null;
        }

        private Object resolveSampleProfilePropertyKey(Class<?> targetType, String key) {
            if (targetType == null || key == null) {
                return null;
            }
            try {
                for (Player online : Bukkit.getOnlinePlayers()) {
                    if (online == null) {
                        continue;
                    }
                    Object handle = invokeNoArgs(online, "getHandle");
                    Object profile = resolveServerPlayerProfile(handle);
                    Object properties = resolveProfileProperties(profile);
                    Object sampled = findProfilePropertyKeyInContainer(properties, key);
                    // A key found on a player may be of another class than the one asked for, so
                    // it is used only if it fits the target type.
                    if (sampled != null && targetType.isInstance(sampled)) {
                        return sampled;
                    }
                }
            } catch (Exception ignored) {
                return null;
            }
            return null;
        }

        private Object findProfilePropertyKeyInContainer(Object profileProperties, String key) {
            // Identity-based, so containers that wrap each other in a cycle are visited once and
            // the recursion ends.
            Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
            return findProfilePropertyKeyInContainer(profileProperties, key, visited);
        }

        private Object findProfilePropertyKeyInContainer(
                Object profileProperties,
                String key,
                Set<Object> visited
        ) {
            // When add returns false, this container was already searched on the current path,
            // which stops the recursion.
            if (profileProperties == null || key == null || visited == null || !visited.add(profileProperties)) {
                return null;
            }
            try {
                Object keySet = invokeNullable(profileProperties, "keySet");
                if (keySet instanceof Collection<?>) {
                    Collection<?> keys = (Collection<?>) keySet;
                    for (Object keyObj : keys) {
                        if (keyObj == null) {
                            continue;
                        }
                        // Keys are matched by their toString, ignoring case, so an enum or wrapper
                        // key such as TEXTURES matches "textures".
                        if (keyObj.toString().equalsIgnoreCase(key)) {
                            return keyObj;
                        }
                    }
                }
            } catch (Exception ignored) {
                // Try entries below.
            }
            try {
                Object entries = invokeNullable(profileProperties, "entrySet");
                if (entries instanceof Collection<?>) {
                    Collection<?> collection = (Collection<?>) entries;
                    for (Object entryObj : collection) {
                        if (entryObj instanceof Map.Entry<?, ?>) {
                            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) entryObj;
                            Object entryKey = entry.getKey();
                            if (entryKey != null && entryKey.toString().equalsIgnoreCase(key)) {
                                return entryKey;
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
                // Try delegate below.
            }
            // When neither keySet nor entrySet gives a match, the search moves to the wrapped
            // container. The check against the same object guards against a delegate that returns
            // itself.
            Object delegate = resolvePropertyContainerDelegate(profileProperties);
            if (delegate != null && delegate != profileProperties) {
                return findProfilePropertyKeyInContainer(delegate, key, visited);
            }
            return null;
        }

        /**
         * Wraps one property in the shape a target parameter expects: as is, a one-element list, a
         * one-element array, or an entry keyed "textures". Returns null for any other shape.
         */
        private Object adaptProfilePropertyValue(Class<?> targetType, Object property) {
            if (targetType == null || property == null) {
                return null;
            }
            if (targetType == Object.class || targetType.isInstance(property)) {
                return property;
            }
            if (Collection.class.isAssignableFrom(targetType)) {
                return List.of(property);
            }
            if (targetType.isArray() && targetType.getComponentType().isInstance(property)) {
                Object array = Array.newInstance(targetType.getComponentType(), 1);
                Array.set(array, 0, property);
                return array;
            }
            if (Map.Entry.class.isAssignableFrom(targetType)) {
                return new AbstractMap.SimpleImmutableEntry<>("textures", property);
            }
            return null;
        }

        /**
         * Depth-first search for the first property object inside nested Optionals, collections,
         * maps and entries. An empty Optional or an empty collection yields null.
         */
        private Object extractFirstPropertyFromContainer(Object value) {
            if (value == null) {
                return null;
            }
            if (isPropertyObject(value)) {
                return value;
            }

            if (value instanceof Optional<?>) {
                Optional<?> optional = (Optional<?>) value;
                return extractFirstPropertyFromContainer(optional.orElse(null));
            }

            if (value instanceof Collection<?>) {
                Collection<?> collection = (Collection<?>) value;
                if (!collection.isEmpty()) {
                    for (Object element : collection) {
                        Object nested = extractFirstPropertyFromContainer(element);
                        if (nested != null) {
                            return nested;
                        }
                    }
                }
            }

            if (value instanceof Map<?, ?>) {
                Map<?, ?> map = (Map<?, ?>) value;

                // The "textures" key is tried before any other value, so the texture wins over
                // other properties when the map holds several.
                Object byName = map.get("textures");
                Object nested = extractFirstPropertyFromContainer(byName);
                if (nested != null) {
                    return nested;
                }

                for (Object mapValue : map.values()) {
                    Object nestedValue = extractFirstPropertyFromContainer(mapValue);
                    if (nestedValue != null) {
                        return nestedValue;
                    }
                }
            }

            if (value instanceof Map.Entry<?, ?>) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) value;
                return extractFirstPropertyFromContainer(entry.getValue());
            }

            return null;
        }

        /**
         * Reads a String by the first public no-arg method that returns one. Failing that, it
         * reads a declared field whose name is the method name without "get", lower-cased, e.g.
         * "getSignature" gives field "signature". Returns null when nothing matches or the value
         * is not a String.
         */
        private String readPropertyString(Object property, String... methodNames) {
            for (String methodName : methodNames) {
                try {
                    Method method = property.getClass().getMethod(methodName);
                    Object value = method.invoke(property);
                    if (value instanceof String) {
                        String string = (String) value;
                        return string;
                    }
                } catch (Exception ignored) {
                    // Try next method name.
                }
            }
            for (Field field : property.getClass().getDeclaredFields()) {
                for (String methodName : methodNames) {
                    if (!field.getName().equals(methodName.replace("get", "").toLowerCase(Locale.ROOT))) {
                        continue;
                    }
                    try {
                        field.setAccessible(true);
                        Object value = field.get(property);
                        if (value instanceof String) {
                            String string = (String) value;
                            return string;
                        }
                    } catch (Exception ignored) {
                        // Keep searching.
                    }
                }
            }
            return null;
        }

        private boolean isPropertyObject(Object value) {
            if (value == null || propertyClass == null) {
                return false;
            }
            if (propertyClass.isInstance(value)) {
                return true;
            }
            // Also matches by class name, so property objects of a class other than propertyClass
            // still count.
            String type = value.getClass().getName().toLowerCase(Locale.ROOT);
            return type.contains("authlib.properties.property");
        }

        private String describeTextureProperty(Object property) {
            if (property == null) {
                return "null";
            }
            // Logs only the value length and whether a signature exists, never the texture data
            // itself.
            return "type=" + property.getClass().getName()
                    + ", name=" + readPropertyString(property, "name", "getName")
                    + ", valueLen=" + length(readPropertyString(property, "value", "getValue"))
                    + ", hasSignature=" + (readPropertyString(property, "signature", "getSignature") != null);
        }

        /**
         * Debug text listing the container class and its put, add, get, remove and similar
         * methods, sorted and without duplicates.
         */
        private String describeProfilePropertiesApi(Object profileProperties) {
            if (profileProperties == null) {
                return "null";
            }
            String methods = Arrays.stream(profileProperties.getClass().getMethods())
                    .filter(method -> {
                        String n = method.getName();
                        return n.equals("put")
                                || n.equals("add")
                                || n.equals("putAll")
                                || n.equals("addAll")
                                || n.equals("replaceValues")
                                || n.equals("remove")
                                || n.equals("removeAll")
                                || n.equals("get")
                                || n.equals("clear");
                    })
                    .map(Method::toGenericString)
                    .distinct()
                    .sorted()
                    .collect(Collectors.joining(" || "));
            return "class=" + profileProperties.getClass().getName()
                    + ", methods=" + methods;
        }

        /**
         * A null string counts as length 0.
         */
        private int length(String value) {
            return value == null ? 0 : value.length();
        }

        /**
         * Sends a raw server packet through the player's connection, found by reflection. Every
         * failure, including no connection being found, is dropped silently.
         */
        private void sendPacket(Player player, Object packet) {
            if (packet == null) {
                return;
            }
            try {
                Object handle = invokeNoArgs(player, "getHandle");
                Object connection = null;

                for (Field field : handle.getClass().getFields()) {
                    // The first public field named "connection", or typed as the game packet
                    // listener, is used.
                    if (field.getName().equals("connection") || field.getType().getSimpleName().contains("ServerGamePacketListenerImpl")) {
                        connection = field.get(handle);
                        break;
                    }
                }

                if (connection == null) {
                    for (Method method : handle.getClass().getMethods()) {
                        if (method.getParameterCount() == 0
                                && method.getReturnType().getSimpleName().contains("ServerGamePacketListenerImpl")) {
                            connection = method.invoke(handle);
                            break;
                        }
                    }
                }
                if (connection == null) {
                    return;
                }

                for (Method method : connection.getClass().getMethods()) {
                    if (!method.getName().equals("send")) {
                        continue;
                    }
                    // The first single-argument send that accepts this packet is used. A
                    // two-argument send gets null as its second argument.
                    if (method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(packet)) {
                        method.invoke(connection, packet);
                        return;
                    }
                    if (method.getParameterCount() == 2 && method.getParameterTypes()[0].isInstance(packet)) {
                        method.invoke(connection, packet, null);
                        return;
                    }
                }
            } catch (Exception ignored) {
                // Packet delivery failures are ignored.
            }
        }

        /**
         * Tries the ProtocolLib rewrite first. If that declines or fails, the packet is sent raw
         * as built, without the texture rewrite.
         */
        private void sendPlayerInfoAddPacket(
                Player player,
                Object packet,
                Object serverPlayer,
                Map.Entry<String, String> textureOverride
        ) {
            // In textureOverride the key is the texture value and the value is its signature,
            // which may be null or blank.
            if (trySendPlayerInfoAddPacketViaProtocolLib(player, packet, serverPlayer, textureOverride)) {
                return;
            }
            sendPacket(player, packet);
        }

        private boolean trySendPlayerInfoAddPacketViaProtocolLib(
                Player player,
                Object packet,
                Object serverPlayer,
                Map.Entry<String, String> textureOverride
        ) {
            if (!shouldUseProtocolLibPlayerInfoRewrite()) {
                return false;
            }
            // A missing or blank texture value sends the packet down the raw path.
            if (player == null
                    || packet == null
                    || serverPlayer == null
                    || textureOverride == null
                    || textureOverride.getKey() == null
                    || textureOverride.getKey().isBlank()) {
                return false;
            }
            if (playerInfoUpdatePacketClass == null) {
                skinDebug("ProtocolLib rewrite skipped: playerInfoUpdatePacketClass unavailable.");
                return false;
            }
            if (!playerInfoUpdatePacketClass.isInstance(packet)) {
                skinDebug("ProtocolLib rewrite skipped: packet type is " + packet.getClass().getName()
                        + " (expected " + playerInfoUpdatePacketClass.getName() + ").");
                return false;
            }
            try {
                PacketContainer container = PacketContainer.fromPacket(packet);
                // readSafely returns null instead of throwing when the packet has no such field,
                // and that case leads to the synthesized entry below.
                List<PlayerInfoData> originalEntries = container.getPlayerInfoDataLists().readSafely(0);
                UUID expectedUuid = getEntityUuid(serverPlayer);

                if (originalEntries == null || originalEntries.isEmpty()) {
                    PlayerInfoData synthesized = synthesizeProtocolLibEntry(
                            null,
                            serverPlayer,
                            expectedUuid,
                            textureOverride
                    );
                    if (synthesized == null) {
                        skinDebug("ProtocolLib rewrite skipped: packet has no PlayerInfoData list and synthetic entry build failed.");
                        return false;
                    }
                    container.getPlayerInfoDataLists().write(0, List.of(synthesized));
                    // Passing false for filters sends the packet without running it through
                    // ProtocolLib's packet listeners.
                    protocolManager.sendServerPacket(player, container, false);
                    lastPlayerInfoAddDebug = "ProtocolLib synthesized PLAYER_INFO entry path, valueLen="
                            + textureOverride.getKey().length()
                            + ", hasSignature=" + (textureOverride.getValue() != null && !textureOverride.getValue().isBlank());
                    skinDebug("ProtocolLib player-info synthetic entry sent for viewer='" + player.getName()
                            + "', npcUuid=" + expectedUuid + ".");
                    return true;
                }

                // Null entries are counted but left out, so the list that is sent can be shorter
                // than the original.
                List<PlayerInfoData> rewrittenEntries = new ArrayList<>(originalEntries.size());
                int rewrittenCount = 0;
                int nullEntries = 0;
                for (PlayerInfoData entry : originalEntries) {
                    if (entry == null) {
                        nullEntries += 1;
                        continue;
                    }

                    UUID entryUuid = entry.getProfileId();
                    WrappedGameProfile entryProfile = entry.getProfile();
                    if (entryUuid == null && entryProfile != null) {
                        entryUuid = entryProfile.getUUID();
                    }

                    WrappedGameProfile texturedProfile = buildProtocolLibTexturedProfile(
                            entryProfile,
                            serverPlayer,
                            entryUuid == null ? expectedUuid : entryUuid,
                            textureOverride.getKey(),
                            textureOverride.getValue()
                    );

                    PlayerInfoData rebuilt = rebuildProtocolLibPlayerInfoEntry(
                            entry,
                            texturedProfile,
                            entryUuid == null ? expectedUuid : entryUuid,
                            serverPlayer
                    );
                    if (rebuilt != null) {
                        rewrittenEntries.add(rebuilt);
                        rewrittenCount += 1;
                    } else {
                        // An entry that could not be rebuilt is kept in its original form, so one
                        // failure does not drop it.
                        rewrittenEntries.add(entry);
                    }
                }

                // No entry could be rebuilt, so the whole list is replaced by one synthesized
                // entry for this NPC. Any other entries in the packet are lost.
                if (rewrittenCount <= 0) {
                    PlayerInfoData synthesized = synthesizeProtocolLibEntry(
                            null,
                            serverPlayer,
                            expectedUuid,
                            textureOverride
                    );
                    if (synthesized != null) {
                        container.getPlayerInfoDataLists().write(0, List.of(synthesized));
                        protocolManager.sendServerPacket(player, container, false);
                        lastPlayerInfoAddDebug = "ProtocolLib synthesized PLAYER_INFO fallback path, valueLen="
                                + textureOverride.getKey().length()
                                + ", hasSignature=" + (textureOverride.getValue() != null && !textureOverride.getValue().isBlank());
                        skinDebug("ProtocolLib player-info synthetic fallback sent for viewer='" + player.getName()
                                + "', npcUuid=" + expectedUuid
                                + ", originalEntries=" + originalEntries.size()
                                + ", nullEntries=" + nullEntries + ".");
                        return true;
                    }
                    skinDebug("ProtocolLib rewrite skipped: no rewrite candidates found (originalEntries="
                            + originalEntries.size() + ", nullEntries=" + nullEntries + ").");
                    return false;
                }

                container.getPlayerInfoDataLists().write(0, rewrittenEntries);
                protocolManager.sendServerPacket(player, container, false);

                lastPlayerInfoAddDebug = "ProtocolLib cloned PLAYER_INFO rewrite path, valueLen="
                        + textureOverride.getKey().length()
                        + ", hasSignature=" + (textureOverride.getValue() != null && !textureOverride.getValue().isBlank())
                        + ", rewrittenEntries=" + rewrittenCount;
                skinDebug("ProtocolLib player-info packet override sent for viewer='" + player.getName()
                        + "', npcUuid=" + expectedUuid
                        + ", valueLen=" + textureOverride.getKey().length()
                        + ", hasSignature=" + (textureOverride.getValue() != null && !textureOverride.getValue().isBlank()) + ".");
                return true;
            } catch (Throwable throwable) {
                skinDebug("ProtocolLib player-info rewrite failed for viewer='" + player.getName() + "': "
                        + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
                return false;
            }
        }

        /**
         * Builds the profile that carries the texture. Profile sources are tried in order: a copy
         * of an existing profile with this texture value, then the two create methods. If all of
         * them fail, a profile with identity only is returned.
         */
        private WrappedGameProfile buildProtocolLibTexturedProfile(
                WrappedGameProfile sourceProfile,
                Object serverPlayer,
                UUID fallbackUuid,
                String textureValue,
                String textureSignature
        ) {
            Object runtimeProfile = resolveServerPlayerProfile(serverPlayer);
            // A UUID passed in wins over the one read from the runtime profile.
            UUID targetUuid = fallbackUuid != null ? fallbackUuid : extractProfileUuid(runtimeProfile, serverPlayer);
            String runtimeName = extractProfileName(runtimeProfile, serverPlayer);
            String targetName = runtimeName;
            // A non-blank name from the packet's own profile wins over the runtime name.
            if (sourceProfile != null && sourceProfile.getName() != null && !sourceProfile.getName().isBlank()) {
                targetName = sourceProfile.getName();
            }

            // With no UUID at all, a random one is used, so the profile will not match any entity.
            UUID effectiveUuid = targetUuid == null ? UUID.randomUUID() : targetUuid;
            // A blank or missing name is replaced by a fixed default, so the profile never has an
            // empty name.
            String effectiveName = (targetName == null || targetName.isBlank()) ? "FoNPC" : targetName;

            Object nmsProfile = null;
            Object sourceNmsProfile = resolveSourceGameProfileForTextureValue(textureValue);
            if (sourceNmsProfile != null) {
                Object copyTarget = createGameProfile(effectiveUuid, effectiveName);
                if (copyTarget != null && copyProfilePropertiesExact12110(copyTarget, sourceNmsProfile)) {
                    nmsProfile = copyTarget;
                }
            }
            if (nmsProfile == null) {
                nmsProfile = createGameProfileWithTextureExact(effectiveUuid, effectiveName, textureValue, textureSignature);
            }
            if (nmsProfile == null) {
                nmsProfile = createGameProfileWithTexture(effectiveUuid, effectiveName, textureValue, textureSignature);
            }

            if (nmsProfile != null) {
                try {
                    return WrappedGameProfile.fromHandle(nmsProfile);
                } catch (Exception ignored) {
                    // Fall back to constructor-based profile wrapper.
                }
            }

            // Fallback still carries identity, though textures may be lost.
            return new WrappedGameProfile(effectiveUuid, effectiveName);
        }

        private EnumWrappers.NativeGameMode resolveProtocolLibGameMode(Object serverPlayer) {
            Object gameType = resolveGameType(serverPlayer);
            if (gameType != null) {
                // The game type's text is upper-cased to match enum names, e.g. "creative" gives
                // CREATIVE. Anything unknown falls back to SURVIVAL.
                String normalized = gameType.toString().trim().toUpperCase(Locale.ROOT);
                for (EnumWrappers.NativeGameMode mode : EnumWrappers.NativeGameMode.values()) {
                    if (mode.name().equals(normalized)) {
                        return mode;
                    }
                }
            }
            return EnumWrappers.NativeGameMode.SURVIVAL;
        }

        private WrappedChatComponent resolveProtocolLibDisplayName(Object serverPlayer) {
            Object displayName = resolveDisplayNameComponent(serverPlayer);
            if (displayName != null) {
                try {
                    return WrappedChatComponent.fromHandle(displayName);
                } catch (Exception ignored) {
                    // Try profile-name fallback.
                }
            }
            Object runtimeProfile = resolveServerPlayerProfile(serverPlayer);
            String fallbackName = extractProfileName(runtimeProfile, serverPlayer);
            // The same fixed default name is used when the profile has no usable name.
            return WrappedChatComponent.fromText(fallbackName == null || fallbackName.isBlank() ? "FoNPC" : fallbackName);
        }

        /**
         * Builds a player-info entry for the NPC from scratch. It returns null when there is no
         * server player, no texture value, or no constructor that works.
         */
        private PlayerInfoData synthesizeProtocolLibEntry(
                PlayerInfoData source,
                Object serverPlayer,
                UUID fallbackUuid,
                Map.Entry<String, String> textureOverride
        ) {
            if (serverPlayer == null || textureOverride == null
                    || textureOverride.getKey() == null
                    || textureOverride.getKey().isBlank()) {
                return null;
            }
            UUID profileId = fallbackUuid == null ? getEntityUuid(serverPlayer) : fallbackUuid;
            WrappedGameProfile texturedProfile = buildProtocolLibTexturedProfile(
                    source == null ? null : source.getProfile(),
                    serverPlayer,
                    profileId,
                    textureOverride.getKey(),
                    textureOverride.getValue()
            );
            if (texturedProfile == null) {
                return null;
            }
            // A source entry, if given, is rebuilt first so its own fields are kept. A bare new
            // entry is made only when that fails.
            if (source != null) {
                PlayerInfoData rebuilt = rebuildProtocolLibPlayerInfoEntry(source, texturedProfile, profileId, serverPlayer);
                if (rebuilt != null) {
                    return rebuilt;
                }
            }
            try {
                return new PlayerInfoData(
                        profileId,
                        resolvePlayerInfoLatency(serverPlayer),
                        resolvePlayerInfoListedFlag(serverPlayer),
                        resolveProtocolLibGameMode(serverPlayer),
                        texturedProfile,
                        resolveProtocolLibDisplayName(serverPlayer)
                );
            } catch (Exception ignored) {
                return null;
            }
        }

        private PlayerInfoData rebuildProtocolLibPlayerInfoEntry(
                PlayerInfoData source,
                WrappedGameProfile texturedProfile,
                UUID fallbackProfileId,
                Object serverPlayer
        ) {
            if (source == null || texturedProfile == null) {
                return null;
            }
            // Fields from the source entry win. The server player fills in only what the source
            // lacks.
            UUID profileId = source.getProfileId() != null ? source.getProfileId() : fallbackProfileId;
            int latency = source.getLatency();
            boolean listed = source.isListed();
            EnumWrappers.NativeGameMode gameMode = source.getGameMode() != null
                    ? source.getGameMode()
                    : resolveProtocolLibGameMode(serverPlayer);
            WrappedChatComponent displayName = source.getDisplayName() != null
                    ? source.getDisplayName()
                    : resolveProtocolLibDisplayName(serverPlayer);
            WrappedRemoteChatSessionData remoteChat = source.getRemoteChatSessionData();
            WrappedProfilePublicKey.WrappedProfileKeyData keyData = source.getProfileKeyData();

            // Prefer constructors that keep the listed flag and session metadata.
            try {
                if (remoteChat != null) {
                    return new PlayerInfoData(
                            profileId,
                            latency,
                            listed,
                            gameMode,
                            texturedProfile,
                            displayName,
                            remoteChat
                    );
                }
            } catch (Exception ignored) {
                // Try next constructor.
            }
            try {
                if (keyData != null) {
                    return new PlayerInfoData(
                            profileId,
                            latency,
                            listed,
                            gameMode,
                            texturedProfile,
                            displayName,
                            keyData
                    );
                }
            } catch (Exception ignored) {
                // Try next constructor.
            }
            try {
                return new PlayerInfoData(
                        profileId,
                        latency,
                        listed,
                        gameMode,
                        texturedProfile,
                        displayName
                );
            } catch (Exception ignored) {
                // Fall back to the older constructors below.
            }
            try {
                if (keyData != null) {
                    return new PlayerInfoData(
                            texturedProfile,
                            latency,
                            gameMode,
                            displayName,
                            keyData
                    );
                }
            } catch (Exception ignored) {
                // Final fallback below.
            }
            try {
                return new PlayerInfoData(
                        texturedProfile,
                        latency,
                        gameMode,
                        displayName
                );
            } catch (Exception ignored) {
                return null;
            }
        }

        private Object buildPlayerInfoAddPacket(Object serverPlayer) {
            // No texture override and no third argument, so the packet is built from the server
            // player's own profile.
            return buildPlayerInfoAddPacket(serverPlayer, null, null);
        }

        private Object buildPlayerInfoAddPacket(Object serverPlayer, Map.Entry<String, String> textureOverride) {
            return buildPlayerInfoAddPacket(serverPlayer, textureOverride, null);
        }

    }
}
