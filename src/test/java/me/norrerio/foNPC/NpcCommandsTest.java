/*
 * Runs each /fonpc and /fonpcadmin subcommand as the Admin player, Steve or the console, and
 * checks the replies, packets and files in npcs. NPC names are matched ignoring case and may
 * contain spaces. The file count at the end of a test shows which commands wrote or deleted an
 * NPC.
 */
package me.norrerio.foNPC;

import java.io.File;
import java.util.List;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class NpcCommandsTest extends PluginTestSupport {

    @Test
    void secondCreateOfTheSameNameIsRefused() {
        run("fonpc create Bob");
        // bob differs from Bob only in case and counts as the same NPC. A missing name gives the
        // usage line, and the console is refused because create is for players only.
        List<String> out = run("fonpc create bob", "fonpc create", "console fonpc create Ann");
        assertPrinted(out, "[to Admin] FoNPC » bob already exists. Use edit instead.");
        assertPrinted(out, "[to Admin] FoNPC » Usage: /fonpc create <npc name>");
        assertPrinted(out, "[to console] FoNPC » Only players can use create.");
        // Only the first Bob was written; none of the three refused creates added a file.
        assertEquals(1, npcFiles().length);
    }

    @Test
    void listAndInfo() {
        assertPrinted(run("fonpc list"), "No NPCs saved yet. Use /fonpc create <name>.");
        // Old Bob has a space in its name, and info finds it from 'old bob' by a lookup that
        // ignores case.
        List<String> out = run("fonpc create Old Bob", "fonpc create ann", "fonpc list", "fonpc info old bob",
                "fonpc info Ghost");
        // The list is sorted ignoring case, so ann comes before Old Bob; a case-sensitive order
        // would put the capital O first.
        assertPrinted(out, "[to Admin] FoNPC » Saved NPCs: ann, Old Bob");
        assertPrinted(out, "[to Admin] FoNPC » Info for Old Bob: type=PLAYER displayname=Old Bob, skin=none");
        // A new NPC stands where the admin stood, at 0.5 64 0.5, printed with two decimals.
        assertPrinted(out, "location=world 0.50 64.00 0.50");
        assertPrinted(out, "[to Admin] FoNPC » NPC Ghost was not found.");
    }

    @Test
    void copyFollowsTheNameOnlyWhenTheDisplayNameWasTheName() {
        run("fonpc create Old Bob", "fonpc create Sir", "fonpc edit Sir displayname Knight");
        // Old Bob's display name equals its name, so its copy Rob shows Rob. Sir's display name
        // was changed to Knight, so Tom keeps Knight. Copying onto the existing Rob is refused,
        // and copying from the missing Ghost is answered with the usage line.
        List<String> out = run("fonpc copy Old Bob Rob", "fonpc copy Sir Tom", "fonpc copy Sir Rob",
                "fonpc copy Ghost Ann", "fonpc info Rob", "fonpc info Tom");
        assertPrinted(out, "[to Admin] FoNPC » Copied Old Bob to Rob.");
        assertPrinted(out, "[to Admin] FoNPC » Rob already exists. Choose another name.");
        assertPrinted(out, "[to Admin] FoNPC » Usage: /fonpc copy <npc to copy> <name of new npc>");
        assertPrinted(out, "Info for Rob: type=PLAYER displayname=Rob,");
        assertPrinted(out, "Info for Tom: type=PLAYER displayname=Knight,");
        // Four files: Old Bob, Sir, Rob and Tom.
        assertEquals(4, npcFiles().length);
    }

    @Test
    void teleportTakesThePlayerToTheNpc() {
        run("fonpc create Bob", "tp 10 70 -4");
        List<String> out = run("fonpc teleport Bob", "fonpc teleport Ghost");
        assertPrinted(out, "[to Admin] FoNPC » Teleported to Bob.");
        assertPrinted(out, "[to Admin] FoNPC » NPC Ghost was not found.");
        Location at = server.player("Admin").getLocation();
        // The admin lands exactly on the NPC's saved location, not on the earlier tp point.
        assertEquals(List.of(0.5, 64.0, 0.5), List.of(at.getX(), at.getY(), at.getZ()));
    }

    @Test
    void removeHidesTheNpcAndDeletesItsFile() {
        run("fonpc create Bob");
        String rob = addedEntityId(run("fonpc create Rob"));
        // The lower-case rob removes Rob, so the second remove finds nothing.
        List<String> out = run("fonpc remove rob", "fonpc remove Rob");
        // The ids of the remove packet are the id from Rob's add packet, so only Rob is hidden.
        assertPrinted(out, "[packet -> Admin] ClientboundRemoveEntitiesPacket ids=[" + rob + "]");
        assertPrinted(out, "[to Admin] FoNPC » Removed NPC Rob.");
        assertPrinted(out, "[to Admin] FoNPC » NPC Rob was not found.");
        assertEquals(1, npcFiles().length);

        // The restart proves the file was deleted on disk and not only dropped from memory.
        restart();
        assertPrinted(run("fonpc list"), "[to Admin] FoNPC » Saved NPCs: Bob");
    }

    @Test
    void debugRespawnsTheNpc() {
        String bob = addedEntityId(run("fonpc create Bob"));
        // debug hides the NPC and sends a fresh add packet, while a missing or empty name is
        // refused.
        List<String> out = run("fonpc debug Bob", "fonpc debug Ghost", "fonpc debug");
        assertPrinted(out, "[packet -> Admin] ClientboundRemoveEntitiesPacket ids=[" + bob + "]");
        assertPrinted(out, "[packet -> Admin] ClientboundAddEntityPacket");
        assertPrinted(out, "[to Admin] FoNPC » Reloaded NPC Bob.");
        assertPrinted(out, "[to Admin] FoNPC » NPC Ghost was not found.");
        assertPrinted(out, "[to Admin] FoNPC » Usage: /fonpc debug <npc name>");
    }

    @Test
    void resetCooldownLetsThePlayerUseTheNpcAgain() {
        String bob = addedEntityId(run("fonpc create Bob"));
        // A 60,000 ms cooldown would block the second click if the reset before it did not clear
        // it.
        run("fonpc edit Bob interaction_cooldown 60000", "fonpc edit Bob actions any_click add message Hello");
        // One left and one right click: a second click of the same kind within 120 ms is dropped.
        List<String> out = run("click " + bob + " left", "fonpc resetcooldown Admin", "click " + bob + " right",
                "fonpc resetcooldown all", "fonpc resetcooldown Ghost", "fonpc resetcooldown");
        // Two Hello lines: both clicks ran the message action, because a reset came before each
        // one.
        assertEquals(2, matching(out, "[to Admin] Hello").size());
        assertPrinted(out, "[to Admin] FoNPC » Cleared NPC interaction cooldowns for Admin (1).");
        assertPrinted(out, "[to Admin] FoNPC » Cleared all NPC interaction cooldowns (1).");
        assertPrinted(out, "[to Admin] FoNPC » Player not found.");
        assertPrinted(out, "[to Admin] FoNPC » Usage: /fonpcadmin resetcooldown <player|all>");
    }

    @Test
    void tabCompletesEachCommand() {
        run("fonpc create Old Bob", "fonpc movement create patrol");
        // Each line ends partway through an argument, so completions are filtered by that prefix.
        // A trailing space asks for every option of the next argument.
        List<String> out = run("tab fonpc e", "tab fonpc info o", "tab fonpc edit Old Bob g",
                "tab fonpc edit Old Bob attribute set pose s", "tab fonpc edit Old Bob actions right_click add m",
                "tab fonpc resetcooldown ", "tab fonpc start_movement Old Bob ", "tab fonpc movement set patrol loop ",
                "tab fonpcadmin movement w");
        // Each tab line prints one result, with its matches joined by commas, in the same order as
        // the lines.
        assertEquals(List.of("[tab] edit, editor", "[tab] Old Bob", "[tab] glow", "[tab] sitting, sleeping, standing, swimming",
                "[tab] message", "[tab] Admin, all", "[tab] patrol", "[tab] loop, once, ping_pong", "[tab] waypoint"),
                matching(out, "[tab]"));
        // Steve has no permission, so he is offered an empty list.
        assertEquals(List.of("[tab] "), matching(run("join Steve", "as Steve", "tab fonpc "), "[tab]"));
    }

    @Test
    void usageAndNoPermissionReplies() {
        List<String> out = run("fonpc", "fonpc nonsense");
        // Both no arguments and an unknown subcommand give the general usage line.
        assertEquals(2, matching(out, "[to Admin] FoNPC » Use /fonpc create <name>,").size());
        out = run("join Steve", "as Steve", "fonpc create Bob", "fonpcadmin list");
        // Steve is refused both the player command and the admin command, and nothing is saved.
        assertEquals(2, matching(out, "[to Steve] FoNPC » No permission.").size());
        assertEquals(0, npcFiles().length);
        // With fonpc.admin granted, the same player can list NPCs.
        assertPrinted(run("perm Steve fonpc.admin", "fonpc list"), "[to Steve] FoNPC » No NPCs saved yet.");
    }

    /**
     * The test that creates no NPC expects a count of zero here, so the npcs folder must already
     * exist after start.
     */
    private File[] npcFiles() {
        return new File(dataFolder(), "npcs").listFiles();
    }
}
