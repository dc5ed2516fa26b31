package me.norrerio.foNPC;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The update check against the Modrinth stand-in, whose version list the `service version` lines
 * fill (the last one added is the newest). The plug-in's own version is 1.0.0.
 */
class UpdateCheckTest extends PluginTestSupport {

    /** Runs the lines, then lets the async checks finish and their answers reach the tick thread. */
    private List<String> runAndSettle(String... lines) throws InterruptedException {
        run(lines);
        server.awaitAsync();
        server.tick(1);
        return server.output();
    }

    @Test
    void versionReportsFailedLatestOrAvailable() throws Exception {
        assertPrinted(runAndSettle("fonpc version"), "[to Admin] FoNPC » Update check failed: No version found.");
        assertPrinted(runAndSettle("service version 1.0.0", "fonpc version"),
                "[to Admin] FoNPC » Latest version installed: 1.0.0");
        assertPrinted(runAndSettle("service version 1.2.0", "fonpc version"),
                "[to Admin] FoNPC » Update available: 1.2.0 (current 1.0.0) https://modrinth.com/plugin/fonpc");
    }

    @Test
    void versionsCompareIgnoringPrefixPaddingAndOlderReleases() throws Exception {
        assertPrinted(runAndSettle("service version V1.0", "fonpc version"), "Latest version installed: 1.0.0");
        assertPrinted(runAndSettle("service version 0.10.2", "fonpc version"), "Latest version installed: 1.0.0");
        assertPrinted(runAndSettle("service version 1.0.0.1", "fonpc version"), "Update available: 1.0.0.1");
    }

    @Test
    void checkAtStartLogsItsResult() throws Exception {
        run("service version 2.0");
        restart();
        server.awaitAsync();
        server.tick(1);
        assertPrinted(server.output(), "WARNING [FoNPC] Update available: 2.0 (current 1.0.0) https://modrinth.com/plugin/fonpc");
    }

    @Test
    void adminWhoJoinsIsToldOfAnUpdate() throws Exception {
        List<String> out = runAndSettle("service version 1.1", "join Mod op", "join Guest");
        assertPrinted(out, "[to Mod] FoNPC » Update available: 1.1 (current 1.0.0)");
        assertNotPrinted(out, "[to Guest]");

        run("quit Mod");
        List<String> latest = runAndSettle("service version 1.0.0", "join Mod op");
        assertNotPrinted(latest, "[to Mod]");
    }
}
