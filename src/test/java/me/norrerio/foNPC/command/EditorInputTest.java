/*
 * Answers the editor's text and number prompts by dialog and, after dialogs are turned off in
 * config.yml and the config is reloaded, by chat. It checks the replies and the saved YAML. Both
 * input paths use the same slot sequence and end with the same saved values, so one shared check
 * covers both. Other tests feed refused values and check that nothing was saved.
 */
package me.norrerio.foNPC.command;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import me.norrerio.foNPC.PluginTestSupport;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The editor's text and number input, by Paper dialog and by chat, and the checks on what is typed.
 */
class EditorInputTest extends PluginTestSupport {

    @Test
    void dialogInputAddsEditsScriptsAndDeletesAnNpc() {
        run("fonpc editor");
        // The name prompt for a new NPC starts empty, while the display name prompt is filled with
        // the current name.
        assertPrinted(run("slot 37"), "[dialog -> Admin] NPC Name: []");
        assertPrinted(run("dialog Bob", "wait 1"), "Created NPC: Bob");
        assertPrinted(run("slot 15"), "[dialog -> Admin] Display Name: [Bob]");
        // Slot 24 sets the cooldown to 500 ms, and slot 19 turns glowing on, which the final check
        // expects.
        run("dialog Bobby the Great", "wait 1", "slot 24", "dialog 500", "wait 1", "slot 19");
        // Answering cancel to the scale prompt of slot 25 changes nothing and returns to the
        // editor.
        List<String> out = run("slot 25", "dialog cancel", "wait 1");
        assertPrinted(out, "Edit cancelled.");
        assertPrinted(out, "Move Here");
        // Slots 33, 37 and 3 add a message action to any_click, with text taken from the prompt.
        assertPrinted(run("slot 33", "slot 37", "slot 3", "dialog hello there", "wait 1"), "Added action: message");
        assertNpcSaved();

        assertPrinted(run("slot 43", "slot 50", "slot 11"), "Deleted NPC: Bob");
        assertEquals(0, new File(dataFolder(), "npcs").list().length);
    }

    @Test
    void chatInputAfterDialogsAreTurnedOff() throws IOException {
        Path config = new File(dataFolder(), "config.yml").toPath();
        // Every occurrence of enabled: true becomes false; the reload that follows makes the
        // prompts ask in chat instead.
        Files.writeString(config, Files.readString(config).replace("enabled: true", "enabled: false"));
        run("fonpc reload", "fonpc editor");
        List<String> out = run("slot 37");
        assertPrinted(out, "Type a new NPC name.");
        assertNotPrinted(out, "[dialog");
        out = run("chat Bob", "wait 1");
        assertPrinted(out, "Created NPC: Bob");
        // While a prompt waits, the typed line is taken as input and not broadcast as chat.
        assertNotPrinted(out, "Admin: Bob");
        run("slot 15", "chat Bobby the Great", "wait 1", "slot 24", "chat 500", "wait 1", "slot 19");
        out = run("slot 25", "chat cancel", "wait 1", "chat hi");
        assertPrinted(out, "Edit cancelled.");
        // Cancelling ends the prompt, so the next chat line is broadcast as normal.
        assertPrinted(out, "Admin: hi");
        run("slot 33", "slot 37", "slot 3", "chat hello there", "wait 1");
        assertNpcSaved();

        assertPrinted(run("slot 43", "slot 50", "slot 11"), "Deleted NPC: Bob");
        assertEquals(0, new File(dataFolder(), "npcs").list().length);
    }

