/*
 * Checks that a skin set by player name, by a UUID without dashes or by a texture URL reaches
 * viewers in the textures of the NPC's player-info packet. Lookups run off the tick thread, so
 * each check waits for them and ticks once before it reads packets. The helper decodes the Base64
 * value, so the assertions can compare plain JSON together with its signed or unsigned state.
 */
package me.norrerio.foNPC;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Skins looked up through the Mojang and MineSkin stand-ins, as viewers receive them in the
 * textures of the player-info packet.
 */
class SkinServicesTest extends PluginTestSupport {
    /**
     * Texture URL the Steve profile is registered with; the expected JSON must contain it
     * unchanged.
     */
    private static final String STEVE_SKIN = "https://textures.minecraft.net/texture/5teve";

    /** The textures the NPC's last player-info packet carried, as "<decoded JSON> (signed|unsigned)", or "none". */
    private String texturesAfterLookups(String npc) throws InterruptedException {
        // Lookup results reach the NPC only on a later tick, so the helper first waits for them
        // and then ticks once.
        server.awaitAsync();
        server.tick(1);
        List<String> packets = matching(server.output(), "ClientboundPlayerInfoUpdatePacket");
        // The latest packet for that NPC is the one that carries the result of the lookup.
        String last = matching(packets, " name=" + npc + " ").getLast();
        // Takes the text between 'textures=' and the last '}]' of the packet line.
        String textures = last.substring(last.indexOf("textures=") + "textures=".length(), last.lastIndexOf("}]"));
        if (textures.equals("none")) {
            return textures;
        }
        // The text is the Base64 value, a space, then signed or unsigned; only the value is
        // decoded.
        String[] valueAndSigned = textures.split(" ");
        return new String(Base64.getDecoder().decode(valueAndSigned[0]), StandardCharsets.UTF_8) + " " + valueAndSigned[1];
    }

    @Test
    void skinByNameOrUuidCarriesThatProfilesTexture() throws Exception {
        // Steve is registered with the profile service, then looked up by the lower-case name
        // steve, by the dashless UUID, and by the unknown name Nobody.
        run("service profile Steve 8667ba71-b85a-4004-af54-457a9734eed7 " + STEVE_SKIN,
                "fonpc create Bob", "fonpc create Ann", "fonpc create Cid",
                "fonpc edit Bob skin steve",
                "fonpc edit Ann skin 8667ba71b85a4004af54457a9734eed7",
                "fonpc edit Cid skin Nobody");
        String expected = "{\"profileId\":\"8667ba71b85a4004af54457a9734eed7\",\"profileName\":\"Steve\","
                + "\"textures\":{\"SKIN\":{\"url\":\"" + STEVE_SKIN + "\"}}} (signed)";
        assertEquals(expected, texturesAfterLookups("Bob"));
        assertEquals(expected, texturesAfterLookups("Ann"));
        // An unknown name gives no textures at all.
        assertEquals("none", texturesAfterLookups("Cid"));
    }

    @Test
    void textureUrlIsSignedUnlessTheSignerRefuses() throws Exception {
        // The http URL comes back as https in the signed textures.
        run("fonpc create Bob", "fonpc edit Bob skin @texturl http://textures.minecraft.net/texture/b0b");
        String signed = texturesAfterLookups("Bob");
        assertTrue(signed.endsWith("\"textures\":{\"SKIN\":{\"url\":\"https://textures.minecraft.net/texture/b0b\"}}} (signed)"), signed);

        // With the signer off, the URL is still applied, but it is sent unsigned and without
        // profile fields.
        run("service mineskin off", "fonpc create Ann", "fonpc edit Ann skin @texturl https://textures.minecraft.net/texture/a22");
        assertEquals("{\"textures\":{\"SKIN\":{\"url\":\"https://textures.minecraft.net/texture/a22\"}}} (unsigned)",
                texturesAfterLookups("Ann"));
    }
}
