/*
 * Checks the packets each online player receives as NPCs are shown, edited, moved, turned and
 * hidden, by reading the packet lines the server prints per viewer. showBobAndZed sets up a
 * player-type NPC and a zombie-type one seen by Admin and Bob2. id reads entity ids back from the
 * add-entity lines, and assertEachViewer asserts that a packet text reached both players. Edits
 * that re-add an NPC give it a new entity id, so those tests read the id from the output of the
 * step they check.
 */
package me.norrerio.foNPC.visual;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.norrerio.foNPC.PluginTestSupport;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * What each viewer receives when an NPC is shown, changed or hidden, for the player NPC Bob and the
 * zombie NPC Zed, with Admin and Bob2 online.
 */
class NpcViewTest extends PluginTestSupport {
    /**
     * Group 1 is the numeric entity id and group 2 the type word: "ClientboundAddEntityPacket id=7
     * type=zombie" gives 7 and zombie.
     */
    private static final Pattern ADD_ENTITY = Pattern.compile("ClientboundAddEntityPacket id=(\\d+) type=(\\w+)");

    /** Bob2 joins, Zed (zombie) and Bob (player) are shown to both, and the tab-list removals are done. */
    private List<String> showBobAndZed() {
        // The 25 ticks pass the 20-tick default after which the player NPC's tab list entry is
        // removed.
        return run("join Bob2", "fonpc create Zed", "fonpc edit Zed type zombie", "fonpc create Bob", "wait 25");
    }

    /** The id of the last entity of that type added in the output. */
    private static int id(List<String> out, String type) {
        // -1 means no add line of that type was printed.
        int id = -1;
        for (String line : out) {
            Matcher matcher = ADD_ENTITY.matcher(line);
            // find rather than matches, since each line starts with a "[packet -> viewer]" prefix;
            // a later match overwrites an earlier one, so the newest entity of that type wins.
            if (matcher.find() && matcher.group(2).equals(type)) {
                id = Integer.parseInt(matcher.group(1));
            }
        }
        return id;
    }

    private static void assertEachViewer(List<String> out, String packet) {
        // Each viewer is checked on its own lines, so a packet sent to only one of them fails.
        for (String viewer : List.of("Admin", "Bob2")) {
            assertPrinted(matching(out, "[packet -> " + viewer + "] "), packet);
        }
    }

    @Test
    void createShowsEachNpcToEachViewer() {
        List<String> out = showBobAndZed();
        int bob = id(out, "player");
        int zed = id(out, "zombie");
        // The player NPC is announced with a profile entry and its entity, the zombie with a
        // custom name in entity data; both start at 0.5 64 0.5.
        assertEachViewer(out, "ClientboundPlayerInfoUpdatePacket actions=[ADD_PLAYER, UPDATE_LISTED, UPDATE_DISPLAY_NAME]");
        assertEachViewer(out, "name=Bob listed=true textures=none");
        assertEachViewer(out, "ClientboundAddEntityPacket id=" + bob + " type=player");
        assertEachViewer(out, "ClientboundSetEntityDataPacket id=" + zed + " values=[custom_name=§fZed, custom_name_visible=true]");
        assertEachViewer(out, "ClientboundTeleportEntityPacket id=" + zed + " x=0.5 y=64.0 z=0.5 yaw=0.0 pitch=0.0");
        assertEachViewer(out, "ClientboundRotateHeadPacket id=" + bob + " headYaw=0.0");
    }

    @Test
    void removeHidesFromEachViewer() {
        List<String> shown = showBobAndZed();
        List<String> out = run("fonpc remove Bob", "fonpc remove Zed");
        // The player NPC also loses its profile entry, while the zombie only has its entity
        // removed.
        assertEachViewer(out, "ClientboundRemoveEntitiesPacket ids=[" + id(shown, "player") + "]");
        assertEachViewer(out, "ClientboundPlayerInfoRemovePacket uuids=[");
        assertEachViewer(out, "ClientboundRemoveEntitiesPacket ids=[" + id(shown, "zombie") + "]");
    }

