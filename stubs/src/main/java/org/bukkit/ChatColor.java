package org.bukkit;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Stand-in of the Paper API (not the server): the legacy chat colour and format codes, written with
 * the section sign that Minecraft reads as "a code follows".
 */
public enum ChatColor {
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'),
    GOLD('6'), GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'),
    LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'),
    MAGIC('k'), BOLD('l'), STRIKETHROUGH('m'), UNDERLINE('n'), ITALIC('o'), RESET('r');

    public static final char COLOR_CHAR = '\u00A7';
    /** Every code letter that may follow COLOR_CHAR, x being the start of a hex colour. */
    private static final String CODES = "0123456789abcdefklmnorx";
    private static final Pattern STRIP = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9a-fk-orx]");

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    public char getChar() {
        return code;
    }

    public boolean isFormat() {
        return code >= 'k' && code <= 'o';
    }

    public boolean isColor() {
        return !isFormat() && this != RESET;
    }

    @Override
    public String toString() {
        return new String(new char[] {COLOR_CHAR, code});
    }

    /** The constant for a code letter in either case, or null. */
    public static ChatColor getByChar(char code) {
        char lower = Character.toLowerCase(code);
        for (ChatColor color : values()) {
            if (color.code == lower) {
                return color;
            }
        }
        return null;
    }

    /** Removes every section-sign code; null stays null. */
    public static String stripColor(String text) {
        return text == null ? null : STRIP.matcher(text).replaceAll("");
    }

    /** Turns {@code alt} followed by a code letter into the section-sign form, as in "&amp;aHi". */
    public static String translateAlternateColorCodes(char alt, String text) {
        char[] chars = Objects.requireNonNull(text, "text").toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            char next = Character.toLowerCase(chars[i + 1]);
            if (chars[i] == alt && CODES.indexOf(next) >= 0) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = next;
            }
        }
        return new String(chars);
    }
}
