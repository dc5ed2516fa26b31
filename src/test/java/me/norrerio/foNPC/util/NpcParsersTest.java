/*
 * Checks NpcParsers: inputs are trimmed, anything that doesn't parse gives null rather than an
 * exception, booleans take on/off and true/false, and glow colours accept colour names only.
 */
package me.norrerio.foNPC.util;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class NpcParsersTest {

    @Test
    void numbersAreTrimmedAndBadInputGivesNull() {
        // Surrounding spaces are trimmed before parsing.
        assertEquals(2.5d, NpcParsers.parseDouble(" 2.5 "));
        // NaN and Infinity give null even though Java's own double parsing reads them.
        assertNull(NpcParsers.parseDouble("NaN"));
        assertNull(NpcParsers.parseDouble("Infinity"));
        assertNull(NpcParsers.parseDouble("abc"));
        assertNull(NpcParsers.parseDouble(" "));
        assertEquals(-3, NpcParsers.parseInt("-3"));
        // A decimal is not an int, and null in gives null out.
        assertNull(NpcParsers.parseInt("1.5"));
        assertNull(NpcParsers.parseInt(null));
        // 3000000000 is beyond int range but fits a long; a unit suffix such as "5s" is not read.
        assertEquals(3_000_000_000L, NpcParsers.parseLong("3000000000"));
        assertNull(NpcParsers.parseLong("5s"));
    }

    @Test
    void booleansTakeOnOffAndTrueFalse() {
        // Case and spaces are ignored; "yes" and the empty string are not accepted.
        assertEquals(Boolean.TRUE, NpcParsers.parseBoolean("ON"));
        assertEquals(Boolean.TRUE, NpcParsers.parseBoolean("true"));
        assertEquals(Boolean.FALSE, NpcParsers.parseBoolean(" off "));
        assertEquals(Boolean.FALSE, NpcParsers.parseBoolean("False"));
        assertNull(NpcParsers.parseBoolean("yes"));
        assertNull(NpcParsers.parseBoolean(""));
    }

    @Test
    void glowColoursAreColourNamesOnly() {
        assertEquals(ChatColor.DARK_AQUA, NpcParsers.parseGlowColorOrNull("dark_aqua"));
        // BOLD is a format code, not a colour, and unknown names give null.
        assertNull(NpcParsers.parseGlowColorOrNull("BOLD"));
        assertNull(NpcParsers.parseGlowColorOrNull("pink"));
        // "reset" is not a colour, so the default is used; "Red" shows case is ignored.
        assertEquals(ChatColor.WHITE, NpcParsers.parseGlowColorOrDefault("reset", ChatColor.WHITE));
        assertEquals(ChatColor.RED, NpcParsers.parseGlowColorOrDefault("Red", ChatColor.WHITE));
    }
}
