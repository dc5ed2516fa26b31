/*
 * Drives the editor menus by slot number, as laid out in guis/editor.yml. It answers dialogs with
 * a one-tick wait after each answer, then checks the printed menus and the YAML the NPC was saved
 * to. The browser, the NPC editor, the delete confirmation, the type browser and the actions
 * browser open one another through slots. The meaning of each slot therefore depends on the menu
 * the slot before it opened.
 */
package me.norrerio.foNPC.command;

import java.io.File;
import java.util.List;
import java.util.Map;

import me.norrerio.foNPC.PluginTestSupport;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryView;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The editor's menus driven through the console server's `slot` and `close` lines, with the
 * default guis/editor.yml layout and native dialogs on.
 */
class EditorGuiTest extends PluginTestSupport {

    @Test
    void browserPagesSearchesRefreshesAndOpensAnNpc() {
        // With no NPCs, the browser shows an empty marker.
        assertPrinted(run("fonpc editor"), "No NPCs");
        // The 37 NPCs n01 to n37 need two pages, and n37 is not on the first.
        for (int i = 1; i <= 37; i++) {
            run(String.format("fonpc create n%02d", i));
        }
        List<String> out = run("fonpc editor");
        assertPrinted(out, "Page: 1/2");
        assertNotPrinted(out, "n37");
        // Slot 44 goes to the next page.
        out = run("slot 44");
        assertPrinted(out, "Page: 2/2");
        assertPrinted(out, "n37");
        // Slot 40 redraws the same page, and slot 36 goes back one page.
        assertPrinted(run("slot 40"), "Page: 2/2");
        assertPrinted(run("slot 36"), "Page: 1/2");

        // The query N3 matches lower-case names, so the search ignores case, and all matches fit
        // on one page.
        out = run("slot 39", "dialog N3", "wait 1");
        assertPrinted(out, "Search applied: N3");
        assertPrinted(out, "Page: 1/1");
        // n30 .. n37 are left, so the eighth entry is n37.
        assertPrinted(run("slot 7"), "Current: n37,");
        // Slot 48 leads back from the NPC editor to the browser, which still holds the search and
        // shows the query in lower case.
        assertPrinted(run("slot 48"), "Current: n3,");
        // Slot 41 clears the search, and the full two-page list returns.
        out = run("slot 41");
        assertPrinted(out, "Search cleared.");
        assertPrinted(out, "Page: 1/2");

        // Closing the browser by hand forgets the search.
        run("slot 39", "dialog n3", "wait 1", "close");
        assertPrinted(run("fonpc editor"), "Page: 1/2");

        // Slot 37 prompts for a new NPC name; N01 clashes with n01 because names ignore case.
        assertPrinted(run("slot 37", "dialog N01", "wait 1"), "NPC already exists: N01");
        assertPrinted(run("slot 37", "dialog", "wait 1"), "NPC name cannot be empty.");
        out = run("slot 37", "dialog Al", "wait 1");
        // A valid name creates the NPC and opens its editor straight away, which has the Move Here
        // button.
        assertPrinted(out, "Created NPC: Al");
        assertPrinted(out, "Move Here");
    }

    @Test
    void editorButtonsChangeAndSaveTheNpc() {
        run("fonpc create Bob");
        // The NPC starts at the spawn point, and the admin now stands at 5 64 7 facing yaw 90.
        server.player("Admin").teleport(new Location(server.world(), 5, 64, 7, 90f, 10f));
        // Slot 10 moves the NPC to the admin, taking both position and yaw. Slot 12 turns
        // look-at-player on.
        run("fonpc editor Bob", "slot 10", "slot 12");
        assertEquals(5.0, saved("bob").getDouble("x"));
        assertEquals(90.0, saved("bob").getDouble("yaw"));
        assertTrue(saved("bob").getBoolean("lookAtPlayer"));

        server.player("Admin").teleport(new Location(server.world(), 9, 64, 9, 180f, 0f));
        // Slot 11 takes only the facing: x stays 5, yaw becomes 180, and look-at-player is turned
        // off.
        run("slot 11");
        YamlConfiguration npc = saved("bob");
        assertEquals(5.0, npc.getDouble("x"));
        assertEquals(180.0, npc.getDouble("yaw"));
        assertFalse(npc.getBoolean("lookAtPlayer"));

        // Toggle and cycle slots; repeated clicks and right clicks step through cycles such as
        // glow colour and pose until they reach the values checked below.
        run("slot 16", "slot 19", "slot 20", "slot 20", "slot 20 right", "slot 21", "slot 22",
                "slot 28", "slot 28 right", "slot 28 right", "slot 29", "slot 30", "slot 31");
        // The skin prompt opens with an empty field because no skin is set yet.
        assertPrinted(run("slot 14"), "Skin: []");
        // Each dialog answer is applied after a one-tick wait; slots 14, 15 and 23 set the skin,
        // display name and visibility permission.
        run("dialog Notch", "wait 1", "slot 15", "dialog Bobby", "wait 1", "slot 23", "dialog my.perm", "wait 1");
        npc = saved("bob");
        assertTrue(npc.getBoolean("showInTab"));
        assertTrue(npc.getBoolean("glowing"));
        assertEquals("YELLOW", npc.getString("glowColor"));
        assertFalse(npc.getBoolean("collidable"));
        assertEquals("permission_required", npc.getString("visibility.mode"));
        assertEquals("my.perm", npc.getString("visibility.permission"));
        assertEquals("swimming", npc.getString("attributes.pose"));
        assertTrue(npc.getBoolean("attributes.invisible"));
        assertTrue(npc.getBoolean("attributes.shaking"));
        assertTrue(npc.getBoolean("attributes.on_fire"));
        assertEquals("Notch", npc.getString("skin"));
        assertEquals("Bobby", npc.getString("displayName"));

        // The editor reprints with the current pose and permission shown.
        List<String> out = run("slot 49");
        assertPrinted(out, "Current: swimming");
        assertPrinted(out, "Current: my.perm");
        // Slot 48 returns from the editor to the NPC browser.
        assertPrinted(run("slot 48"), "Add NPC");
    }