    @Test
    void numberInputsRejectBadValuesAndClearToDefaults() {
        run("fonpc create Bob", "fonpc editor Bob");
        // Both text and negative numbers are refused for the cooldown, and nothing is saved.
        assertPrinted(answer(24, "abc"), "Cooldown must be a whole number >= 0.");
        assertPrinted(answer(24, "-5"), "Cooldown must be a whole number >= 0.");
        answer(24, "1500");
        assertEquals(1500L, saved().getLong("interactionCooldownMs"));
        answer(24, "clear");
        // clear resets the cooldown to 0 ms.
        assertEquals(0L, saved().getLong("interactionCooldownMs"));

        assertPrinted(answer(25, "0"), "Scale must be a positive number.");
        // NaN is refused along with zero, because parsing rejects values that are not finite.
        assertPrinted(answer(25, "NaN"), "Scale must be a positive number.");
        answer(25, "2.5");
        assertEquals(2.5, saved().getDouble("scale"));
        answer(25, "clear");
        // clear resets scale to 1.0.
        assertEquals(1.0, saved().getDouble("scale"));

        // Look range has no clear keyword.
        assertPrinted(answer(32, "clear"), "Look range must be a positive number.");
        assertPrinted(answer(32, "-1"), "Look range must be a positive number.");
        answer(32, "3.5");
        assertEquals(3.5, saved().getDouble("lookRange"));

        // The NPC is removed while its cooldown prompt is open, so the answer finds no NPC.
        run("slot 24", "fonpc remove Bob");
        assertPrinted(run("dialog 10", "wait 1"), "NPC not found.");
    }

    @Test
    void actionValuesAreChecked() {
        run("fonpc create Bob", "fonpc editor Bob", "slot 33");
        // An empty message and a wait that is not a whole number of at least zero are both
        // refused.
        assertPrinted(run("slot 37", "slot 3", "dialog", "wait 1"), "Action value cannot be empty.");
        assertPrinted(run("slot 37", "slot 4", "dialog abc", "wait 1"), "Wait must be a whole number >= 0.");
        assertPrinted(run("slot 37", "slot 4", "dialog -1", "wait 1"), "Wait must be a whole number >= 0.");
        // None of the refused answers added an action.
        assertTrue(saved().getMapList("actions.any_click").isEmpty());
        // A blank random action means all following lines.
        assertPrinted(run("slot 37", "slot 7", "dialog", "wait 1"), "Added action: execute_random_action");
        assertEquals(1, saved().getMapList("actions.any_click").size());

        // Slot 0 opens the value prompt of the new action, and then the command clears the list,
        // so the answer finds the action gone.
        run("slot 0", "fonpc edit Bob actions any_click clear");
        assertPrinted(run("dialog 1", "wait 1"), "Action no longer exists.");
    }

    @Test
    void editingAWaitShowsItsTicksAndKeepsThemUnchanged() {
        // The command's wait 3 is shown as 60 ticks: 3 seconds at 20 ticks each.
        run("fonpc create Bob", "fonpc edit Bob actions any add wait 3", "fonpc editor Bob", "slot 33");
        assertPrinted(run("slot 0"), "[dialog -> Admin] Value: [60]");
        // Answering 60 keeps the value, and a new wait of 20 ticks is then added.
        run("dialog 60", "wait 1", "slot 37", "slot 4", "dialog 20", "wait 1");
        assertPrinted(run("slot 1"), "[dialog -> Admin] Value: [20]");
        assertPrinted(run("dialog 20", "wait 1"), "Updated action: wait");
        List<Map<?, ?>> actions = saved().getMapList("actions.any_click");
        // Both waits are saved as a tick count with a t suffix, whatever form they were given in.
        assertEquals("60t", actions.get(0).get("value"));
        assertEquals("20t", actions.get(1).get("value"));
    }

    /**
     * Opens the prompt at that slot, answers it by dialog, and waits a tick for the answer to
     * apply.
     */
    private List<String> answer(int slot, String text) {
        return run("slot " + slot, "dialog " + text, "wait 1");
    }

    private void assertNpcSaved() {
        YamlConfiguration npc = saved();
        assertEquals("Bobby the Great", npc.getString("displayName"));
        assertEquals(500L, npc.getLong("interactionCooldownMs"));
        assertTrue(npc.getBoolean("glowing"));
        assertEquals("hello there", npc.getMapList("actions.any_click").getFirst().get("value"));
    }

    private YamlConfiguration saved() {
        // Files are named by the lower-case NPC name followed by an underscore.
        File[] files = new File(dataFolder(), "npcs").listFiles((dir, name) -> name.startsWith("bob_"));
        assertEquals(1, files.length);
        return YamlConfiguration.loadConfiguration(files[0]);
    }
}
