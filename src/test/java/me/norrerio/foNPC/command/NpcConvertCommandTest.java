/*
 * Tests the convert command, which imports NPCs from another plugin's npcs.yml placed under
 * plugins/<folder>/ in the test folder. Each test writes that YAML with writeNpcs, runs convert
 * and info commands, and checks the import summary, the spawn packets, the info lines and the
 * per-NPC files read back with saved. The tests pin down how names, locations, types, numbers,
 * attributes, equipment and actions are carried over, how invalid or existing entries are counted,
 * and what happens when the file or source is missing.
 */
package me.norrerio.foNPC.command;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.norrerio.foNPC.PluginTestSupport;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class NpcConvertCommandTest extends PluginTestSupport {

    @Test
    void convertImportsShowsAndSkipsNpcs() throws IOException {
        // Three entries: guide-1 with most fields set, guard with no name and Bukkit-serialized
        // location and items, and a blank key that must be skipped as invalid.
        writeNpcs("FancyNpcs", """
                npcs:
                  guide-1:
                    name: Guide
                    displayName: '&aThe Guide'
                    location: {world: world, x: 10.5, y: 65.0, z: -3.5, yaw: 90.0, pitch: 5.0}
                    skin: {identifier: Alex}
                    turnToPlayer: true
                    turnToPlayerDistance: 12
                    showInTab: true
                    collidable: false
                    glowing: true
                    glowingColor: red
                    interactionCooldown: 1.5
                    scale: 1.25
                    attributes: {pose: crouching}
                    actions:
                      right_click:
                        '1': {action: message, value: Welcome!}
                  guard:
                    type: zombie
                    location: {==: org.bukkit.Location, world: world, x: 4.0, y: 65.0, z: 4.0, yaw: 180.0, pitch: 0.0}
                    equipment:
                      mainhand: {==: org.bukkit.inventory.ItemStack, type: DIAMOND_SWORD, amount: 1}
                      head: {==: org.bukkit.inventory.ItemStack, type: IRON_HELMET, amount: 1}
                  ' ':
                    displayName: nobody
                """);

        // Guide is found by its name field and guard by its key, since guard has no name.
        List<String> out = run("fonpc convert fancynpcs", "fonpc info Guide", "fonpc info guard");
        // total_seen counts every entry, including the blank key counted under skipped_invalid.
        assertPrinted(out, "imported=2, skipped_existing=0, skipped_invalid=1, total_seen=3.");
        List<String> added = matching(out, "[packet -> Admin] ClientboundAddEntityPacket");
        assertEquals(2, added.size());
        // The spawn packets carry the exact imported coordinates and angles, with a player body
        // for Guide and a zombie for guard.
        assertPrinted(matching(added, "type=player"), "x=10.5 y=65.0 z=-3.5 yaw=90.0 pitch=5.0");
        assertPrinted(matching(added, "type=zombie"), "x=4.0 y=65.0 z=4.0 yaw=180.0 pitch=0.0");
        assertPrinted(out, "values=[glowing=true, pose=CROUCHING]");
        assertPrinted(out, "equipment=[MAINHAND=DIAMOND_SWORD x1, HEAD=IRON_HELMET x1]");
        // The "&a" colour code is removed from the display name, and the 1.5-second
        // interactionCooldown becomes 1500 ms.
        assertPrinted(out, "Info for Guide: type=PLAYER displayname=The Guide, skin=Alex, look_at_player=true, glow=true,"
                + " collidable=false, visibility=all, interaction_cooldown_ms=1500, scale=1.25,"
                + " attributes=invisible=off, shaking=off, pose=crouching, on_fire=off,"
                + " actions=right_click=1, left_click=0, any_click=0, location=world 10.50 65.00 -3.50");
        // With no displayName, guard's key is used as its display name.
        assertPrinted(out, "Info for guard: type=ZOMBIE displayname=guard,");
        YamlConfiguration guide = saved("guide");
        // turnToPlayerDistance 12 is stored as lookRange 12.0, and the colour name red is stored
        // in upper case.
        assertEquals(12.0d, guide.getDouble("lookRange"));
        assertEquals("RED", guide.getString("glowColor"));
        assertEquals(true, guide.getBoolean("showInTab"));

        restart();
        // After the restart Bob joins and is sent both imported NPCs, and converting the same file
        // again skips both as existing instead of importing duplicates.
        out = run("join Bob", "wait 20", "fonpc convert fancynpcs");
        assertEquals(2, matching(matching(out, "[packet -> Bob] ClientboundAddEntityPacket"), "type=").size());
        assertPrinted(out, "imported=0, skipped_existing=2, skipped_invalid=1, total_seen=3.");
    }

    @Test
    void namesLocationsTypesAndNumbersFollowTheConverterRules() throws IOException {
        // The second folder spelling is read too.
        writeNpcs("FancyNPCs", """
                npcs:
                  a:
                    name: '  '
                    displayName: <empty>
                    type: unknown
                    location: {==: org.bukkit.Location, world: elsewhere, x: 1.0, y: 2.0, z: 3.0}
                    mirrorSkin: true
                    skin: {identifier: Someone}
                    interactionCooldown: -2
                    glowingColor: bold
                    turnToPlayerDistance: 0
                  b:
                    type: Skeleton
                    skin: {uuid: 0f1e2d3c}
                    interactionCooldown: 0.0015
                """);

        // The fallback-world message comes from a's world "elsewhere", while its stored location
        // still shows that world name.
        List<String> out = run("fonpc convert Fancy-NPC", "fonpc info a", "fonpc info b");
        assertPrinted(out, "imported=2, skipped_existing=0, skipped_invalid=0, total_seen=2.");
        assertPrinted(out, "Used fallback world for 1 NPC(s)");
        // For a, the blank name and the "<empty>" display name fall back to the key, the unknown
        // type becomes PLAYER, and mirrorSkin takes over from the skin identifier.
        assertPrinted(out, "Info for a: type=PLAYER displayname=a, skin=@mirror,");
        // The negative cooldown of -2 seconds is clamped to 0 ms.
        assertPrinted(out, "interaction_cooldown_ms=0,");
        assertPrinted(out, "location=elsewhere 1.00 2.00 3.00");
        // The type is matched regardless of case, and a skin given only by uuid uses that uuid.
        assertPrinted(out, "Info for b: type=SKELETON displayname=b, skin=0f1e2d3c,");
        // 0.0015 seconds is 1.5 ms and is stored as 2 ms.
        assertPrinted(out, "interaction_cooldown_ms=2,");
        // b has no location and is placed at 0, 0, 0 in the world named world.
        assertPrinted(out, "location=world 0.00 0.00 0.00");
        YamlConfiguration a = saved("a");
        // A glowingColor that is not a colour, such as bold, becomes WHITE, and a
        // turnToPlayerDistance of 0 becomes a lookRange of 8.0.
        assertEquals("WHITE", a.getString("glowColor"));
        assertEquals(8.0d, a.getDouble("lookRange"));
    }

    @Test
    void attributesEquipmentAndActionsFollowTheConverterRules() throws IOException {
        // Entry c mixes accepted and rejected attributes, equipment slots and action entries, and
        // d uses the flat command and message lists instead of an actions map.
        writeNpcs("FancyNpcs", """
                npcs:
                  c:
                    attributes: {Invisible: 2, shaking: 0.5, ON-FIRE: 'yes', pose: flying, glow: true}
                    equipment:
                      boots: {==: org.bukkit.inventory.ItemStack, type: AIR}
                      tail: {==: org.bukkit.inventory.ItemStack, type: STONE}
                      chest: {==: org.bukkit.inventory.ItemStack, type: IRON_CHESTPLATE, amount: 1}
                    serverCommands: [replaced]
                    actions:
                      any:
                        b: {action: message, value: B}
                        '10': {action: message, value: ten}
                        A: {action: message, value: A}
                        '2': {action: message}
                        '3': {action: teleport, value: x}
                      any_click:
                        '1': {action: msg, value: 7}
                      middle:
                        '1': {action: message, value: x}
                  d:
                    playerCommands: [spawn, ' ']
                    serverCommands: [say hi]
                    messages: [Hello]
                    sendMessagesRandomly: true
                """);

        List<String> out = run("fonpc convert fancy", "fonpc info c",
                "fonpc edit c actions list any", "fonpc edit d actions list any");
        assertPrinted(out, " data: actions=1, triggers=1, attributes=1.");
        // Invisible 2 counts as on, while shaking 0.5, ON-FIRE 'yes' and the pose flying end up
        // off or standing.
        assertPrinted(out, "attributes=invisible=on, shaking=off, pose=standing, on_fire=off,");
        // The "any" and "any_click" maps are merged into any_click, keys run as numbers first (2,
        // 10) and then letters (A, b), and the teleport entry, the "middle" map and c's
        // serverCommands are left out. For d, the blank player command is dropped, and the
        // randomly-sent message list becomes an execute_random_action line followed by its
        // message.
        assertEquals(List.of("1. message <empty>", "2. message ten", "3. message A", "4. message B",
                "5. message 7", "1. player_command spawn", "2. console_command say hi",
                "3. execute_random_action <empty>", "4. message Hello"),
                out.stream().filter(line -> line.matches(".*» \\d\\. .*"))
                        .map(line -> line.substring(line.indexOf("» ") + 2)).toList());
        YamlConfiguration c = saved("c");
        // The AIR boots and the unknown tail slot are dropped, and chest is saved under the key
        // CHESTPLATE.
        assertEquals(List.of("CHESTPLATE"), List.copyOf(c.getConfigurationSection("equipment").getKeys(false)));
    }

    @Test
    void missingFilesSourcesAndEntriesAreReported() throws IOException {
        // No npcs.yml exists yet, so the first convert reports the missing file, the second an
        // unknown source, and the third, with no argument, prints the usage.
        List<String> out = run("fonpc convert fancynpcs", "fonpc convert other", "fonpc convert",
                "tab fonpc convert F", "tab fonpc convert x");
        assertPrinted(out, "Could not find");
        assertPrinted(out, "Expected plugins/FancyNpcs/npcs.yml or plugins/FancyNPCs/npcs.yml.");
        assertPrinted(out, "Unsupported source other.");
        assertPrinted(out, "Usage: /fonpc convert <plugin>");
        // Tab completion offers fancynpcs for the prefix F and an empty suggestion for x.
        assertEquals(List.of("[tab] fancynpcs", "[tab] "), matching(out, "[tab]"));

        // A file whose npcs map is empty is reported as having nothing found, naming the file
        // path.
        Path file = writeNpcs("FancyNpcs", "npcs: {}\n");
        assertPrinted(run("fonpc convert fancynpcs"), " found in " + file + ".");
    }

    /**
     * Writes the YAML text as UTF-8 into <folderName>/npcs.yml under the test folder's plugins
     * directory, creating the folders first, and returns that path for messages that quote it.
     */
    private Path writeNpcs(String folderName, String yaml) throws IOException {
        Path file = folder.resolve("plugins").resolve(folderName).resolve("npcs.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, yaml, StandardCharsets.UTF_8);
        return file;
    }

    /** The saved file of the NPC with that key (files are named key_hash.yml). */
    private YamlConfiguration saved(String key) {
        // The NPC name is matched only as the part of the file name before the underscore, so
        // Guide's file is found with the lower-case key "guide".
        File[] files = new File(dataFolder(), "npcs").listFiles((dir, name) -> name.startsWith(key + "_"));
        // Exactly one file must match, so a second NPC whose key shares the prefix fails the test
        // instead of one being chosen at random.
        assertEquals(1, files.length);
        return YamlConfiguration.loadConfiguration(files[0]);
    }
}