    @Test
    void moveHereMovesTheNpcToThePlayer() {
        int bob = id(showBobAndZed(), "player");
        // Admin moves to x 3, 2.5 from Bob's x 0.5, and that short move goes out as a relative
        // step.
        List<String> out = run("tp 3 64 0.5", "fonpc edit Bob move_here");
        assertEachViewer(out, "ClientboundMoveEntityPacket.PosRot id=" + bob + " dx=2.5 dy=0.0 dz=0.0");
    }

    @Test
    void moveToTeleportsFarAndStepsNear() {
        int zed = id(showBobAndZed(), "zombie");
        // From x 0.5 to 20 is 19.5 blocks, sent as a full teleport with the new yaw.
        List<String> out = run("fonpc edit Zed move_to 20 64 0.5 world 90 0");
        assertEachViewer(out, "ClientboundTeleportEntityPacket id=" + zed + " x=20.0 y=64.0 z=0.5 yaw=90.0 pitch=0.0");
        // From 20 to 22 is 2 blocks, a relative step, and the yaw 90 set before is kept.
        out = run("fonpc edit Zed move_to 22 64 0.5");
        assertEachViewer(out, "ClientboundMoveEntityPacket.PosRot id=" + zed + " dx=2.0 dy=0.0 dz=0.0 yaw=90.0");
        // A yaw that is not a number is refused with a message.
        assertPrinted(run("fonpc edit Zed move_to 1 2 3 world up"), "Yaw must be a valid number.");
    }

    @Test
    void rotateTurnsBodyAndHead() {
        int bob = id(showBobAndZed(), "player");
        // Rotation turns both the body, with yaw and pitch, and the head.
        List<String> out = run("fonpc edit Bob rotate 90 10");
        assertEachViewer(out, "ClientboundTeleportEntityPacket id=" + bob + " x=0.5 y=64.0 z=0.5 yaw=90.0 pitch=10.0");
        assertEachViewer(out, "ClientboundRotateHeadPacket id=" + bob + " headYaw=90.0");
    }

    @Test
    void lookAtPlayerTurnsTheHeadOnTheLookTick() {
        showBobAndZed();
        // Look range 5; the id is read from this edit's output.
        int zed = id(run("fonpc edit Zed look_at_player on 5"), "zombie");
        // Admin at x 20 is 19.5 away and out of range; Bob2 at x -1.5 is 2 blocks toward minus x,
        // so the head turns to yaw 90.
        List<String> out = run("tp 20 64 0.5", "as Bob2", "tp -1.5 64 0.5", "wait 10");
        assertEachViewer(out, "ClientboundRotateHeadPacket id=" + zed + " headYaw=90.0");
    }

    @Test
    void lookRangeSetsHowFarTheNpcLooks() {
        showBobAndZed();
        // With range 2, Bob2 at x -2.5 is 3 blocks away and out of range, so no head packet is
        // sent.
        run("fonpc edit Zed look_at_player on", "fonpc edit Zed look_range 2", "tp 20 64 0.5", "as Bob2", "tp -2.5 64 0.5");
        assertNotPrinted(run("wait 10"), "ClientboundRotateHeadPacket");
        // Raising the range to 4 takes in Bob2's 3 blocks.
        int zed = id(run("as Admin", "fonpc edit Zed look_range 4"), "zombie");
        assertEachViewer(run("wait 10"), "ClientboundRotateHeadPacket id=" + zed + " headYaw=90.0");
    }

    @Test
    void lookTickPicksTheNearestPlayerWithinRangeInclusive() {
        showBobAndZed();
        // Range 3: Admin at x 3.5 is exactly 3 blocks from 0.5 and still counts (yaw -90, toward
        // plus x); Bob2 at -1.5 is 2 blocks and nearer (yaw 90); Admin at 3.6 is 3.1 blocks,
        // beyond.
        int zed = id(run("fonpc edit Zed look_at_player on 3"), "zombie");
        String head = "[packet -> Admin] ClientboundRotateHeadPacket id=" + zed + " headYaw=";
        // Admin stands exactly at the range, Bob2 beyond it.
        assertPrinted(run("tp 3.5 64 0.5", "as Bob2", "tp -20 64 0.5", "wait 10"), head + "-90.0");
        // Bob2 comes nearer than Admin.
        assertPrinted(run("tp -1.5 64 0.5", "wait 10"), head + "90.0");
        // Nobody in range: the head stays.
        assertNotPrinted(run("tp -20 64 0.5", "as Admin", "tp 3.6 64 0.5", "wait 20"), head);
    }

