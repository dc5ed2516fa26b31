package me.norrerio.foNPC.visual;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class NpcVisualManager {

    /**
     * Reflective handles to server internals. builtInRegistriesClass and serverPlayerClass may be
     * null, and the code checks them before use.
     */
    private static final class NmsAccess {
        private final Class<?> serverPlayerClass;
        private final Class<?> builtInRegistriesClass;
        private final Class<?> playerInfoUpdatePacketClass;

        /**
         * The element type a collection parameter expects, as far as it can be inferred; UNKNOWN
         * means both kinds are tried.
         */
        private enum PlayerInfoCollectionKind {
            ENTRY,
            SERVER_PLAYER,
            UNKNOWN
        }

        // Tries the attribute as given, then its unwrapped value, then the value wrapped as a registry holder.
        private Object resolveAttributeInstance(Object entity, Object attribute) {
            if (entity != null && attribute != null) {
                Object attributeCandidate = attribute;
                Object resolved = resolveAttributeInstanceDirect(entity, attributeCandidate);
                if (resolved != null) {
                    return resolved;
                }
                // If value() yields null, the candidate stays the original attribute, and the
                // holder step below wraps that instead.
                Object unwrapped = invokeNullable(attribute, "value");
                if (unwrapped != null) {
                    attributeCandidate = unwrapped;
                }
                resolved = resolveAttributeInstanceDirect(entity, attributeCandidate);
                if (resolved != null) {
                    return resolved;
                }
                // The holder form is tried last and only when the registry can produce one.
                Object holder = wrapAttributeAsHolder(attributeCandidate);
                if (holder != null) {
                    resolved = resolveAttributeInstanceDirect(entity, holder);
                    if (resolved != null) {
                        return resolved;
                    }
                }
                return null;
            }
            return null;
        }

        private Object resolveAttributeInstanceDirect(Object entity, Object attribute) {
            // Only public one-argument getAttribute overloads whose parameter accepts the given
            // value are tried. A null result or an exception moves on to the next overload.
            // getMethods order is not fixed, so with several accepting overloads the one that
            // answers first can vary.
            for (Method method : entity.getClass().getMethods()) {
                if (method.getName().equals("getAttribute") && method.getParameterCount() == 1) {
                    Class<?> parameterType = method.getParameterTypes()[0];
                    if (parameterType.isInstance(attribute)) {
                        try {
                            Object out = method.invoke(entity, attribute);
                            if (out == null) {
                                continue;
                            }
                            return out;
                        } catch (Exception ignored) {
                            // try the next overload
                        }
                    }
                }
            }
            return null;
        }

        private Object readStaticField(Class<?> holder, String fieldName) {
            if (holder == null) {
                return null;
            }
            try {
                Field field = holder.getField(fieldName);
                return field.get(null);
            } catch (Exception ignored) {
                return null;
            }
        }

        private Object wrapAttributeAsHolder(Object attribute) {
            if (attribute != null && builtInRegistriesClass != null) {
                // getField finds public fields only, including inherited ones; any failure yields
                // null and ends the wrap attempt.
                Object registry = readStaticField(builtInRegistriesClass, "ATTRIBUTE");
                if (registry == null) {
                    return null;
                }
                // Only one-argument methods with one of these four names and a compatible
                // parameter are tried; a null result or an exception tries the next one.
                for (Method method : registry.getClass().getMethods()) {
                    if (method.getParameterCount() == 1) {
                        String name = method.getName();
                        if (name.equals("wrapAsHolder") || name.equals("holder") || name.equals("getHolder")
                                || name.equals("getHolderOrThrow")) {
                            Class<?> parameterType = method.getParameterTypes()[0];
                            if (parameterType.isInstance(attribute)) {
                                try {
                                    Object out = method.invoke(registry, attribute);
                                    // An Optional is unwrapped. An empty one ends the search with
                                    // null instead of trying the remaining names.
                                    if (out instanceof Optional<?> optional) {
                                        return optional.orElse(null);
                                    }
                                    if (out == null) {
                                        continue;
                                    }
                                    return out;
                                } catch (Exception ignored) {
                                    // try the next candidate method
                                }
                            }
                        }
                    }
                }
                return null;
            }
            return null;
        }

        /**
         * Null, blank or malformed input yields null instead of throwing; surrounding whitespace
         * is ignored, so " <uuid> " still parses.
         */
        private UUID parseUuid(String input) {
            if (input != null && !input.isBlank()) {
                try {
                    return UUID.fromString(input.trim());
                } catch (IllegalArgumentException ignored) {
                    return null;
                }
            }
            return null;
        }

        /**
         * Never throws: every skip or failure appends one line to attempts and returns null, so
         * the caller can move on to the next candidate. Methods are invoked with a null receiver,
         * so only static ones can succeed; an instance method fails and is recorded.
         */
        private Object invokePlayerInfoFactorySafe(Method method, Object serverPlayer, Object viewerServerPlayer,
                List<Object> serverPlayers, List<Object> entries, List<String> attempts,
                boolean allowServerPlayerOverride, boolean requireEntryOverride) {
            try {
                Class<?>[] params = method.getParameterTypes();
                // A no-argument factory cannot receive the player or entries, so it is never
                // called.
                if (params.length == 0) {
                    attempts.add("skip static " + method + " (no args)");
                    return null;
                }
                if (params.length == 1) {
                    if (params[0].isInstance(serverPlayer)) {
                        // This guard recurs throughout: when entries exist and an entry override
                        // is required but a server-player override is not allowed, every path that
                        // would pass server players is skipped. The packet can then only be built
                        // from the entries. With empty entries the guard never blocks.
                        if (requireEntryOverride && !allowServerPlayerOverride && !entries.isEmpty()) {
                            attempts.add("skip static " + method + " (requires profile-override entry)");
                            return null;
                        }
                        return method.invoke(null, serverPlayer);
                    }
                    if (Collection.class.isAssignableFrom(params[0])) {
                        PlayerInfoCollectionKind kind = inferPlayerInfoCollectionKind(method, 0);
                        if (kind == PlayerInfoCollectionKind.SERVER_PLAYER) {
                            if (requireEntryOverride && !allowServerPlayerOverride && !entries.isEmpty()) {
                                attempts.add("skip static " + method
                                        + " (server-player collection blocks profile override)");
                                return null;
                            }
                            return method.invoke(null, serverPlayers);
                        }
                        // ENTRY with empty entries matches no branch and ends in the skip below
                        // rather than trying server players.
                        if (kind == PlayerInfoCollectionKind.ENTRY && !entries.isEmpty()) {
                            return method.invoke(null, entries);
                        }
                        // For an unknown element type the entries are tried first and the server
                        // players second, so a working entry-based call always wins over a
                        // player-based one.
                        if (kind == PlayerInfoCollectionKind.UNKNOWN) {
                            if (!entries.isEmpty()) {
                                Object fromEntries = invokeFactoryWithSingleCollection(method, entries, attempts,
                                        "entries");
                                if (fromEntries != null) {
                                    return fromEntries;
                                }
                            }
                            if (requireEntryOverride && !allowServerPlayerOverride && !entries.isEmpty()) {
                                attempts.add("skip static " + method + " (unknown collection; forcing entry override)");
                                return null;
                            }
                            Object fromPlayers = invokeFactoryWithSingleCollection(method, serverPlayers, attempts,
                                    "serverPlayers");
                            if (fromPlayers != null) {
                                return fromPlayers;
                            }
                        }
                        attempts.add("skip static " + method + " (collection kind=" + kind + ")");
                        return null;
                    }
                    attempts.add("skip static " + method + " (unsupported single param)");
                    return null;
                }
                if (params.length == 2) {
                    int collectionIndex = Collection.class.isAssignableFrom(params[0]) ? 0
                            : Collection.class.isAssignableFrom(params[1]) ? 1 : -1;
                    if (collectionIndex != -1) {
                        int viewerIndex = collectionIndex == 0 ? 1 : 0;
                        Class<?> viewerType = params[viewerIndex];
                        String viewerTypeName = viewerType.getName();
                        // && binds tighter than ||, so the "server.level" name test applies only
                        // to the assignable-from-ServerPlayer clause; the exact-class and name
                        // matches stand alone. A null serverPlayerClass disables this viewer path
                        // entirely.
                        boolean expectsViewerServerPlayer = serverPlayerClass != null
                                && (viewerType.equals(serverPlayerClass) || viewerTypeName.contains("ServerPlayer")
                                || viewerTypeName.contains("EntityPlayer")
                                || viewerType.isAssignableFrom(serverPlayerClass)
                                && viewerTypeName.contains("server.level"));
                        // A method with a collection parameter but no recognised viewer parameter
                        // falls through to the action-set check below. One whose viewer parameter
                        // is recognised never reaches that check, even when no usable viewer is
                        // given.
                        if (expectsViewerServerPlayer) {
                            if (viewerServerPlayer != null && viewerType.isInstance(viewerServerPlayer)) {
                                PlayerInfoCollectionKind kind = inferPlayerInfoCollectionKind(method, collectionIndex);
                                if (kind == PlayerInfoCollectionKind.SERVER_PLAYER) {
                                    if (requireEntryOverride && !allowServerPlayerOverride && !entries.isEmpty()) {
                                        attempts.add("skip static " + method
                                                + " (server-player collection blocks profile override)");
                                        return null;
                                    }
                                    Object fromPlayers = invokeFactoryWithCollectionAndViewer(method, collectionIndex,
                                            viewerIndex, serverPlayers, viewerServerPlayer, attempts, "serverPlayers");
                                    if (fromPlayers != null) {
                                        return fromPlayers;
                                    }
                                }
                                if (kind == PlayerInfoCollectionKind.ENTRY && !entries.isEmpty()) {
                                    Object fromEntries = invokeFactoryWithCollectionAndViewer(method, collectionIndex,
                                            viewerIndex, entries, viewerServerPlayer, attempts, "entries");
                                    if (fromEntries != null) {
                                        return fromEntries;
                                    }
                                }
                                if (kind == PlayerInfoCollectionKind.UNKNOWN) {
                                    if (!entries.isEmpty()) {
                                        Object fromEntries = invokeFactoryWithCollectionAndViewer(method,
                                                collectionIndex, viewerIndex, entries, viewerServerPlayer, attempts,
                                                "entries");
                                        if (fromEntries != null) {
                                            return fromEntries;
                                        }
                                    }
                                    if (requireEntryOverride && !allowServerPlayerOverride && !entries.isEmpty()) {
                                        attempts.add("skip static " + method
                                                + " (unknown collection; forcing entry override)");
                                        return null;
                                    }
                                    Object fromPlayers = invokeFactoryWithCollectionAndViewer(method, collectionIndex,
                                            viewerIndex, serverPlayers, viewerServerPlayer, attempts, "serverPlayers");
                                    if (fromPlayers != null) {
                                        return fromPlayers;
                                    }
                                }
                                attempts.add("skip static " + method + " (collection+viewer kind=" + kind + ")");
                                return null;
                            }
                            attempts.add("skip static " + method + " (viewer server-player unavailable)");
                            return null;
                        }
                    }
                }
                if (params.length == 2 && Collection.class.isAssignableFrom(params[1])) {
                    // Reached when the second parameter is a collection but the first is not a
                    // recognised viewer; the first argument must be an action set.
                    Object firstArg = buildActionSet(params[0]);
                    if (firstArg == null) {
                        attempts.add("skip static " + method + " (unsupported first param)");
                        return null;
                    }
                    PlayerInfoCollectionKind kind = inferPlayerInfoCollectionKind(method, 1);
                    if (kind == PlayerInfoCollectionKind.SERVER_PLAYER) {
                        if (requireEntryOverride && !allowServerPlayerOverride && !entries.isEmpty()) {
                            attempts.add("skip static " + method + " (server-player collection blocks profile override)");
                            return null;
                        }
                        // The action set here comes from buildActionSet, so it holds ADD_PLAYER,
                        // UPDATE_DISPLAY_NAME and UPDATE_LISTED where present.
                        return method.invoke(null, firstArg, serverPlayers);
                    }
                    if (kind == PlayerInfoCollectionKind.ENTRY && !entries.isEmpty()) {
                        return method.invoke(null, firstArg, entries);
                    }
                    if (kind == PlayerInfoCollectionKind.UNKNOWN) {
                        if (!entries.isEmpty()) {
                            Object fromEntries = invokeFactoryWithActionAndCollection(method, firstArg, entries,
                                    attempts, "entries");
                            if (fromEntries != null) {
                                return fromEntries;
                            }
                        }
                        if (requireEntryOverride && !allowServerPlayerOverride && !entries.isEmpty()) {
                            attempts.add("skip static " + method + " (unknown collection; forcing entry override)");
                            return null;
                        }
                        Object fromPlayers = invokeFactoryWithActionAndCollection(method, firstArg, serverPlayers,
                                attempts, "serverPlayers");
                        if (fromPlayers != null) {
                            return fromPlayers;
                        }
                    }
                    attempts.add("skip static " + method + " (collection kind=" + kind + ")");
                    return null;
                }
                attempts.add("skip static " + method + " (unsupported parameter count)");
                return null;
            } catch (Exception exception) {
                attempts.add("factory-fail " + method + " -> " + exception.getClass().getSimpleName() + ":"
                        + exception.getMessage());
                return null;
            }
        }

        /**
         * Arguments are placed by index, so the collection and the viewer may come in either order
         * in the signature.
         */
        private Object invokeFactoryWithCollectionAndViewer(Method method, int collectionIndex, int viewerIndex,
                Collection<?> values, Object viewerServerPlayer, List<String> attempts, String label) {
            try {
                Object[] args = new Object[2];
                args[collectionIndex] = values;
                args[viewerIndex] = viewerServerPlayer;
                return method.invoke(null, args);
            } catch (Exception exception) {
                attempts.add("factory-collection-viewer-fail " + method + " using " + label + " -> "
                        + exception.getClass().getSimpleName() + ":" + exception.getMessage());
                return null;
            }
        }

        /**
         * Failures are logged with the label naming which collection was tried, so a later
         * successful fallback still leaves a trace.
         */
        private Object invokeFactoryWithSingleCollection(Method method, Collection<?> values, List<String> attempts,
                String label) {
            try {
                return method.invoke(null, values);
            } catch (Exception exception) {
                attempts.add("factory-collection-fail " + method + " using " + label + " -> "
                        + exception.getClass().getSimpleName() + ":" + exception.getMessage());
                return null;
            }
        }

        private Object invokeFactoryWithActionAndCollection(Method method, Object firstArg, Collection<?> values,
                List<String> attempts, String label) {
            try {
                return method.invoke(null, firstArg, values);
            } catch (Exception exception) {
                attempts.add("factory-action-collection-fail " + method + " using " + label + " -> "
                        + exception.getClass().getSimpleName() + ":" + exception.getMessage());
                return null;
            }
        }

        /**
         * Same contract as the factory variant: null plus an attempts line on any skip or failure.
         * The single-parameter collection check comes before the server-player check, so a
         * parameter type that is both is fed a collection.
         */
        private Object invokePlayerInfoConstructorSafe(Constructor<?> constructor, Object serverPlayer,
                List<Object> serverPlayers, List<Object> entries, List<String> attempts,
                boolean allowServerPlayerOverride, boolean requireEntryOverride) {
            try {
                Class<?>[] params = constructor.getParameterTypes();
                if (params.length == 1) {
                    if (Collection.class.isAssignableFrom(params[0])) {
                        PlayerInfoCollectionKind kind = inferPlayerInfoCollectionKind(constructor, 0);
                        if (kind == PlayerInfoCollectionKind.SERVER_PLAYER) {
                            if (requireEntryOverride && !allowServerPlayerOverride && !entries.isEmpty()) {
                                attempts.add("skip ctor " + constructor
                                        + " (server-player collection blocks profile override)");
                                return null;
                            }
                            return constructor.newInstance(serverPlayers);
                        }
                        if (kind == PlayerInfoCollectionKind.ENTRY && !entries.isEmpty()) {
                            return constructor.newInstance(entries);
                        }
                        if (kind == PlayerInfoCollectionKind.UNKNOWN) {
                            if (!entries.isEmpty()) {
                                Object fromEntries = invokeConstructorWithCollection(constructor, entries, attempts,
                                        "entries");
                                if (fromEntries != null) {
                                    return fromEntries;
                                }
                            }
                            if (requireEntryOverride && !allowServerPlayerOverride && !entries.isEmpty()) {
                                attempts.add("skip ctor " + constructor
                                        + " (unknown collection; forcing entry override)");
                                return null;
                            }
                            Object fromPlayers = invokeConstructorWithCollection(constructor, serverPlayers, attempts,
                                    "serverPlayers");
                            if (fromPlayers != null) {
                                return fromPlayers;
                            }
                        }
                        attempts.add("skip ctor " + constructor + " (collection kind=" + kind + ")");
                        return null;
                    }
                    // A lone server player carries no entry, hence the same override guard.
                    if (params[0].isInstance(serverPlayer)) {
                        if (requireEntryOverride && !allowServerPlayerOverride && !entries.isEmpty()) {
                            attempts.add("skip ctor " + constructor + " (requires profile-override entry)");
                            return null;
                        }
                        return constructor.newInstance(serverPlayer);
                    }
                    attempts.add("skip ctor " + constructor + " (unsupported single param)");
                    return null;
                }
                // Uses only the first entry; any further entries are not passed to this
                // constructor shape.
                if (params.length == 2 && EnumSet.class.isAssignableFrom(params[0]) && !entries.isEmpty()) {
                    Object firstEntry = entries.get(0);
                    if (params[1].isInstance(firstEntry)) {
                        // The action set is built from the first parameter type, so a non-set type
                        // there ends in a skip.
                        Object actionSet = buildActionSet(params[0]);
                        if (actionSet == null) {
                            attempts.add("skip ctor " + constructor + " (could not resolve action set)");
                            return null;
                        }
                        return constructor.newInstance(actionSet, firstEntry);
                    }
                }
                if (params.length == 2 && Collection.class.isAssignableFrom(params[1])) {
                    Object firstArg = buildActionSet(params[0]);
                    if (firstArg == null) {
                        attempts.add("skip ctor " + constructor + " (unsupported first param)");
                        return null;
                    }
                    PlayerInfoCollectionKind kind = inferPlayerInfoCollectionKind(constructor, 1);
                    if (kind == PlayerInfoCollectionKind.SERVER_PLAYER) {
                        if (requireEntryOverride && !allowServerPlayerOverride && !entries.isEmpty()) {
                            attempts.add("skip ctor " + constructor
                                    + " (server-player collection blocks profile override)");
                            return null;
                        }
                        return constructor.newInstance(firstArg, serverPlayers);
                    }
                    if (kind == PlayerInfoCollectionKind.ENTRY && !entries.isEmpty()) {
                        return constructor.newInstance(firstArg, entries);
                    }
                    if (kind == PlayerInfoCollectionKind.UNKNOWN) {
                        if (!entries.isEmpty()) {
                            Object fromEntries = invokeConstructorWithActionAndCollection(constructor, firstArg,
                                    entries, attempts, "entries");
                            if (fromEntries != null) {
                                return fromEntries;
                            }
                        }
                        if (requireEntryOverride && !allowServerPlayerOverride && !entries.isEmpty()) {
                            attempts.add("skip ctor " + constructor + " (unknown collection; forcing entry override)");
                            return null;
                        }
                        Object fromPlayers = invokeConstructorWithActionAndCollection(constructor, firstArg,
                                serverPlayers, attempts, "serverPlayers");
                        if (fromPlayers != null) {
                            return fromPlayers;
                        }
                    }
                    attempts.add("skip ctor " + constructor + " (collection kind=" + kind + ")");
                    return null;
                }
                // The action is ADD_PLAYER if present, otherwise the first declared constant of
                // that enum.
                if (params.length == 2 && params[0].isEnum() && params[1].isInstance(serverPlayer)) {
                    if (requireEntryOverride && !allowServerPlayerOverride && !entries.isEmpty()) {
                        attempts.add("skip ctor " + constructor + " (enum+serverplayer blocks profile override)");
                        return null;
                    }
                    Object action = choosePlayerInfoAction(params[0], "ADD_PLAYER");
                    if (action == null) {
                        attempts.add("skip ctor " + constructor + " (could not resolve action enum)");
                        return null;
                    }
                    return constructor.newInstance(action, serverPlayer);
                }
                attempts.add("skip ctor " + constructor + " (unsupported parameter count)");
                return null;
            } catch (Exception exception) {
                attempts.add("ctor-fail " + constructor + " -> " + exception.getClass().getSimpleName() + ":"
                        + exception.getMessage());
                return null;
            }
        }

        /**
         * Same as the factory helper: null plus a labelled attempts line on failure.
         */
        private Object invokeConstructorWithCollection(Constructor<?> constructor, Collection<?> values,
                List<String> attempts, String label) {
            try {
                return constructor.newInstance(values);
            } catch (Exception exception) {
                attempts.add("ctor-collection-fail " + constructor + " using " + label + " -> "
                        + exception.getClass().getSimpleName() + ":" + exception.getMessage());
                return null;
            }
        }

        private Object invokeConstructorWithActionAndCollection(Constructor<?> constructor, Object actionSet,
                Collection<?> values, List<String> attempts, String label) {
            try {
                return constructor.newInstance(actionSet, values);
            } catch (Exception exception) {
                attempts.add("ctor-action-collection-fail " + constructor + " using " + label + " -> "
                        + exception.getClass().getSimpleName() + ":" + exception.getMessage());
                return null;
            }
        }

        // Higher values mark constructor shapes that are tried first.
        private int playerInfoConstructorPriority(Constructor<?> constructor) {
            Class<?>[] params = constructor.getParameterTypes();
            // A plain Set also counts as an action set here, not only EnumSet.
            boolean actionSetFirst = params.length >= 1
                    && (EnumSet.class.isAssignableFrom(params[0]) || Set.class.isAssignableFrom(params[0]));
            // Ranking: action set plus one non-collection value is 5, action set plus collection
            // is 4, any other trailing collection is 3, a single collection is 2, enum plus server
            // player is 1, and everything else is 0. The checks run in this order, so a shape
            // matching several gets the first value.
            if (params.length == 2 && actionSetFirst && !Collection.class.isAssignableFrom(params[1])) {
                return 5;
            }
            if (params.length == 2 && actionSetFirst && Collection.class.isAssignableFrom(params[1])) {
                return 4;
            }
            if (params.length == 2 && Collection.class.isAssignableFrom(params[1])) {
                return 3;
            }
            if (params.length == 2 && params[0].isEnum() && serverPlayerClass != null
                    && params[1].isAssignableFrom(serverPlayerClass)) {
                return 1;
            }
            if (params.length == 1 && Collection.class.isAssignableFrom(params[0])) {
                return 2;
            }
            return 0;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private Object buildActionSet(Class<?> actionSetType) {
            // Accepts EnumSet, Set or any supertype of EnumSet, such as Collection or Object. Any
            // other type returns null, which callers treat as an unsupported first parameter.
            if (actionSetType.isAssignableFrom(EnumSet.class) || actionSetType.equals(EnumSet.class)
                    || actionSetType.equals(Set.class)) {
                // The action enum is the nested class named "Action" of the update packet class;
                // if none exists or it is not an enum, the result is null.
                Class<?> actionClass = Arrays.stream(playerInfoUpdatePacketClass.getDeclaredClasses())
                        .filter(inner -> inner.getSimpleName().equals("Action")).findFirst().orElse(null);
                if (actionClass != null && actionClass.isEnum()) {
                    EnumSet selected = EnumSet.noneOf((Class) actionClass);
                    addIfPresent(selected, actionClass, "ADD_PLAYER");
                    addIfPresent(selected, actionClass, "UPDATE_DISPLAY_NAME");
                    addIfPresent(selected, actionClass, "UPDATE_LISTED");
                    // Only constants that exist are added. If only ADD_PLAYER exists, the set is
                    // {ADD_PLAYER}. If none of the three exist, every constant is used so the set
                    // is never empty.
                    if (selected.isEmpty()) {
                        EnumSet<?> fallback = EnumSet.allOf((Class) actionClass);
                        return fallback;
                    }
                    return selected;
                }
            }
            return null;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private void addIfPresent(EnumSet set, Class<?> actionClass, String constant) {
            Object action = enumValue(actionClass, constant);
            if (action instanceof Enum<?> enumValue) {
                set.add(enumValue);
            }
        }

        /**
         * Returns the first preferred name that exists, else the first declared constant. Returns
         * null for a non-enum class or an enum with no constants.
         */
        private Object choosePlayerInfoAction(Class<?> actionEnumClass, String... preferredNames) {
            if (!actionEnumClass.isEnum()) {
                return null;
            }
            for (String preferred : preferredNames) {
                Object constant = enumValue(actionEnumClass, preferred);
                if (constant != null) {
                    return constant;
                }
            }
            Object[] constants = actionEnumClass.getEnumConstants();
            if (constants.length > 0) {
                return constants[0];
            }
            return null;
        }

        // Uses the generic parameter type first, then falls back to the executable's generic signature text.
        private PlayerInfoCollectionKind inferPlayerInfoCollectionKind(Executable executable, int parameterIndex) {
            Type[] genericTypes = executable.getGenericParameterTypes();
            // An out-of-range index skips the typed check and goes straight to the text scan.
            if (parameterIndex >= 0 && parameterIndex < genericTypes.length) {
                PlayerInfoCollectionKind fromType = inferPlayerInfoCollectionKind(genericTypes[parameterIndex]);
                if (fromType != PlayerInfoCollectionKind.UNKNOWN) {
                    return fromType;
                }
            }
            // The text scan covers the whole signature, not only the given parameter. So a
            // ServerPlayer anywhere in it, such as a viewer argument, yields SERVER_PLAYER. Entry
            // is checked first so that a signature naming both counts as ENTRY.
            String genericString = executable.toGenericString();
            if (genericString.contains("ClientboundPlayerInfoUpdatePacket$Entry")) {
                return PlayerInfoCollectionKind.ENTRY;
            }
            if (genericString.contains("ServerPlayer")) {
                return PlayerInfoCollectionKind.SERVER_PLAYER;
            }
            return PlayerInfoCollectionKind.UNKNOWN;
        }
    }
}
