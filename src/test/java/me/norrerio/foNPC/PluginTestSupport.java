package me.norrerio.foNPC;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.ConsoleServer;
import standin.Out;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the stand-in server in a fresh folder with the plug-in enabled from the class path, as the
 * console server does, and feeds it console input lines.
 */
public abstract class PluginTestSupport {
    @TempDir
    protected Path folder;
    protected ConsoleServer server;

    @BeforeEach
    void startServer() {
        Out.setEcho(false);
        server = ConsoleServer.start(folder.toFile());
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the lines in order and returns what they printed. */
    protected List<String> run(String... lines) {
        server.clearOutput();
        for (String line : lines) {
            server.run(line);
        }
        return server.output();
    }

    /** Stops the server and starts it again in the same folder. */
    protected void restart() {
        server.stop();
        server = ConsoleServer.start(folder.toFile());
    }

    protected File dataFolder() {
        return new File(folder.toFile(), "plugins/FoNPC");
    }

    /** The id in the first add entity packet that the lines printed, as a click names it. */
    protected static String addedEntityId(List<String> output) {
        return matching(output, "ClientboundAddEntityPacket").getFirst().replaceAll(".* id=(\\d+) .*", "$1");
    }

    /** The printed lines that contain the fragment. */
    protected static List<String> matching(List<String> output, String fragment) {
        return output.stream().filter(line -> line.contains(fragment)).collect(Collectors.toList());
    }

    protected static void assertPrinted(List<String> output, String fragment) {
        assertTrue(output.stream().anyMatch(line -> line.contains(fragment)),
                () -> "expected a line with '" + fragment + "' in:\n" + String.join("\n", output));
    }

    protected static void assertNotPrinted(List<String> output, String fragment) {
        assertTrue(output.stream().noneMatch(line -> line.contains(fragment)),
                () -> "expected no line with '" + fragment + "' in:\n" + String.join("\n", output));
    }
}