    @Test
    void typeSwitchesBetweenPlayerAndZombie() {
        int bob = id(showBobAndZed(), "player");
        // Switching type removes the old entity and adds a new one under a new id.
        List<String> out = run("fonpc edit Bob type zombie");
        assertEachViewer(out, "ClientboundRemoveEntitiesPacket ids=[" + bob + "]");
        assertEachViewer(out, "ClientboundSetEntityDataPacket id=" + id(out, "zombie") + " values=[custom_name=§fBob");
        // Back to player, the profile entry is sent again along with the entity.
        out = run("fonpc edit Bob type player");
        assertEachViewer(out, "name=Bob listed=true");
        assertEachViewer(out, "ClientboundAddEntityPacket id=" + id(out, "player") + " type=player");
    }

    @Test
    void displayNameResolvesPlaceholdersPerViewerAndNoneHidesIt() {
        showBobAndZed();
        // %player_x% resolves with each viewer's own x, so Admin and Bob2 get different names for
        // the same NPC.
        List<String> out = run("as Bob2", "tp 7 64 0.5", "as Admin", "fonpc edit Bob displayname Hi %player_x%");
        assertPrinted(matching(out, "[packet -> Admin] ClientboundPlayerInfoUpdatePacket"), "name=Hi05 ");
        assertPrinted(matching(out, "[packet -> Bob2] ClientboundPlayerInfoUpdatePacket"), "name=Hi7 ");
        // @none hides the player NPC's name tag through its team and sends the zombie no custom
        // name.
        out = run("fonpc edit Bob displayname @none", "fonpc edit Zed displayname @none");
        assertEachViewer(out, "nameTagVisibility=NEVER collisionRule=ALWAYS entries=[Bob]");
        assertEachViewer(out, "ClientboundSetEntityDataPacket id=" + id(out, "zombie") + " values=[]");
    }

    @Test
    void glowSetsTheFlagAndTheTeamColour() {
        showBobAndZed();
        // Both NPCs get the glowing flag in entity data, and the player NPC's colour goes out
        // through its team.
        List<String> out = run("fonpc edit Bob glow on red", "fonpc edit Zed glow on red");
        assertEachViewer(out, "ClientboundSetEntityDataPacket id=" + id(out, "player") + " values=[glowing=true]");
        assertEachViewer(out, "ClientboundSetEntityDataPacket id=" + id(out, "zombie") + " values=[glowing=true, custom_name=");
        assertEachViewer(out, "color=RED prefix= suffix= nameTagVisibility=ALWAYS collisionRule=ALWAYS entries=[Bob]");
    }

    @Test
    void collidableOffReachesTheTeam() {
        showBobAndZed();
        // collidable off sets the team's collision rule to NEVER.
        assertEachViewer(run("fonpc edit Bob collidable off"), "collisionRule=NEVER entries=[Bob]");
    }

    @Test
    void tablistRemovesThePlayerInfoAfterTheConfiguredDelay() throws Exception {
        // The tab list entry stays for 19 ticks and is removed on the 20th.
        assertNotPrinted(run("join Bob2", "fonpc create Bob", "wait 19"), "ClientboundPlayerInfoRemovePacket");
        assertEachViewer(run("wait 1"), "ClientboundPlayerInfoRemovePacket uuids=[");
        // With tablist on the entry is listed, and no removal follows even after 40 ticks.
        assertEachViewer(run("fonpc edit Bob tablist on"), "name=Bob listed=true");
        assertNotPrinted(run("wait 40"), "ClientboundPlayerInfoRemovePacket");

        Path config = dataFolder().toPath().resolve("config.yml");
        // Lowering default_ticks to 5 and restarting makes the removal come within 5 ticks, and
        // Bob is still there after the restart.
        Files.writeString(config, Files.readString(config).replace("default_ticks: 20", "default_ticks: 5"));
        restart();
        assertPrinted(run("fonpc edit Bob tablist off", "wait 5"), "[packet -> Admin] ClientboundPlayerInfoRemovePacket");
    }

