package me.norrerio.foNPC;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class LifecycleTest extends PluginTestSupport {

    @Test
    void createdNpcIsSavedAndListedAfterRestart() {
        List<String> out = run("fonpc create Bob");
        assertPrinted(out, "[to Admin] FoNPC » Created NPC Bob.");
        assertPrinted(out, "[packet -> Admin] ClientboundAddEntityPacket");
        assertTrue(new File(dataFolder(), "npcs").list().length == 1);

        restart();
        assertPrinted(run("fonpc list"), "Bob");
    }
}
