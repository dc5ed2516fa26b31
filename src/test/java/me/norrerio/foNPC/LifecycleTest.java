/*
 * Drives the plug-in through console lines and restarts in one data folder. It checks that an NPC
 * is written to npcs when it is created, is listed and shown again after a restart, and is hidden
 * when the server stops. It also checks that repeating tasks turn heads, walk NPCs and autosave
 * them. Each test starts in an empty folder, so counts such as one file per NPC cover only what
 * that test created.
 */
package me.norrerio.foNPC;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LifecycleTest extends PluginTestSupport {

    /**
     * A replacement messages.yml with a single key. A start must keep it rather than copy the
     * bundled file over it, and a player without permission must then see its text.
     */
    private static final String EDITED_MESSAGES = "general:\n  no-permission: \"Keep out\"\n";

    @Test
    void createdNpcIsSavedAndListedAfterRestart() {
        List<String> out = run("fonpc create Bob");
        assertPrinted(out, "[to Admin] FoNPC » Created NPC Bob.");
        assertPrinted(out, "[packet -> Admin] ClientboundAddEntityPacket");
        // Exactly one file for one NPC, written when the NPC is created and not only when the
        // server stops.
        assertTrue(new File(dataFolder(), "npcs").list().length == 1);

        restart();
        assertPrinted(run("fonpc list"), "Bob");
        // The admin joins after the start, so the look task (first run after 20 ticks) shows it.
        server.tick(20);
        assertPrinted(server.output(), "[packet -> Admin] ClientboundAddEntityPacket");
    }

    @Test
    void startCopiesBundledFilesOnceAndStopHidesNpcs() throws IOException {
        for (String path : List.of("config.yml", "messages.yml", "guis/editor.yml", "dialogs/search.yml",
                "dialogs/editor-text-input.yml", "dialogs/editor-number-input.yml")) {
            assertTrue(new File(dataFolder(), path).isFile(), path);
        }
        Path messages = dataFolder().toPath().resolve("messages.yml");
        Files.writeString(messages, EDITED_MESSAGES);
        run("fonpc create Bob");
        // Stopping sends each viewer a remove packet, so no NPC stays on a client after the
        // plug-in is gone.
        server.stop();
        assertPrinted(server.output(), "[packet -> Admin] ClientboundRemoveEntitiesPacket");

        restart();
        // The contents are unchanged, so on the second start the bundled file was copied only
        // where none existed.
        assertEquals(EDITED_MESSAGES, Files.readString(messages));
        List<String> out = run("fonpcadmin list", "join Steve", "as Steve", "fonpc list", "fonpcadmin list");
        assertPrinted(out, "[to Admin] FoNPC » Saved NPCs: Bob");
        // Steve has permission for neither list command, so each gives the edited no-permission
        // line: two in all.
        assertEquals(2, matching(out, "[to Steve] FoNPC » Keep out").size());
    }

    @Test
    void repeatingTasksTurnHeadsAndWalk() {
        String bob = addedEntityId(run("fonpc create Bob"));
        // Bob stands at 0.5 64 0.5 and the admin moves 2.5 blocks along +x, inside range 5, so the
        // head packet's yaw of -90 faces along +x.
        run("fonpc edit Bob look_at_player on 5", "tp 3 64 0.5");
        server.tick(20);
        assertPrinted(server.output(), "ClientboundRotateHeadPacket id=" + bob + " headYaw=-90.0");

        String rob = addedEntityId(run("fonpc create Rob"));
        run("fonpc movement create patrol", "fonpc movement waypoint add patrol 0.5 64 5",
                "fonpc start_movement Rob patrol");
        server.tick(1);
        // One tick after start_movement, the walking task has already sent Rob a
        // position-and-rotation move towards the waypoint.
        assertPrinted(server.output(), "ClientboundMoveEntityPacket.PosRot id=" + rob);
    }

    @Test
    void autosaveWritesNpcsAfterFifteenMinutes() {
        run("fonpc create Bob");
        File[] files = new File(dataFolder(), "npcs").listFiles();
        assertTrue(files[0].delete());
        // 18,000 ticks is fifteen minutes at twenty ticks a second. The deleted file is back with
        // no command run, so the autosave rewrote it.
        server.tick(18_000);
        assertTrue(files[0].isFile());
    }

    @Test
    void editsAreSavedAndKeptAcrossRestart() throws IOException {
        run("fonpc create Bob", "fonpc edit Bob glow on red", "fonpc edit Bob displayname @none",
                "fonpc edit Bob look_at_player on 5");
        String saved = Files.readString(new File(dataFolder(), "npcs").listFiles()[0].toPath());
        // @none is saved as an empty displayName, and the glow colour is saved under its enum
        // name.
        assertTrue(saved.contains("glowColor: RED") && saved.contains("displayName: ''"), saved);

        restart();
        // After the restart, info prints the values read back from that file.
        assertPrinted(run("fonpc info Bob"),
                "displayname=@none, skin=none, look_at_player=true, glow=true");
    }

    @Test
    void reloadReadsEditedMessages() throws IOException {
        Files.writeString(dataFolder().toPath().resolve("messages.yml"), EDITED_MESSAGES);
        assertPrinted(run("fonpc reload"), "[to Admin] FoNPC » Reloaded config, messages, and GUI files.");
        assertPrinted(run("join Steve", "as Steve", "fonpc list"), "[to Steve] FoNPC » Keep out");
    }

    @Test
    void versionComesFromPluginYml() {
        assertPrinted(run("fonpc version"), "[to Admin] FoNPC » Plugin version: 1.0.0");
    }
}
