package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Predicate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in of three outside web services (not the services): Modrinth's version list of a
 * project, Mojang's name-to-UUID and session-profile lookups, and MineSkin's signing of a texture
 * URL, on one HTTP server at a free port of 127.0.0.1. It answers from the data kept in
 * services.txt in the server folder, one entry a line, which the console's `service` lines add to
 * and which is read again for every request, so that it is kept across a restart:
 * <ul>
 * <li>{@code version <v>}: a version of the project; the last one added is listed first, as the
 * newest;</li>
 * <li>{@code profile <name> <uuid> <skin url>}: a player whose textures carry that skin;</li>
 * <li>{@code mineskin on|off}: whether URL signing signs or refuses (on until told).</li>
 * </ul>
 * Signatures here are the SHA-512 digest of the value in Base64: no real signature, and nothing
 * here checks them.
 */
public final class WebServices {
    private final HttpServer http;
    private final File data;

    private WebServices(HttpServer http, File data) {
        this.http = http;
        this.data = data;
    }

    /** Starts the services on a free loopback port, with their data in services.txt in the folder. */
    public static WebServices start(File folder) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        WebServices services = new WebServices(http, new File(folder, "services.txt"));
        http.createContext("/", services::answer);
        http.start();
        return services;
    }

    /** The base address of all three services, such as http://127.0.0.1:40123. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /**
     * Points the plug-in's service settings at this stand-in in its config.yml, which is first
     * copied from the jar when it is missing, as the plug-in's saveDefaultConfig does.
     */
    public void pointAt(JavaPlugin plugin) throws IOException {
        plugin.saveDefaultConfig();
        File file = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        for (String key : List.of("modrinth_api", "mojang_api", "mojang_session", "mineskin_api")) {
            config.set("services." + key, baseUrl());
        }
        config.save(file);
    }

    /** Keeps one data line (the console's `service` line without its first word). */
    public void add(String line) {
        String[] words = line.strip().split("\\s+");
        boolean valid = switch (words[0].toLowerCase(Locale.ROOT)) {
            case "version" -> words.length == 2;
            case "profile" -> words.length == 4;
            case "mineskin" -> words.length == 2 && List.of("on", "off").contains(words[1].toLowerCase(Locale.ROOT));
            default -> false;
        };
        if (!valid) {
            throw new IllegalArgumentException(line);
        }
        if (words[0].equalsIgnoreCase("profile")) {
            words[2] = UUID.fromString(words[2]).toString();
        }
        try {
            Files.writeString(data.toPath(), String.join(" ", words) + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    public void stop() {
        http.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            String[] parts = path.split("/");
            List<String[]> entries = entries();
            if (exchange.getRequestMethod().equals("GET") && path.matches("/v2/project/[^/]+/version")) {
                versions(exchange, parts[3], entries);
            } else if (exchange.getRequestMethod().equals("GET") && path.matches("/users/profiles/minecraft/[^/]+")) {
                uuidOfName(exchange, parts[4], entries);
            } else if (exchange.getRequestMethod().equals("GET") && path.matches("/session/minecraft/profile/[0-9a-fA-F]{32}")) {
                sessionProfile(exchange, parts[4], "unsigned=false".equals(query), entries);
            } else if (exchange.getRequestMethod().equals("POST") && path.equals("/generate/url")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                signUrl(exchange, formValue(body, "url"), entries);
            } else {
                reply(exchange, 404, "{\"error\":\"Not Found\"}");
            }
        }
    }

    private void versions(HttpExchange exchange, String project, List<String[]> entries) throws IOException {
        List<String> versions = new ArrayList<>();
        for (String[] entry : entries) {
            if (entry[0].equals("version")) {
                versions.addFirst("{\"project_id\":" + quote(project) + ",\"version_number\":" + quote(entry[1]) + "}");
            }
        }
        reply(exchange, 200, "[" + String.join(",", versions) + "]");
    }

    private void uuidOfName(HttpExchange exchange, String name, List<String[]> entries) throws IOException {
        String[] profile = profile(entries, entry -> entry[1].equalsIgnoreCase(name));
        if (profile == null) {
            reply(exchange, 404, "{\"errorMessage\":" + quote("Couldn't find any profile with name " + name) + "}");
            return;
        }
        reply(exchange, 200, "{\"id\":" + quote(undashed(profile[2])) + ",\"name\":" + quote(profile[1]) + "}");
    }

    /** Mojang answers 204 with no body for an unknown UUID; the signature comes only with unsigned=false. */
    private void sessionProfile(HttpExchange exchange, String id, boolean signed, List<String[]> entries) throws IOException {
        String[] profile = profile(entries, entry -> undashed(entry[2]).equalsIgnoreCase(id));
        if (profile == null) {
            exchange.sendResponseHeaders(204, -1);
            return;
        }
        String value = textures(undashed(profile[2]), profile[1], profile[3]);
        reply(exchange, 200, "{\"id\":" + quote(undashed(profile[2])) + ",\"name\":" + quote(profile[1])
                + ",\"properties\":[{\"name\":\"textures\",\"value\":" + quote(value)
                + (signed ? ",\"signature\":" + quote(signature(value)) : "") + "}]}");
    }

    private void signUrl(HttpExchange exchange, String url, List<String[]> entries) throws IOException {
        String mineskin = "on";
        for (String[] entry : entries) {
            if (entry[0].equals("mineskin")) {
                mineskin = entry[1].toLowerCase(Locale.ROOT);
            }
        }
        if (mineskin.equals("off")) {
            reply(exchange, 429, "{\"success\":false,\"errors\":[{\"code\":\"refused\",\"message\":\"URL signing is off\"}]}");
            return;
        }
        if (url == null || url.isBlank()) {
            reply(exchange, 400, "{\"success\":false,\"errors\":[{\"code\":\"invalid_url\",\"message\":\"No url given\"}]}");
            return;
        }
        String id = undashed(UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString());
        String value = textures(id, "StandInSigner", url);
        reply(exchange, 200, "{\"success\":true,\"skin\":{\"uuid\":" + quote(id) + ",\"texture\":{\"data\":{\"value\":"
                + quote(value) + ",\"signature\":" + quote(signature(value)) + "},\"url\":{\"skin\":" + quote(url) + "}}}}");
    }

    /** The textures property value: Base64 of the JSON that names the profile and its skin URL. */
    private static String textures(String profileId, String profileName, String skinUrl) {
        String json = "{\"profileId\":" + quote(profileId) + ",\"profileName\":" + quote(profileName)
                + ",\"textures\":{\"SKIN\":{\"url\":" + quote(skinUrl) + "}}}";
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private static String signature(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-512").digest(value.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** The last profile line that matches, so that a later line replaces an earlier one. */
    private static String[] profile(List<String[]> entries, Predicate<String[]> match) {
        String[] found = null;
        for (String[] entry : entries) {
            if (entry[0].equals("profile") && match.test(entry)) {
                found = entry;
            }
        }
        return found;
    }

    private List<String[]> entries() throws IOException {
        List<String[]> entries = new ArrayList<>();
        if (data.isFile()) {
            for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
                if (!line.isBlank()) {
                    String[] words = line.strip().split("\\s+");
                    words[0] = words[0].toLowerCase(Locale.ROOT);
                    entries.add(words);
                }
            }
        }
        return entries;
    }

    private static String formValue(String body, String name) {
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String undashed(String uuid) {
        return uuid.replace("-", "").toLowerCase(Locale.ROOT);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