    @Test
    void deleteConfirmationCancelsOnCancelOrCloseAndDeletesOnConfirm() {
        run("fonpc create Bob", "fonpc editor Bob");
        // Slot 50 asks for delete confirmation, and slot 15 on that screen cancels back to the
        // editor.
        assertPrinted(run("slot 50"), "Delete NPC: Bob");
        assertPrinted(run("slot 15"), "Move Here");
        run("slot 50");
        // After a close, the editor reopens one tick later rather than during the close itself.
        assertNotPrinted(run("close"), "Move Here");
        assertPrinted(run("wait 1"), "Move Here");

        run("slot 50");
        // Slot 11 confirms: the NPC is hidden from viewers, the browser returns empty and the file
        // is deleted.
        List<String> out = run("slot 11");
        assertPrinted(out, "Deleted NPC: Bob");
        assertPrinted(out, "ClientboundRemoveEntitiesPacket");
        assertPrinted(out, "No NPCs");
        assertEquals(0, new File(dataFolder(), "npcs").list().length);
    }

    @Test
    void typeBrowserSearchesAndSelectsAType() {
        // Slot 16 turns show-in-tab on before the type browser opens, so the check after choosing
        // ZOMBIE shows that the type change cleared it.
        run("fonpc create Bob", "fonpc editor Bob", "slot 16");
        List<String> out = run("slot 13");
        assertPrinted(out, "Creeper");
        // The query zomb hides types whose names do not match, such as Creeper.
        out = run("slot 39", "dialog zomb", "wait 1");
        assertPrinted(out, "Search applied: zomb");
        assertNotPrinted(out, "Creeper");
        out = run("slot 41");
        assertPrinted(out, "Search cleared.");
        assertPrinted(out, "Creeper");

        run("slot 39", "dialog zomb", "wait 1");
        // With the search applied, the first entry is Zombie; choosing it saves the type under its
        // enum name.
        out = run("slot 0");
        assertPrinted(out, "Saved: type");
        assertPrinted(out, "Current: ZOMBIE");
        assertEquals("ZOMBIE", saved("bob").getString("type"));
        // Show-in-tab is for player NPCs only.
        assertFalse(saved("bob").getBoolean("showInTab"));

        // The type browser opens without the old search, and only Zombie is marked selected.
        out = run("slot 13");
        assertPrinted(out, "Creeper");
        assertEquals(1, matching(out, "State: selected").size());
        assertTrue(matching(out, "State: selected").getFirst().contains("Zombie"));
        // Slot 43 returns to the NPC editor.
        assertPrinted(run("slot 43"), "Move Here");
    }

    @Test
    void actionsBrowserTabsAddAndEditValues() {
        // Slot 33 opens the actions browser, and slot 39 there moves to the right_click tab, as
        // the add prompt shows.
        run("fonpc create Bob", "fonpc editor Bob", "slot 33");
        assertPrinted(run("slot 39"), "Add a new action to right_click.");
        // Slot 37 opens the list of action types to add, and slot 40 leaves that list.
        assertPrinted(run("slot 37"), "Stop Movement");
        assertPrinted(run("slot 40"), "Add a new action to right_click.");
        // Entry 8 of the type list is block_until_done, which takes no value, and entry 3 is
        // message, which asks for its text.
        assertPrinted(run("slot 37", "slot 8"), "Added action: block_until_done");
        run("slot 37", "slot 3", "dialog hi", "wait 1");

        // Actions are listed in the order they were added, so slot 0 is block_until_done and slot
        // 1 is the message.
        assertPrinted(run("slot 0"), "This action has no editable value.");
        assertPrinted(run("slot 1"), "Value: [hi]");
        assertPrinted(run("dialog bye", "wait 1"), "Updated action: message");
        List<Map<?, ?>> actions = saved("bob").getMapList("actions.right_click");
        // The saved list keeps the same order, and the message holds the edited text.
        assertEquals(2, actions.size());
        assertEquals("block_until_done", actions.get(0).get("type"));
        assertEquals("bye", actions.get(1).get("value"));

        // Slot 40 in the browser leads to a view that has no actions.
        assertPrinted(run("slot 40"), "No Actions");
        // Slot 43 returns to the editor, whose summary counts the two right_click actions.
        assertPrinted(run("slot 43"), "Right: 2");
    }

    @Test
    void aShiftClickInTheOwnInventoryIsCancelledWhileAMenuIsOpen() {
        run("fonpc create Bob", "fonpc editor Bob");
        StandInPlayer admin = server.player("Admin");
        InventoryView view = admin.openView();
        // Raw slot size plus three lies in the player's own inventory below the open menu, and the
        // flags make this a shift click.
        InventoryClickEvent click = new InventoryClickEvent(view, admin, view.getTopInventory().getSize() + 3, false, true);
        server.server().getPluginManager().callEvent(click);
        // A shift click from the own inventory would push items into the open menu, so the click
        // is cancelled.
        assertTrue(click.isCancelled());
    }

    private YamlConfiguration saved(String prefix) {
        // NPC files are named by the lower-case NPC name and an underscore, and exactly one file
        // must match.
        File[] files = new File(dataFolder(), "npcs").listFiles((dir, name) -> name.startsWith(prefix + "_"));
        assertEquals(1, files.length);
        return YamlConfiguration.loadConfiguration(files[0]);
    }
}