    @Test
    void visibilityHidesFromPlayersWithoutThePermissionUntilGranted() {
        // Bob2 lacks npc.see, so the NPC is removed from his view at once.
        List<String> out = run("join Bob2", "fonpc create Bob", "fonpc edit Bob visibility permission_required npc.see");
        assertPrinted(out, "[packet -> Bob2] ClientboundRemoveEntitiesPacket");
        // Nothing adds it back while he lacks the permission.
        assertNotPrinted(run("wait 20"), "[packet -> Bob2] ClientboundAddEntityPacket");
        // Once the permission is granted, the NPC is shown within 10 ticks.
        assertPrinted(run("perm Bob2 npc.see on", "wait 10"), "[packet -> Bob2] ClientboundAddEntityPacket");
    }

    @Test
    void visibilityRules() {
        run("join Bob2", "fonpc create Bob", "fonpc edit Bob visibility permission_required");
        // Without a permission given, the NPC's own one is asked for.
        assertPrinted(run("perm Bob2 fonpc.visibility.bob on", "wait 20"), "[packet -> Bob2] ClientboundAddEntityPacket");
        // Revoked: the next sync hides it.
        assertPrinted(run("perm Bob2 fonpc.visibility.bob off", "wait 10"), "[packet -> Bob2] ClientboundRemoveEntitiesPacket");
        // A mistyped mode changes nothing.
        List<String> out = run("fonpc edit Bob visibility everyone", "wait 10");
        // A mistyped mode prints the usage and leaves permission_required in place.
        assertPrinted(out, "Use all or permission_required.");
        assertNotPrinted(out, "[packet -> Bob2] ClientboundAddEntityPacket");
        // "all" shows the NPC to Bob2 at once, without waiting ticks.
        assertPrinted(run("fonpc edit Bob visibility all"), "[packet -> Bob2] ClientboundAddEntityPacket");
    }

    @Test
    void scaleIsSentAsAnAttribute() {
        showBobAndZed();
        // Scale goes out as an attribute, not as entity data.
        List<String> out = run("fonpc edit Zed scale 2.5");
        assertEachViewer(out, "ClientboundUpdateAttributesPacket id=" + id(out, "zombie") + " attributes=[scale=2.5]");
    }

    @Test
    void attributesReachTheEntityData() {
        showBobAndZed();
        // The four settings reach the client in one entity data packet, and shaking is sent as
        // ticks_frozen 140.
        List<String> out = run("fonpc edit Zed attribute set invisible on", "fonpc edit Zed attribute set shaking on",
                "fonpc edit Zed attribute set on_fire on", "fonpc edit Zed attribute set pose crouching");
        assertEachViewer(out, "ClientboundSetEntityDataPacket id=" + id(out, "zombie")
                + " values=[invisible=true, on_fire=true, ticks_frozen=140, pose=CROUCHING, custom_name=");
        // A sitting player NPC is made a passenger of a text_display entity.
        out = run("fonpc edit Bob attribute set pose sitting");
        assertEachViewer(out, "ClientboundSetPassengersPacket vehicle=" + id(out, "text_display")
                + " passengers=[" + id(out, "player") + "]");
    }

    @Test
    void equipmentFromMaterialHandAndClear() {
        showBobAndZed();
        // Admin holds a diamond sword, "hand hand" copies it to the main hand, and the helmet
        // comes from a material name.
        List<String> out = run("hand diamond_sword", "fonpc edit Zed equipment helmet iron_helmet",
                "fonpc edit Zed equipment hand hand");
        assertEachViewer(out, "ClientboundSetEquipmentPacket id=" + id(out, "zombie")
                + " equipment=[MAINHAND=DIAMOND_SWORD x1, HEAD=IRON_HELMET x1]");
        // Clearing the helmet leaves the sword in place.
        out = run("fonpc edit Zed equipment helmet clear");
        assertEachViewer(out, "ClientboundSetEquipmentPacket id=" + id(out, "zombie") + " equipment=[MAINHAND=DIAMOND_SWORD x1]");
    }

