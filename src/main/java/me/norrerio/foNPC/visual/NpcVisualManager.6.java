package me.norrerio.foNPC.visual;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import me.norrerio.foNPC.model.NpcPose;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public final class NpcVisualManager {

    private static final class NmsAccess {
        private final Class<?> poseClass;
        private final boolean preferExactNms12110Path;
        private boolean poseApiLogged;

        private Object createBlockPosForEntity(Object entity, Class<?> blockPosClass) {
            // floor rather than a plain cast, so negative coordinates round toward the lower
            // block: -0.5 gives -1, where (int) -0.5 would give 0.
            int x = (int) Math.floor(numericNoArg(entity, "getX", 0.0D));
            int y = (int) Math.floor(numericNoArg(entity, "getY", 0.0D));
            int z = (int) Math.floor(numericNoArg(entity, "getZ", 0.0D));
            // Uses the first public constructor taking three int or Integer parameters that
            // succeeds. Returns null if none exists or all of them throw.
            for (var constructor : blockPosClass.getConstructors()) {
                Class<?>[] params = constructor.getParameterTypes();
                if (params.length == 3
                        && (params[0] == int.class || params[0] == Integer.class)
                        && (params[1] == int.class || params[1] == Integer.class)
                        && (params[2] == int.class || params[2] == Integer.class)) {
                    try {
                        return constructor.newInstance(x, y, z);
                    } catch (Exception ignored) {
                    }
                }
            }
            return null;
        }

        /**
         * Returns false as soon as the entity data or the DATA_POSE accessor cannot be resolved.
         * Otherwise it reports the result of the set call.
         */
        private boolean forcePoseViaEntityData(Object entity, Object poseConstant) {
            if (entity == null || poseConstant == null) {
                return false;
            }
            Object entityData = invokeNullable(entity, "getEntityData");
            if (entityData == null) {
                return false;
            }
            Object poseAccessor = resolveEntityDataAccessor(entity.getClass(), "DATA_POSE");
            if (poseAccessor == null) {
                return false;
            }
            return invokeOptional(entityData, "set", poseAccessor, poseConstant);
        }

        private boolean forceSleepingPositionViaEntityData(Object entity, Object sleepingPos) {
            if (entity == null) {
                return false;
            }
            Object entityData = invokeNullable(entity, "getEntityData");
            if (entityData == null) {
                return false;
            }
            Object sleepingAccessor = resolveEntityDataAccessor(entity.getClass(),
                    "DATA_SLEEPING_POS_ID",
                    "DATA_SLEEPING_POS");
            if (sleepingAccessor == null) {
                return false;
            }
            // Try an Optional payload first, then fall back to the raw value.
            Optional<?> payload = sleepingPos == null
                    ? Optional.empty()
                    : Optional.of(sleepingPos);
            // When sleepingPos is null, the first attempt passes Optional.empty() and the second
            // passes a plain null. The raw write runs only if the Optional write returns false.
            return invokeOptional(entityData, "set", sleepingAccessor, payload)
                    || invokeOptional(entityData, "set", sleepingAccessor, sleepingPos);
        }

        /**
         * Returns null for a null class or an empty name list. Blank names in the list are
         * skipped.
         */
        private Object resolveEntityDataAccessor(Class<?> entityClass, String... preferredNames) {
            if (entityClass == null || preferredNames == null || preferredNames.length == 0) {
                return null;
            }
            for (Class<?> current = entityClass; current != null; current = current.getSuperclass()) {
                for (String preferredName : preferredNames) {
                    if (preferredName == null || preferredName.isBlank()) {
                        continue;
                    }
                    for (var field : current.getDeclaredFields()) {
                        if (!Modifier.isStatic(field.getModifiers())) {
                            continue;
                        }
                        String fieldName = field.getName();
                        // Matching is by exact name or substring, so a preferred name also hits
                        // any static field whose name merely contains it. The subclass is searched
                        // before its superclasses, and within each class the names are tried in
                        // the order given. The first non-null value found wins.
                        if (!fieldName.equals(preferredName) && !fieldName.contains(preferredName)) {
                            continue;
                        }
                        try {
                            field.setAccessible(true);
                            Object out = field.get(null);
                            if (out != null) {
                                return out;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Identity is checked first, then the enum name, then the string form. This lets constants
         * of two different enum types match by name. A null on either side is never a match.
         */
        private boolean poseMatches(Object currentPose, Object expectedPose) {
            if (currentPose == null || expectedPose == null) {
                return false;
            }
            if (currentPose == expectedPose) {
                return true;
            }
            if (currentPose instanceof Enum<?> currentEnum && expectedPose instanceof Enum<?> expectedEnum) {
                return currentEnum.name().equals(expectedEnum.name());
            }
            return String.valueOf(currentPose).equals(String.valueOf(expectedPose));
        }

        /**
         * Latches on the first call with a non-null entity; every later call returns at once.
         */
        private void logPoseApiIfNeeded(Object entity) {
            if (poseApiLogged || entity == null) {
                return;
            }
            poseApiLogged = true;
        }

        private Object resolvePoseConstant(NpcPose pose) {
            if (poseClass == null || !poseClass.isEnum()) {
                return null;
            }
            // A switch expression must cover every NpcPose constant, so adding a pose requires a
            // new case here. A null pose throws NullPointerException.
            return switch (pose) {
                case STANDING -> {
                    Object standing = enumValue(poseClass, "STANDING", "STAND");
                    if (standing != null) {
                        yield standing;
                    }
                    // Fall back to the first declared pose constant.
                    Object[] constants = poseClass.getEnumConstants();
                    // Yields null only when the pose enum declares no constants.
                    yield constants != null && constants.length > 0 ? constants[0] : null;
                }
                case CROUCHING -> {
                    Object crouching = enumValue(poseClass, "CROUCHING", "SNEAKING");
                    if (crouching != null) {
                        yield crouching;
                    }
                    // No exact constant found; attempt a fuzzy match.
                    yield findPoseByKeywords("CROUCH", "SNEAK");
                }
                case SWIMMING -> {
                    Object swimming = enumValue(poseClass, "SWIMMING", "SWIM");
                    if (swimming != null) {
                        yield swimming;
                    }
                    yield findPoseByKeywords("SWIM", "CRAWL");
                }
                case SLEEPING -> {
                    Object sleep = enumValue(poseClass, "SLEEPING", "SLEEP");
                    if (sleep != null) {
                        yield sleep;
                    }
                    yield findPoseByKeywords("SLEEP", "LAY", "LIE");
                }
                case SITTING -> {
                    Object sitting = enumValue(poseClass, "SITTING");
                    if (sitting != null) {
                        yield sitting;
                    }
                    yield findPoseByKeywords("SIT");
                }
            };
        }

        /**
         * Constants are scanned in declaration order, and each is tested against all keywords. The
         * first constant matching any keyword wins, not the first keyword. Matching is
         * case-insensitive under Locale.ROOT.
         */
        private Object findPoseByKeywords(String... keywords) {
            if (poseClass == null || !poseClass.isEnum() || keywords == null || keywords.length == 0) {
                return null;
            }
            Object[] constants = poseClass.getEnumConstants();
            if (constants == null) {
                return null;
            }
            for (Object constant : constants) {
                // The isEnum() check above guarantees every constant is an Enum.
                String constantName = ((Enum<?>) constant).name().toUpperCase(Locale.ROOT);
                for (String keyword : keywords) {
                    if (keyword != null && !keyword.isBlank()
                            && constantName.contains(keyword.toUpperCase(Locale.ROOT))) {
                        return constant;
                    }
                }
            }
            return null;
        }

        /**
         * Builds a one-line diagnostic of the entity's pose-related state. Pose values are shown
         * by enum name.
         */
        private String describePoseState(Object entity) {
            if (entity == null) {
                return "entity=null";
            }
            Object pose = invokeNullable(entity, "getPose");
            Object forcedPose = invokeNullable(entity, "getForcedPose");
            Object swimming = invokeNullable(entity, "isSwimming");
            Object crouching = invokeNullable(entity, "isShiftKeyDown");
            Object onFire = invokeNullable(entity, "isOnFire");
            return "pose=" + enumName(pose)
                    + ", forcedPose=" + enumName(forcedPose)
                    + ", swimming=" + swimming
                    + ", crouching=" + crouching
                    + ", onFire=" + onFire;
        }

        /**
         * Signature may be null. Only a non-blank value makes the data usable.
         */
        private record TexturePropertyData(String value, String signature) {
        }

        private record SleepApplyResult(boolean optionalApplied,
                                         boolean directApplied,
                                         boolean dataApplied) {
            /**
             * Shared all-false result, so callers need not allocate one when nothing was applied.
             */
            private static final SleepApplyResult NONE = new SleepApplyResult(false, false, false);
        }

        private String enumName(Object value) {
            if (value == null) {
                return "null";
            }
            if (value instanceof Enum<?> enumValue) {
                return enumValue.name();
            }
            return String.valueOf(value);
        }

        private boolean applyTextureUrlSkin(Object serverPlayer, String textureUrl) {
            Map.Entry<String, String> resolved = resolveTextureEntryFromSkinInput(textureUrl);
            return applyTextureEntry(serverPlayer, resolved);
        }

        private boolean applyPlayerProfileSkin(Object serverPlayer, String skinInput) {
            Map.Entry<String, String> resolved = resolveTextureEntryFromSkinInput(skinInput);
            return applyTextureEntry(serverPlayer, resolved);
        }

        private boolean applyBukkitProfileSkin(Object serverPlayer, PlayerProfile profile) {
            Map.Entry<String, String> resolved = resolveTextureEntryFromBukkitProfile(profile);
            return applyTextureEntry(serverPlayer, resolved);
        }

        private boolean copySkinFromViewer(Object targetServerPlayer, Player viewer) {
            Map.Entry<String, String> resolved = resolveTextureEntryFromViewer(viewer);
            return applyTextureEntry(targetServerPlayer, resolved);
        }

        /**
         * Returns null when no non-blank texture value was resolved. Otherwise the key is the
         * texture value and the value is the signature, which may be null.
         */
        private Map.Entry<String, String> resolveTextureEntryFromSkinInput(String skinInput) {
            TexturePropertyData data = resolveTextureDataFromSkinInput(skinInput);
            if (data == null || data.value == null || data.value.isBlank()) {
                return null;
            }
            return new AbstractMap.SimpleImmutableEntry<>(data.value, data.signature);
        }

        private Map.Entry<String, String> resolveTextureEntryFromSkinInputBlocking(String skinInput) {
            TexturePropertyData data = resolveTextureDataFromSkinInputBlocking(skinInput);
            if (data == null || data.value == null || data.value.isBlank()) {
                return null;
            }
            return new AbstractMap.SimpleImmutableEntry<>(data.value, data.signature);
        }

        private Map.Entry<String, String> resolveTextureEntryFromViewer(Player viewer) {
            TexturePropertyData data = resolveTextureDataFromViewer(viewer);
            if (data == null || data.value == null || data.value.isBlank()) {
                return null;
            }
            return new AbstractMap.SimpleImmutableEntry<>(data.value, data.signature);
        }

        private Map.Entry<String, String> resolveTextureEntryForViewer(Player viewer, String npcName, String skinArg) {
            if (skinArg == null || skinArg.isBlank()) {
                return null;
            }
            String trimmedArg = skinArg.trim();
            // "@mirror" is recognised case-insensitively after trimming.
            if (trimmedArg.equalsIgnoreCase("@mirror")) {
                return resolveTextureEntryFromViewer(viewer);
            }
            return resolveTextureEntryFromSkinInput(trimmedArg);
        }

        private CompletableFuture<PlayerProfile> buildProfileForViewer(Player viewer, String npcName, String skinArg) {
            if (skinArg == null || skinArg.isBlank()) {
                return CompletableFuture.completedFuture((PlayerProfile) null);
            }

            String trimmedArg = skinArg.trim();
            String normalizedName = sanitizeProfileNameForBukkit(npcName);

            if (trimmedArg.equalsIgnoreCase("@mirror")) {
                if (viewer == null) {
                    return CompletableFuture.completedFuture((PlayerProfile) null);
                }
                try {
                    // Each call uses a new random UUID, so two mirror profiles for the same NPC
                    // never share an id.
                    PlayerProfile profile = Bukkit.createPlayerProfile(UUID.randomUUID(), normalizedName);
                    PlayerTextures textures = viewer.getPlayerProfile().getTextures();
                    profile.setTextures(textures);
                    return CompletableFuture.completedFuture(profile);
                } catch (Exception exception) {
                    return CompletableFuture.failedFuture(exception);
                }
            }

            if (trimmedArg.startsWith("http://") || trimmedArg.startsWith("https://")) {
            try {
                PlayerProfile profile = Bukkit.createPlayerProfile(UUID.randomUUID(), normalizedName);

                PlayerTextures textures = profile.getTextures();
                textures.setSkin(new URL(trimmedArg));
                profile.setTextures(textures);

                return CompletableFuture.completedFuture(profile);
            } catch (MalformedURLException exception) {
                return CompletableFuture.failedFuture(exception);
            } catch (Exception exception) {
                return CompletableFuture.failedFuture(exception);
            }
        }

            try {
                // Input that parseUuid turns into a UUID is looked up by id. Everything else is
                // used as a player name, and invalid names end in a failed future through the
                // catch below.
                UUID explicitUuid = parseUuid(trimmedArg);
                if (explicitUuid != null) {
                    PlayerProfile profile = Bukkit.createPlayerProfile(explicitUuid);
                    return profile.update();
                }
                PlayerProfile profile = Bukkit.createPlayerProfile(trimmedArg);
                return profile.update();
            } catch (Exception exception) {
                return CompletableFuture.failedFuture(exception);
            }
        }

        /**
         * A result that is already there is returned without blocking. Otherwise this blocks the
         * calling thread for up to 4 seconds. A timeout, failure or interrupt is logged and yields
         * null, as does a future completed with null.
         */
        private PlayerProfile awaitProfile(CompletableFuture<PlayerProfile> future) {
            if (future == null) {
                return null;
            }
            try {
                // getNow throws if the future completed exceptionally. That is ignored here, and
                // get() below rethrows it so it is logged.
                PlayerProfile immediate = future.getNow(null);
                if (immediate != null) {
                    return immediate;
                }
            } catch (Exception ignored) {
            }
            try {
                return future.get(4L, TimeUnit.SECONDS);
            } catch (Exception exception) {
                skinDebug("buildProfileForViewer failed: " + exception.getClass().getSimpleName() + ":" + exception.getMessage());
                return null;
            }
        }

        /**
         * Trims the candidate, keeps only A-Z, a-z, 0-9 and _, and cuts the result to 16
         * characters. Empty input or input with no allowed characters becomes "FoNPC". For
         * example, "§aShop Keeper!" gives "aShopKeeper".
         */
        private String sanitizeProfileNameForBukkit(String candidate) {
            String value = candidate == null ? "" : candidate.trim();
            if (value.isEmpty()) {
                value = "FoNPC";
            }
            value = value.replaceAll("[^A-Za-z0-9_]", "");
            if (value.isBlank()) {
                value = "FoNPC";
            }
            if (value.length() > 16) {
                value = value.substring(0, 16);
            }
            return value;
        }

        private Map.Entry<String, String> resolveTextureEntryFromBukkitProfile(PlayerProfile profile) {
            TexturePropertyData data = resolveTextureDataFromBukkitProfile(profile);
            if (data == null || data.value == null || data.value.isBlank()) {
                return null;
            }
            return new AbstractMap.SimpleImmutableEntry<>(data.value, data.signature);
        }

        /**
         * Tries four strategies in a fixed order and stops at the first success. The entry key is
         * the texture value and the entry value is its signature, which may be null. A missing or
         * blank texture value returns false without trying any strategy.
         */
        private boolean applyTextureEntry(Object serverPlayer, Map.Entry<String, String> entry) {
            if (serverPlayer == null || entry == null || entry.getKey() == null || entry.getKey().isBlank()) {
                return false;
            }
            if (applyTextureEntryExact12110(serverPlayer, entry.getKey(), entry.getValue())) {
                return true;
            }
            if (applyTextureEntryToServerPlayerField(serverPlayer, entry.getKey(), entry.getValue())) {
                return true;
            }
            if (setGameProfileTexturesFancyStyle(serverPlayer, entry.getKey(), entry.getValue())) {
                return true;
            }
            boolean applied = setGameProfileTextures(serverPlayer, entry.getKey(), entry.getValue());
            return applied;
        }

        /**
         * Runs only when preferExactNms12110Path is set. It first tries copying from an online
         * source profile, then writes the texture into the player's current profile.
         */
        private boolean applyTextureEntryExact12110(Object serverPlayer, String textureValue, String textureSignature) {
            if (!preferExactNms12110Path || serverPlayer == null || textureValue == null || textureValue.isBlank()) {
                return false;
            }
            if (applyTextureEntryFromSourceProfileExact12110(serverPlayer, textureValue)) {
                return true;
            }
            Object profile = resolveServerPlayerProfile(serverPlayer);
            if (profile == null) {
                return false;
            }
            Object properties = resolveProfileProperties(profile);
            Object textureProperty = createTextureProperty(textureValue, textureSignature);
            if (properties == null || textureProperty == null) {
                return false;
            }

            // Existing textures are cleared before either write path below, so the new property is
            // not combined with a stale one.
            clearProfileProperty(properties, "textures");
            List<Object> values = List.of(textureProperty);
            Object immutableValues = tryCreateImmutableList(values);
            boolean wrote = false;

            // Overloads are tried in getMethods() order. For the value argument, the immutable
            // list is preferred, then the plain list, then an adapted value, then either list for
            // an Object parameter. A failing invoke is swallowed and the next overload is tried.
            for (Method method : properties.getClass().getMethods()) {
                if (!method.getName().equals("replaceValues") || method.getParameterCount() != 2) {
                    continue;
                }
                try {
                    Object key = adaptProfilePropertyKey(method.getParameterTypes()[0], "textures");
                    if (key == null) {
                        continue;
                    }
                    Object payload = null;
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
                    if (payload != null) {
                        method.invoke(properties, key, payload);
                        wrote = true;
                        break;
                    }
                } catch (Exception ignored) {
                }
            }

            if (!wrote) {
                wrote = putProfileProperty(properties, "textures", textureProperty);
            }
            // The profile is pushed back into the player only after a write succeeded; otherwise
            // the player is left untouched.
            if (wrote) {
                injectProfileIntoServerPlayer(serverPlayer, profile);
            }
            return wrote;
        }

        /**
         * Needs an online player whose identity matches the one derived from the texture value.
         * The replacement keeps the target's own UUID and name and takes only the properties from
         * the source.
         */
        private boolean applyTextureEntryFromSourceProfileExact12110(Object serverPlayer, String textureValue) {
            if (!preferExactNms12110Path || serverPlayer == null || textureValue == null || textureValue.isBlank()) {
                return false;
            }
            Object sourceProfile = resolveSourceGameProfileForTextureValue(textureValue);
            if (sourceProfile == null) {
                return false;
            }
            Object currentProfile = resolveServerPlayerProfile(serverPlayer);
            UUID targetUuid = extractProfileUuid(currentProfile, serverPlayer);
            String targetName = extractProfileName(currentProfile, serverPlayer);
            if (targetUuid == null || targetName == null || targetName.isBlank()) {
                return false;
            }
            Object replacement = createGameProfile(targetUuid, targetName);
            if (replacement == null) {
                return false;
            }
            if (!copyProfilePropertiesExact12110(replacement, sourceProfile)) {
                return false;
            }
            return injectProfileIntoServerPlayer(serverPlayer, replacement);
        }

        /**
         * Copies onto the given profile without injecting it anywhere; the caller owns the result.
         */
        private boolean applyTextureToProfileFromSourceExact12110(Object targetProfile, String textureValue) {
            if (!preferExactNms12110Path || targetProfile == null || textureValue == null || textureValue.isBlank()) {
                return false;
            }
            Object sourceProfile = resolveSourceGameProfileForTextureValue(textureValue);
            if (sourceProfile == null) {
                return false;
            }
            return copyProfilePropertiesExact12110(targetProfile, sourceProfile);
        }

        /**
         * Looks the player up by UUID first, then by a case-insensitive name match among online
         * players, taking the first match. Returns null whenever that player is offline.
         */
        private Object resolveSourceGameProfileForTextureValue(String textureValue) {
            Map.Entry<UUID, String> identity = resolveProfileIdentityFromTextureValue(textureValue);
            if (identity == null) {
                return null;
            }
            Player online = null;
            UUID profileUuid = identity.getKey();
            String profileName = identity.getValue();

            if (profileUuid != null) {
                online = Bukkit.getPlayer(profileUuid);
            }
            if (online == null && profileName != null && !profileName.isBlank()) {
                online = Bukkit.getOnlinePlayers().stream()
                        .filter(player -> player.getName().equalsIgnoreCase(profileName))
                        .findFirst()
                        .orElse(null);
            }
            if (online == null) {
                return null;
            }
            try {
                Object handle = invokeNoArgs(online, "getHandle");
                return resolveServerPlayerProfile(handle);
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * putAll copies every property of the source profile, not only textures. The per-property
         * textures put and the container replacement run only while nothing has been written yet.
         */
        private boolean copyProfilePropertiesExact12110(Object targetProfile, Object sourceProfile) {
            if (!preferExactNms12110Path || targetProfile == null || sourceProfile == null) {
                return false;
            }
            Object targetProperties = resolveProfileProperties(targetProfile);
            Object sourceProperties = resolveProfileProperties(sourceProfile);
            if (targetProperties == null || sourceProperties == null) {
                return false;
            }
            clearProfileProperty(targetProperties, "textures");
            boolean wrote = false;

            for (Method method : targetProperties.getClass().getMethods()) {
                if (!method.getName().equals("putAll") || method.getParameterCount() != 1) {
                    continue;
                }
                try {
                    if (method.getParameterTypes()[0].isInstance(sourceProperties)) {
                        method.invoke(targetProperties, sourceProperties);
                        wrote = true;
                        break;
                    }
                    if (method.getParameterTypes()[0] == Object.class) {
                        method.invoke(targetProperties, sourceProperties);
                        wrote = true;
                        break;
                    }
                } catch (Exception ignored) {
                }
            }

            if (!wrote) {
                List<Object> properties = extractTexturePropertiesFromProfile(sourceProfile);
                for (Object property : properties) {
                    wrote |= putProfileProperty(targetProperties, "textures", property);
                }
            }

            if (!wrote && copyProfilePropertiesContainerFallback(targetProfile, sourceProperties)) {
                wrote = true;
            }

            TexturePropertyData out = extractTextureProperty(targetProfile);
            // This also reports success when nothing was written but the target already exposes a
            // non-blank texture value.
            return wrote || (out != null && out.value != null && !out.value.isBlank());
        }

        /**
         * Tries to clone the source properties into a fresh writable map first. If no map can be
         * created or no putAll overload accepts the source, the source container object itself is
         * handed to the target profile.
         */
        private boolean copyProfilePropertiesContainerFallback(Object targetProfile, Object sourceProperties) {
            if (targetProfile == null || sourceProperties == null) {
                return false;
            }
            Object replacement = sourceProperties;
            Object writable = createWritablePropertyMap();
            if (writable != null) {
                boolean cloned = false;
                for (Method method : writable.getClass().getMethods()) {
                    if (!method.getName().equals("putAll") || method.getParameterCount() != 1) {
                        continue;
                    }
                    try {
                        if (method.getParameterTypes()[0].isInstance(sourceProperties)) {
                            method.invoke(writable, sourceProperties);
                            cloned = true;
                            break;
                        }
                        if (method.getParameterTypes()[0] == Object.class) {
                            method.invoke(writable, sourceProperties);
                            cloned = true;
                            break;
                        }
                    } catch (Exception ignored) {
                    }
                }
                if (cloned) {
                    replacement = writable;
                }
            }
            return setProfilePropertiesContainer(targetProfile, replacement);
        }

        /**
         * First edits the profile held in the field in place and re-injects it. Only if both
         * in-place writers fail is a new profile built from the same UUID and name.
         */
        private boolean applyTextureEntryToServerPlayerField(Object serverPlayer, String textureValue, String textureSignature) {
            if (serverPlayer == null || textureValue == null || textureValue.isBlank()) {
                return false;
            }
            Object directFieldProfile = resolveServerPlayerProfileField(serverPlayer);
            if (directFieldProfile == null) {
                return false;
            }
            boolean applied = applyTextureToProfileFancyStyle(directFieldProfile, textureValue, textureSignature);
            if (!applied) {
                applied = applyTextureToGameProfile(directFieldProfile, textureValue, textureSignature);
            }
            if (applied) {
                return injectProfileIntoServerPlayer(serverPlayer, directFieldProfile);
            }

            // Rebuild a fresh profile from the player's identity and inject it as the new field value.
            UUID uuid = extractProfileUuid(directFieldProfile, serverPlayer);
            String name = extractProfileName(directFieldProfile, serverPlayer);
            if (uuid == null || name == null || name.isBlank()) {
                return false;
            }
            // Replacements are tried in order: a profile built with the texture, then a blank
            // profile filled by the two writers, then the other texture-carrying constructor.
            Object replacement = createGameProfileWithTextureExact(uuid, name, textureValue, textureSignature);
            if (replacement != null) {
                return injectProfileIntoServerPlayer(serverPlayer, replacement);
            }
            replacement = createGameProfile(uuid, name);
            if (replacement != null) {
                boolean replacementApplied = applyTextureToProfileFancyStyle(replacement, textureValue, textureSignature)
                        || applyTextureToGameProfile(replacement, textureValue, textureSignature);
                if (replacementApplied) {
                    return injectProfileIntoServerPlayer(serverPlayer, replacement);
                }
            }
            replacement = createGameProfileWithTexture(uuid, name, textureValue, textureSignature);
            if (replacement == null) {
                return false;
            }
            return injectProfileIntoServerPlayer(serverPlayer, replacement);
        }
    }
}
