package me.norrerio.foNPC.visual;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public final class NpcVisualManager {
    private static final class NmsAccess {
        private final Class<?> propertyClass;
        private final HttpClient httpClient;
        /**
         * Keyed by the https-normalized texture URL; holds only signed results from MineSkin.
         */
        private final Map<String, TexturePropertyData> textureUrlCache = new ConcurrentHashMap<>();

        /**
         * Signature is null for payloads built locally from a URL.
         */
        private record TexturePropertyData(String value, String signature) {}

        // Builds a fresh game profile that already carries the given textures property.
        private Object createGameProfileWithTextureExact(UUID uuid, String profileName, String textureValue,
                String textureSignature) {
            // Signature may be null; a null UUID, a blank name or a blank texture value gives
            // null.
            if (uuid == null || profileName == null || profileName.isBlank()
                    || textureValue == null || textureValue.isBlank()) return null;

            Object profile = createGameProfile(uuid, profileName);
            if (profile == null) return null;

            Object properties = resolveProfileProperties(profile);
            Object textureProperty = createTextureProperty(textureValue, textureSignature);
            if (properties == null || textureProperty == null) return null;

            // If tryCreateImmutableList gives null, the plain list is passed instead.
            List<Object> values = List.of(textureProperty);
            Object immutableValues = tryCreateImmutableList(values);
            Object valuesArg = immutableValues != null ? immutableValues : values;
            boolean wrote = false;

            // Prefer replaceValues so the textures entry is swapped in one call.
            for (Method method : properties.getClass().getMethods()) {
                // Only two-argument overloads are tried; a failing or unadaptable overload moves
                // on to the next one.
                if (!method.getName().equals("replaceValues") || method.getParameterCount() != 2) continue;
                try {
                    Object callValues = valuesArg;
                    Class<?> valuesType = method.getParameterTypes()[1];
                    // When the list type doesn't fit the parameter, it is adapted; a null result
                    // skips this overload.
                    if (!valuesType.isInstance(callValues)) {
                        callValues = adaptProfilePropertyValues(valuesType, values);
                    }
                    if (callValues != null) {
                        method.invoke(properties, "textures", callValues);
                        wrote = true;
                        break;
                    }
                } catch (Exception ignored) {
                }
            }

            // Otherwise clear the key and put the single property.
            if (!wrote) {
                try {
                    for (Method method : properties.getClass().getMethods()) {
                        if (method.getName().equals("removeAll") && method.getParameterCount() == 1) {
                            // One try wraps both loops, so an exception from removeAll also skips
                            // the put below and leaves wrote false.
                            method.invoke(properties, "textures");
                            break;
                        }
                    }
                    for (Method method : properties.getClass().getMethods()) {
                        if (method.getName().equals("put") && method.getParameterCount() == 2) {
                            method.invoke(properties, "textures", textureProperty);
                            wrote = true;
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            // Last resort when neither property API accepted the write.
            if (!wrote) {
                applyTextureToProfileFancyStyle(profile, textureValue, textureSignature);
            }
            // Success is judged by reading the profile back, whichever path wrote; without a
            // textures property the caller gets null.
            return profileHasAnyTextureProperty(profile) ? profile : null;
        }

        // Tries several ways of writing the textures property, from the most direct to last-resort fallbacks.
        private boolean setGameProfileTextures(Object serverPlayer, String textureValue, String textureSignature) {
            // Without the resolved property class nothing can be built, so this returns false.
            if (this.propertyClass == null || textureValue == null || textureValue.isBlank()) return false;

            Object textureProperty = createTextureProperty(textureValue, textureSignature);
            if (textureProperty == null) return false;

            // Identity-based, not equals-based, and shared by both candidate calls so an object
            // reached from the server player is not walked again from its profile.
            Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
            boolean applied = applyTextureToProfileCandidate(serverPlayer, textureProperty, visited);

            Object gameProfile = resolveServerPlayerProfile(serverPlayer);
            if (gameProfile != null) {
                // Prefer direct hard replacement first.
                if (applyDirectGameProfileTextureWrite(gameProfile, textureProperty)) return true;

                // General path through the profile's property API.
                if (applyTextureToProfileCandidate(gameProfile, textureProperty, visited)) {
                    applied = true;
                } else {
                    // Clearing first keeps an older textures entry from staying beside the new one
                    // if put appends.
                    Object profileProperties = resolveProfileProperties(gameProfile);
                    if (profileProperties != null) {
                        clearProfileProperty(profileProperties, "textures");
                        if (putProfileProperty(profileProperties, "textures", textureProperty)) applied = true;
                    }
                }
            }

            TexturePropertyData written = readTextureData(serverPlayer);
            if (applied && written != null && written.value != null && !written.value.isBlank()) return true;
            if (applied) return true;

            // Hard fallback: force-write profile fields directly.
            if (forceSetPropertiesField(serverPlayer, textureProperty)) {
                skinDebug("forceSetPropertiesField succeeded: "
                        + describeProfileTextureState(serverPlayer));
                return true;
            }

            // Last fallback: rebuild/replace profile on the server player.
            if (replaceServerPlayerProfileWithTextures(serverPlayer, textureValue, textureSignature)) return true;
            // From here the result is the read-back itself, not whether a write call succeeded.
            TexturePropertyData finalState = readTextureData(serverPlayer);
            boolean finalHasTexture = finalState != null
                    && finalState.value != null
                    && !finalState.value.isBlank();
            // Diagnostics are logged only when the profile still shows no texture.
            if (!finalHasTexture) {
                Object profile = resolveServerPlayerProfile(serverPlayer);
                Object properties = resolveProfileProperties(profile);
                Object createdProperty = createTextureProperty(textureValue, textureSignature);
                skinDebug("Could not confirm texture write on profile. "
                        + "textureValueLen=" + textureValue.length()
                        + ", profileState=" + describeProfileTextureState(serverPlayer)
                        + ", createdProperty=" + describeTextureProperty(createdProperty)
                        + ", propertiesApi=" + describeProfilePropertiesApi(properties));
            }
            return finalHasTexture;
        }

        /**
         * Reports only type, lengths and flags, never the texture value or signature.
         */
        private String describeProfileTextureState(Object serverPlayer) {
            if (serverPlayer == null) return "serverPlayer=null";
            Object profile = resolveServerPlayerProfile(serverPlayer);
            TexturePropertyData data = readTextureData(serverPlayer);
            return "profileType=" + (profile == null ? "null" : profile.getClass().getName())
                    + ", hasTexture=" + (data != null && data.value != null && !data.value.isBlank())
                    + ", valueLen=" + (data == null || data.value == null ? 0 : data.value.length())
                    + ", hasSignature=" + (data != null && data.signature != null && !data.signature.isBlank());
        }

        /**
         * Delegates to the non-blocking variant, so callers never wait on the network here.
         */
        private TexturePropertyData resolveTextureDataFromSkinInput(String skinInput) {
            return resolveTextureDataFromSkinInputImmediate(skinInput);
        }

        /**
         * Sends no HttpClient requests; URL input yields cached signed data or an unsigned payload
         * built locally.
         */
        private TexturePropertyData resolveTextureDataFromSkinInputImmediate(String skinInput) {
            if (skinInput == null || skinInput.isBlank()) return null;
            String normalized = skinInput.trim();
            String lower = normalized.toLowerCase(Locale.ROOT);
            if (lower.startsWith("https://textures.minecraft.net/texture/")
                    || lower.startsWith("https://textures.minecraft.net/texture/"
                    .replace("https://", "http://"))) {
                String httpsUrl = lower.startsWith("http://textures.minecraft.net/texture/")
                        ? ("https://" + normalized.substring("http://".length()))
                        : normalized;
                return textureDataFromUrlImmediate(httpsUrl);
            }
            return resolveTextureDataFromPlayerInputImmediate(normalized);
        }

        /**
         * Can wait on the network: a name costs a 6 s lookup plus an 8 s session request, and a
         * texture URL costs an 8 s MineSkin request.
         */
        private TexturePropertyData resolveTextureDataFromSkinInputBlocking(String skinInput) {
            if (skinInput == null || skinInput.isBlank()) return null;
            String normalized = skinInput.trim();
            String lower = normalized.toLowerCase(Locale.ROOT);
            if (lower.startsWith("https://textures.minecraft.net/texture/")
                    || lower.startsWith("https://textures.minecraft.net/texture/"
                    .replace("https://", "http://"))) {
                String httpsUrl = lower.startsWith("http://textures.minecraft.net/texture/")
                        ? ("https://" + normalized.substring("http://".length()))
                        : normalized;
                return textureDataFromUrlBlocking(httpsUrl);
            }
            return resolveTextureDataFromPlayerInputBlocking(normalized);
        }

        private TexturePropertyData resolveTextureDataFromPlayerInputImmediate(String skinInput) {
            if (skinInput == null || skinInput.isBlank()) return null;
            String normalized = skinInput.trim();
            try {
                // Matches by name or UUID string, ignoring case; the first match is used.
                Player online = Bukkit.getOnlinePlayers().stream()
                        .filter(player -> player.getName().equalsIgnoreCase(normalized)
                                || player.getUniqueId().toString().equalsIgnoreCase(normalized))
                        .findFirst()
                        .orElse(null);

                if (online != null) {
                    // If the online player's profile has no texture, this falls through to a newly
                    // created profile.
                    TexturePropertyData fromOnline = resolveTextureDataFromBukkitProfile(online.getPlayerProfile());
                    if (fromOnline != null) return fromOnline;
                }

                UUID explicitUuid = parseUuid(normalized);
                // Input that parseUuid accepts builds the profile by UUID; anything else is used
                // as the name.
                PlayerProfile created = explicitUuid != null
                        ? Bukkit.createPlayerProfile(explicitUuid)
                        : Bukkit.createPlayerProfile(normalized);
                if (created == null) return null;
                return resolveTextureDataFromBukkitProfile(created);
            } catch (Exception exception) {
                skinDebug("Immediate skin lookup failed for '" + normalized + "': "
                        + exception.getClass().getSimpleName() + ":" + exception.getMessage());
                return null;
            }
        }

        private TexturePropertyData resolveTextureDataFromPlayerInputBlocking(String skinInput) {
            if (skinInput == null || skinInput.isBlank()) return null;
            String normalized = skinInput.trim();
            try {
                // Username or UUID input resolves the signed texture payload from Mojang's session service.
                TexturePropertyData fromMojang = resolveTextureDataFromMojangSession(normalized);
                // A response with a blank value counts as failure, same as no response.
                if (fromMojang != null && fromMojang.value != null && !fromMojang.value.isBlank()) {
                    return fromMojang;
                }
                return null;
            } catch (Exception exception) {
                skinDebug("Failed resolving player skin '" + normalized + "': "
                        + exception.getClass().getSimpleName() + ":" + exception.getMessage());
                return null;
            }
        }

        private TexturePropertyData resolveTextureDataFromMojangSession(String skinInput) {
            if (skinInput == null || skinInput.isBlank()) return null;
            try {
                // Accepts dashed or 32-hex UUIDs; anything else costs an extra name lookup
                // request.
                UUID uuid = parseUuidFlexible(skinInput);
                if (uuid == null) uuid = resolveUuidFromMojangName(skinInput);
                if (uuid == null) return null;

                // The session endpoint takes the UUID without dashes; unsigned=false asks for the
                // signature as well.
                String undashed = uuid.toString().replace("-", "");
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create("https://sessionserver.mojang.com/session/minecraft/profile/"
                                + undashed + "?unsigned=false"))
                        .timeout(Duration.ofSeconds(8))
                        .header("Accept", "application/json")
                        .header("User-Agent", "FoNPC/1.0")
                        .GET()
                        .build();

                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                // Non-2xx answers give null without logging.
                if (response.statusCode() < 200 || response.statusCode() >= 300) return null;

                TexturePropertyData extracted = extractSignedTextureFromJson(response.body());
                if (extracted == null || extracted.value == null || extracted.value.isBlank()) {
                    skinDebug("Mojang session texture response did not include usable textures for input '"
                            + skinInput + "'.");
                    return null;
                }

                skinDebug("Mojang session texture resolve succeeded for input '" + skinInput
                        + "', valueLen=" + extracted.value.length()
                        + ", hasSignature=" + (extracted.signature != null && !extracted.signature.isBlank()));
                return extracted;
            } catch (Exception exception) {
                skinDebug("Mojang session texture resolve failed for input '" + skinInput + "': "
                        + exception.getClass().getSimpleName() + ":" + exception.getMessage());
                return null;
            }
        }

        private UUID resolveUuidFromMojangName(String username) {
            if (username == null || username.isBlank()) return null;
            try {
                String encoded = URLEncoder.encode(username.trim(), StandardCharsets.UTF_8);
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create("https://api.mojang.com/users/profiles/minecraft/" + encoded))
                        .timeout(Duration.ofSeconds(6))
                        .header("Accept", "application/json")
                        .header("User-Agent", "FoNPC/1.0")
                        .GET()
                        .build();
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() < 200 || response.statusCode() >= 300) return null;
                // The profile id comes back as 32 hex digits without dashes; parseUuidFlexible
                // restores the dashed form.
                Matcher matcher = Pattern.compile("\"id\"\\s*:\\s*\"([0-9a-fA-F]{32})\"").matcher(response.body());
                if (!matcher.find()) return null;
                return parseUuidFlexible(matcher.group(1));
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * The Bukkit profile is tried first; the server handle is reached reflectively only if
         * that yields nothing or throws.
         */
        private TexturePropertyData resolveTextureDataFromViewer(Player viewer) {
            if (viewer == null) return null;
            try {
                TexturePropertyData fromBukkit = resolveTextureDataFromBukkitProfile(viewer.getPlayerProfile());
                if (fromBukkit != null) return fromBukkit;
            } catch (Exception ignored) {
            }

            try {
                Object viewerHandle = invokeNoArgs(viewer, "getHandle");
                Object viewerProfile = resolveServerPlayerProfile(viewerHandle);
                if (viewerProfile == null) return null;
                return extractTextureProperty(viewerProfile);
            } catch (Exception ignored) {
                return null;
            }
        }

        private TexturePropertyData resolveTextureDataFromBukkitProfile(PlayerProfile profile) {
            if (profile == null) return null;

            // The raw textures property is preferred because it keeps the signature; the skin URL
            // path gives at most cached signed data or an unsigned payload.
            TexturePropertyData textureData = extractTexturePropertyFromBukkitProfile(profile);
            if (textureData != null && textureData.value != null && !textureData.value.isBlank()) {
                return textureData;
            }

            try {
                PlayerTextures textures = profile.getTextures();
                if (textures == null || textures.getSkin() == null) return null;
                String skinUrl = textures.getSkin().toString();
                if (skinUrl == null || skinUrl.isBlank()) return null;
                return textureDataFromUrl(skinUrl);
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Same as above: never triggers a MineSkin request.
         */
        private TexturePropertyData textureDataFromUrl(String textureUrl) {
            return textureDataFromUrlImmediate(textureUrl);
        }

        private TexturePropertyData textureDataFromUrlImmediate(String textureUrl) {
            if (textureUrl == null || textureUrl.isBlank()) return null;
            // The http form is rewritten to https here and in the blocking path so both look up
            // the same cache key; letter case is otherwise kept, so differently cased URLs are
            // separate keys.
            String normalized = textureUrl.toLowerCase(Locale.ROOT).startsWith("http://textures.minecraft.net/texture/")
                    ? ("https://" + textureUrl.substring("http://".length()))
                    : textureUrl;

            TexturePropertyData signed = textureUrlCache.get(normalized);
            if (signed != null && signed.value != null && !signed.value.isBlank()) {
                return signed;
            }

            // Keep this path non-blocking; signed data only comes from the cache filled by the blocking path.
            String encoded = buildUnsignedTexturePayload(normalized);
            if (encoded == null || encoded.isBlank()) return null;
            // Unsigned payload: the signature is left null.
            return new TexturePropertyData(encoded, null);
        }

        private TexturePropertyData textureDataFromUrlBlocking(String textureUrl) {
            if (textureUrl == null || textureUrl.isBlank()) return null;
            String normalized = textureUrl.toLowerCase(Locale.ROOT).startsWith("http://textures.minecraft.net/texture/")
                    ? ("https://" + textureUrl.substring("http://".length()))
                    : textureUrl;

            // Failures are not cached, so every blocking call for an unsigned URL retries MineSkin
            // before falling back to the unsigned payload.
            TexturePropertyData signed = resolveSignedTextureDataFromMineSkin(normalized);
            if (signed != null && signed.value != null && !signed.value.isBlank()) {
                return signed;
            }
            return textureDataFromUrlImmediate(normalized);
        }

        private String buildUnsignedTexturePayload(String textureUrl) {
            if (textureUrl == null || textureUrl.isBlank()) return null;
            String json = "{\"textures\":{\"SKIN\":{\"url\":\"" + textureUrl + "\"}}}";
            return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        }

        private TexturePropertyData resolveSignedTextureDataFromMineSkin(String textureUrl) {
            if (textureUrl == null || textureUrl.isBlank()) return null;

            // A cache hit skips the request entirely.
            TexturePropertyData cached = textureUrlCache.get(textureUrl);
            if (cached != null && cached.value != null && !cached.value.isBlank()) {
                return cached;
            }

            String apiKey = resolveMineSkinApiKey();
            try {
                // Form-encoded url body with an optional API key.
                String body = "url=" + URLEncoder.encode(textureUrl, StandardCharsets.UTF_8);
                HttpRequest.Builder builder = HttpRequest.newBuilder()
                        .uri(URI.create("https://api.mineskin.org/generate/url?v2=true"))
                        .timeout(Duration.ofSeconds(8))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .header("Accept", "application/json")
                        .header("User-Agent", "FoNPC/1.0")
                        .POST(HttpRequest.BodyPublishers.ofString(body));
                // With no key the request goes out without an Authorization header.
                if (apiKey != null && !apiKey.isBlank()) {
                    builder.header("Authorization", "Bearer " + apiKey);
                }
                HttpResponse<String> response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    skinDebug("MineSkin URL signing request failed ("
                            + response.statusCode() + ") for url='" + textureUrl + "'. Falling back to unsigned payload.");
                    return null;
                }

                TexturePropertyData extracted = extractSignedTextureFromJson(response.body());
                if (extracted == null || extracted.value == null || extracted.value.isBlank()) {
                    skinDebug("MineSkin URL signing response did not contain a usable texture payload for url='"
                            + textureUrl + "'. Falling back to unsigned payload.");
                    return null;
                }
                // Only successful signings are stored, and this class only adds entries.
                textureUrlCache.put(textureUrl, extracted);
                skinDebug("MineSkin URL signing succeeded for url='" + textureUrl
                        + "', valueLen=" + extracted.value.length()
                        + ", hasSignature=" + (extracted.signature != null && !extracted.signature.isBlank()));
                return extracted;
            } catch (Exception exception) {
                skinDebug("MineSkin URL signing request failed for url='" + textureUrl + "': "
                        + exception.getClass().getSimpleName() + ":" + exception.getMessage()
                        + ". Falling back to unsigned payload.");
                return null;
            }
        }

        private String resolveMineSkinApiKey() {
            // Optional MineSkin API key from the MINESKIN_API_KEY environment variable.
            String env = System.getenv("MINESKIN_API_KEY");
            // Trimmed; an unset or blank variable gives null.
            if (env != null && !env.isBlank()) return env.trim();
            return null;
        }

        private TexturePropertyData extractSignedTextureFromJson(String responseBody) {
            if (responseBody == null || responseBody.isBlank()) return null;
            // Only plain Base64 characters match; a value with escapes or other characters is
            // never picked up.
            Pattern valuePattern = Pattern.compile("\"value\"\\s*:\\s*\"([A-Za-z0-9+/=]+)\"");
            Pattern signaturePattern = Pattern.compile("\"signature\"\\s*:\\s*\"([A-Za-z0-9+/=]+)\"");

            String value = null;
            Matcher valueMatcher = valuePattern.matcher(responseBody);
            // Only accept values that decode to real texture payloads.
            while (valueMatcher.find()) {
                String candidate = valueMatcher.group(1);
                // Values under 80 characters are skipped; the first one that decodes to a texture
                // payload wins.
                if (candidate == null || candidate.length() < 80) continue;
                if (!looksLikeTexturePayload(candidate)) continue;
                value = candidate;
                break;
            }
            // A found value with no signature still returns data, with signature null.
            if (value == null || value.isBlank()) return null;

            String signature = null;
            Matcher signatureMatcher = signaturePattern.matcher(responseBody);
            while (signatureMatcher.find()) {
                String candidate = signatureMatcher.group(1);
                // Signatures need more than 80 characters. The first such match anywhere in the
                // body is taken, not necessarily the one next to the chosen value.
                if (candidate == null || candidate.length() <= 80) continue;
                signature = candidate;
                break;
            }

            return new TexturePropertyData(value, signature);
        }

        private boolean looksLikeTexturePayload(String base64Value) {
            if (base64Value == null || base64Value.isBlank()) return false;
            try {
                // Input that isn't valid Base64 makes decode throw, which counts as not a payload.
                String decoded = new String(Base64.getDecoder().decode(base64Value), StandardCharsets.UTF_8);
                String lower = decoded.toLowerCase(Locale.ROOT);
                // A plain substring test on the lowercased text; all three markers must appear.
                return lower.contains("\"textures\"")
                        && lower.contains("\"skin\"")
                        && lower.contains("minecraft.net/texture/");
            } catch (Exception ignored) {
                return false;
            }
        }

        private Map.Entry<UUID, String> resolveProfileIdentityFromTextureValue(String textureValue) {
            if (textureValue == null || textureValue.isBlank()) return null;
            try {
                String decoded = new String(Base64.getDecoder().decode(textureValue), StandardCharsets.UTF_8);
                // The id may be 32 to 36 hex or dash characters; the name is 1 to 32 characters
                // without quotes.
                Matcher idMatcher = Pattern.compile("\"profileId\"\\s*:\\s*\"([0-9a-fA-F-]{32,36})\"").matcher(decoded);
                Matcher nameMatcher = Pattern.compile("\"profileName\"\\s*:\\s*\"([^\"]{1,32})\"").matcher(decoded);

                String idText = idMatcher.find() ? idMatcher.group(1) : null;
                String nameText = nameMatcher.find() ? nameMatcher.group(1) : null;
                UUID parsedUuid = parseUuidFlexible(idText);
                // profileId is required; a missing profileName gives an entry with a null name.
                if (parsedUuid == null) return null;
                return new AbstractMap.SimpleImmutableEntry<>(parsedUuid, nameText);
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Example: "0123456789abcdef0123456789abcdef" becomes
         * "01234567-89ab-cdef-0123-456789abcdef". All dashes are stripped first, so misplaced
         * dashes are still accepted.
         */
        private UUID parseUuidFlexible(String input) {
            UUID direct = parseUuid(input);
            if (direct != null) return direct;
            if (input == null) return null;
            String normalized = input.trim().replace("-", "");
            if (normalized.length() != 32 || !normalized.matches("[0-9a-fA-F]{32}")) return null;
            String dashed = normalized.substring(0, 8) + "-"
                    + normalized.substring(8, 12) + "-"
                    + normalized.substring(12, 16) + "-"
                    + normalized.substring(16, 20) + "-"
                    + normalized.substring(20, 32);
            return parseUuid(dashed);
        }

        private TexturePropertyData readTextureData(Object serverPlayer) {
            Object profile = resolveServerPlayerProfile(serverPlayer);
            if (profile == null) return null;
            return extractTextureProperty(profile);
        }

        private TexturePropertyData extractTexturePropertyFromBukkitProfile(PlayerProfile profile) {
            if (profile == null) return null;
            try {
                // getProperties is looked up on the runtime class; a missing method, an exception
                // or a non-Collection result gives null.
                Method getProperties = profile.getClass().getMethod("getProperties");
                Object out = getProperties.invoke(profile);
                if (!(out instanceof Collection<?> collection)) return null;

                for (Object property : collection) {
                    if (property == null) continue;
                    // The name check ignores case; the first textures entry with a non-blank value
                    // wins, and null entries are skipped.
                    String name = readPropertyString(property, "name", "getName");
                    if (name == null || !name.equalsIgnoreCase("textures")) continue;

                    String value = readPropertyString(property, "value", "getValue");
                    if (value == null || value.isBlank()) continue;
                    String signature = readPropertyString(property, "signature", "getSignature");
                    return new TexturePropertyData(value, signature);
                }
                return null;
            } catch (Exception ignored) {
                return null;
            }
        }

    }
}