    @Test
    void mirrorSkinShowsEachViewerTheirOwnTexture() {
        showBobAndZed();
        // @mirror sends one profile entry per viewer, each with a texture, and the two differ.
        List<String> info = matching(run("fonpc edit Bob skin @mirror"), "ClientboundPlayerInfoUpdatePacket");
        assertEquals(2, info.size());
        assertNotPrinted(info, "textures=none");
        assertNotEquals(info.get(0).replaceAll(".*textures=", ""), info.get(1).replaceAll(".*textures=", ""));
    }

    @Test
    void textureUrlSkinSendsTheUnsignedTexture() {
        showBobAndZed();
        String url = "https://textures.minecraft.net/texture/abc123";
        // The expected texture is the Base64 of the skin JSON holding the URL, sent without a
        // signature.
        String texture = Base64.getEncoder().encodeToString(
                ("{\"textures\":{\"SKIN\":{\"url\":\"" + url + "\"}}}").getBytes(StandardCharsets.UTF_8));
        assertEachViewer(run("fonpc edit Bob skin @texturl " + url), "textures=" + texture + " (unsigned)");
    }

    @Test
    void debugRespawnsTheNpc() {
        int zed = id(showBobAndZed(), "zombie");
        // debug removes the zombie and adds it back under a new id.
        List<String> out = run("fonpc debug Zed");
        assertEachViewer(out, "ClientboundRemoveEntitiesPacket ids=[" + zed + "]");
        assertEachViewer(out, "ClientboundAddEntityPacket id=" + id(out, "zombie") + " type=zombie");
    }

    @Test
    void aPlayerWhoJoinsGetsTheNpcs() {
        // Carl joins after the NPCs exist and is sent both within 20 ticks.
        List<String> out = run("fonpc create Zed", "fonpc edit Zed type zombie", "fonpc create Bob", "join Carl", "wait 20");
        assertPrinted(out, "[packet -> Carl] ClientboundAddEntityPacket id=" + id(out, "player") + " type=player");
        assertPrinted(out, "[packet -> Carl] ClientboundAddEntityPacket id=" + id(out, "zombie") + " type=zombie");
    }

    @Test
    void aPlayerWhoChangesWorldLosesAndRegainsTheNpcs() {
        int bob = id(showBobAndZed(), "player");
        // Leaving the world removes Bob from Bob2's view, and coming back adds him again with the
        // same id.
        List<String> out = run("as Bob2", "tp 0 64 0 otherworld", "wait 1");
        assertPrinted(out, "[packet -> Bob2] ClientboundRemoveEntitiesPacket ids=[" + bob + "]");
        assertPrinted(run("tp 0 64 0 world", "wait 1"), "[packet -> Bob2] ClientboundAddEntityPacket id=" + bob + " type=player");
    }

    @Test
    void aPlayerWhoRespawnsGetsTheNpcsAgain() {
        int zed = id(showBobAndZed(), "zombie");
        // Respawning removes and re-adds the zombie for Bob2 with its id unchanged.
        List<String> out = run("as Bob2", "respawn", "wait 1");
        assertPrinted(out, "[packet -> Bob2] ClientboundRemoveEntitiesPacket ids=[" + zed + "]");
        assertPrinted(out, "[packet -> Bob2] ClientboundAddEntityPacket id=" + zed + " type=zombie");
    }

    @Test
    void stopRemovesTheNpcsFromView() {
        List<String> shown = showBobAndZed();
        // Stopping removes both NPCs from both viewers.
        List<String> out = run("stop");
        assertEachViewer(out, "ClientboundRemoveEntitiesPacket ids=[" + id(shown, "player") + "]");
        assertEachViewer(out, "ClientboundRemoveEntitiesPacket ids=[" + id(shown, "zombie") + "]");
    }
}
