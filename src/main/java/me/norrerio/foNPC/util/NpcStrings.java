/*
 * Null-tolerant string helpers. blankToNull turns empty text into null and trims the rest, and
 * stripWrappingQuotes removes one matching pair of outer quotes. The texture helpers recognize
 * skin texture links by a case-insensitive prefix and rewrite the http form to https.
 */
package me.norrerio.foNPC.util;

import java.util.Locale;

public final class NpcStrings {

    private static final String TEXTURE_URL_PREFIX = "https://textures.minecraft.net/texture/";
    private static final String TEXTURE_URL_PREFIX_HTTP = "http://textures.minecraft.net/texture/";

    private NpcStrings() {
    }

    public static String blankToNull(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return value.trim();
    }

    /**
     * Both ends must carry the same quote: "'a'" becomes "a", while a mixed pair or any input
     * shorter than two characters is returned as is.
     */
    public static String stripWrappingQuotes(String input) {
        if (input == null || input.length() < 2) {
            return input;
        }

        boolean singleQuoted = input.startsWith("'") && input.endsWith("'");
        boolean doubleQuoted = input.startsWith("\"") && input.endsWith("\"");
        if (!singleQuoted && !doubleQuoted) {
            return input;
        }

        return input.substring(1, input.length() - 1);
    }

    public static boolean isTextureUrl(String input) {
        if (input == null) {
            return false;
        }
        String lower = input.toLowerCase(Locale.ROOT);
        return lower.startsWith(TEXTURE_URL_PREFIX) || lower.startsWith(TEXTURE_URL_PREFIX_HTTP);
    }

    public static String normalizeTextureUrl(String input) {
        if (input == null) {
            return "";
        }

        String lower = input.toLowerCase(Locale.ROOT);
        if (lower.startsWith(TEXTURE_URL_PREFIX_HTTP)) {
            // Only the scheme is replaced; the rest of the input keeps its original case.
            return "https://" + input.substring("http://".length());
        }
        return input;
    }
}
