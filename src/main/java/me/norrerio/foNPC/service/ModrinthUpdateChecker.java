/*
 * Checks Modrinth for a newer release of this plugin and reports the outcome in the log at
 * startup, to admins on join and on a version command. checkAsync runs fetch() on an async task,
 * stores the result in lastResult, then hands it to the callback on the main server thread.
 * fetch() requests the project's version list, takes the first version_number in the JSON body and
 * compares it with the plugin's own version to build an UpdateResult. Each check makes a new
 * request; lastResult only records the newest outcome for readers such as lastResult().
 */
package me.norrerio.foNPC.service;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.java.JavaPlugin;

public final class ModrinthUpdateChecker {

    /**
     * Pulls the version string out of raw JSON text without a JSON parser; only the first match in
     * the body is used.
     */
    private static final Pattern VERSION_NUMBER_PATTERN = Pattern.compile("\"version_number\"\\s*:\\s*\"([^\"]+)\"");
    private static final String PROJECT_ID = "fonpc";
    private static final String PROJECT_URL = "https://modrinth.com/plugin/" + PROJECT_ID;
    private static final String DEFAULT_API_URL = "https://api.modrinth.com";

    private final JavaPlugin plugin;
    private final MessageService messages;
    private final HttpClient httpClient;
    /**
     * Written from async tasks and read from any thread, hence volatile; it holds the UNKNOWN
     * result until the first check finishes.
     */
    private volatile UpdateResult lastResult = UpdateResult.unknown();

    public ModrinthUpdateChecker(JavaPlugin plugin, MessageService messages) {
        this.plugin = plugin;
        this.messages = messages;
        // The connect timeout here is 6 seconds, and each request in fetch() also has an 8-second
        // limit for the whole exchange.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(6))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    /**
     * Only OUTDATED and UP_TO_DATE have their own log lines; FAILED and UNKNOWN both log the
     * result's message as a warning.
     */
    public void checkOnStartup() {
        checkAsync(result -> {
            if (result.status() == UpdateStatus.OUTDATED) {
                messages.logWarning("Update available: " + result.latestVersion()
                        + " (current " + result.currentVersion() + ") " + PROJECT_URL);
                return;
            }
            if (result.status() == UpdateStatus.UP_TO_DATE) {
                messages.logInfo("Running latest Modrinth version: " + result.currentVersion() + ".");
                return;
            }
            messages.logWarning("Could not check Modrinth updates: " + result.message());
        });
    }

    /**
     * Players without the admin permission return before any request, so ordinary joins cause no
     * network traffic.
     */
    public void notifyAdminJoin(Player player) {
        if (player == null || !player.hasPermission(MessageService.ADMIN_PERMISSION)) {
            return;
        }
        checkAsync(result -> {
            // The player may log out while the request runs, so isOnline is checked again in the
            // callback before sending.
            if (result.status() != UpdateStatus.OUTDATED || !player.isOnline()) {
                return;
            }
            sendAvailable(player, result);
        });
    }

    /**
     * The first three lines go out at once; the update line follows later through the callback,
     * after the request finishes.
     */
    public void sendVersion(CommandSender sender) {
        messages.send(sender, "{muted}Author: {theme}Example Author");
        messages.send(sender, "{muted}Plugin version: {theme}" + plugin.getDescription().getVersion());
        messages.sendKey(sender, "update.checking", "{muted}Checking Modrinth...");
        checkAsync(result -> sendUpdateLine(sender, result));
    }

    /**
     * When the plugin is disabled, nothing is scheduled and the callback never runs.
     */
    public void checkAsync(Consumer<UpdateResult> callback) {
        if (!plugin.isEnabled()) {
            return;
        }
        try {
            // Scheduling throws IllegalPluginAccessException if the plugin is being disabled; the
            // catch drops the check quietly.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                UpdateResult result = fetch();
                // lastResult is set before the plugin-enabled test, so the outcome is stored even
                // when no callback can be delivered.
                lastResult = result;
                if (callback == null || !plugin.isEnabled()) return;
                try {
                    // Moves delivery back onto the main thread, because the callbacks send chat
                    // messages through the Bukkit API.
                    Bukkit.getScheduler().runTask(plugin, () -> callback.accept(result));
                } catch (IllegalPluginAccessException ignored) {
                }
            });
        } catch (IllegalPluginAccessException ignored) {
        }
    }

    public UpdateResult lastResult() {
        return lastResult;
    }

    /**
     * Maps each status to its messages.yml key, and each fallback text shows the placeholders that
     * key may use.
     */
    private void sendUpdateLine(CommandSender sender, UpdateResult result) {
        switch (result.status()) {
            case UNKNOWN -> messages.sendKey(sender, "update.unknown", "{muted}Update status unknown.");
            case UP_TO_DATE -> messages.sendKey(sender, "update.latest", "{good}Latest version installed{muted}: {theme}{current_version}",
                    Map.of("current_version", result.currentVersion()));
            case OUTDATED -> sendAvailable(sender, result);
            case FAILED -> messages.sendKey(sender, "update.failed", "{bad}Update check failed{muted}: {white}{reason}",
                    Map.of("reason", result.message()));
        }
    }

    /**
     * The update.available text is formatted with the URL placeholder, and the same URL also
     * becomes the click action for players.
     */
    private void sendAvailable(CommandSender sender, UpdateResult result) {
        messages.sendClickable(sender,
                messages.message("update.available", "{bad}Update available{muted}: {theme}{latest_version} {muted}(current {current_version}) {white}{url}"),
                Map.of(
                        "latest_version", result.latestVersion(),
                        "current_version", result.currentVersion(),
                        "url", PROJECT_URL),
                PROJECT_URL);
    }

    /**
     * Every outcome, including network errors, becomes an UpdateResult, so callers never see an
     * exception from a completed request.
     */
    private UpdateResult fetch() {
        String currentVersion = plugin.getDescription().getVersion();
        // The API's base address is the config.yml setting services.modrinth_api.
        URI versionsUri = URI.create(plugin.getConfig().getString("services.modrinth_api", DEFAULT_API_URL)
                + "/v2/project/" + PROJECT_ID + "/version");
        HttpRequest request = HttpRequest.newBuilder(versionsUri)
                .timeout(Duration.ofSeconds(8))
                .header("User-Agent", MessageService.PLUGIN_NAME + "/" + currentVersion + " (Modrinth update checker)")
                .GET()
                .build();
        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Any non-2xx status becomes a failure whose message is the code, for example "HTTP
            // 404".
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                return UpdateResult.failed(currentVersion, "HTTP " + response.statusCode());
            }
            String latestVersion = firstVersion(response.body());
            if (latestVersion == null || latestVersion.isBlank()) {
                return UpdateResult.failed(currentVersion, "No version found.");
            }
            // Only a strictly newer remote version counts as OUTDATED; an equal or lower remote
            // version is reported as UP_TO_DATE.
            if (compareVersions(latestVersion, currentVersion) > 0) {
                return UpdateResult.outdated(currentVersion, latestVersion);
            }
            return UpdateResult.upToDate(currentVersion, latestVersion);
        } catch (IOException exception) {
            return UpdateResult.failed(currentVersion, exception.getMessage());
        } catch (InterruptedException exception) {
            // Restores the thread's interrupt flag after catching InterruptedException, so the
            // scheduler thread can still see the interrupt.
            Thread.currentThread().interrupt();
            return UpdateResult.failed(currentVersion, "Interrupted.");
        } catch (RuntimeException exception) {
            return UpdateResult.failed(currentVersion, exception.getMessage());
        }
    }

    /**
     * Returns null for a null or blank body or when no version_number is found, which fetch()
     * reports as "No version found.".
     */
    private String firstVersion(String json) {
        if (json == null || json.isBlank()) return null;
        Matcher matcher = VERSION_NUMBER_PATTERN.matcher(json);
        return matcher.find() ? unescape(matcher.group(1)) : null;
    }

    private String unescape(String input) {
        // Undoes escaped quotes and backslashes only; other JSON escapes stay in the string.
        return input == null ? null : input.replace("\\\"", "\"").replace("\\\\", "\\");
    }

    // Compares segment by segment: numerically when both segments are numbers, otherwise as case-insensitive text.
    private int compareVersions(String latest, String current) {
        // Segments are split on '.', '_', '-' and '+', so "1.2-beta" gives [1, 2, beta].
        String[] latestParts = normalizeVersion(latest).split("[._\\-+]");
        String[] currentParts = normalizeVersion(current).split("[._\\-+]");
        // The shorter version is padded with "0" segments, so "1.2" and "1.2.0" compare equal.
        int max = Math.max(latestParts.length, currentParts.length);
        for (int i = 0; i < max; i++) {
            String left = i < latestParts.length ? latestParts[i] : "0";
            String right = i < currentParts.length ? currentParts[i] : "0";
            Integer leftInt = parseInt(left);
            Integer rightInt = parseInt(right);
            int cmp;
            if (leftInt != null && rightInt != null) {
                cmp = Integer.compare(leftInt, rightInt);
            } else {
                // Used when either side is not a number: "1.2-beta" against "1.2" compares "beta"
                // with the padding "0", and 'b' sorts after '0', so the result is positive.
                cmp = left.compareToIgnoreCase(right);
            }
            if (cmp != 0) return cmp;
        }
        return 0;
    }

    /**
     * Trims, lowercases and drops one leading "v", so "V1.10.0" and "1.10.0" compare the same;
     * null becomes "".
     */
    private String normalizeVersion(String version) {
        if (version == null) return "";
        String normalized = version.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("v")) {
            normalized = normalized.substring(1);
        }
        return normalized;
    }

    /**
     * Returns null for text, empty strings and numbers beyond int range, which sends that segment
     * to text comparison.
     */
    private Integer parseInt(String input) {
        try {
            return Integer.parseInt(input);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    public enum UpdateStatus {
        UNKNOWN,
        UP_TO_DATE,
        OUTDATED,
        FAILED
    }

    /**
     * The message is the text shown to users and logs; latestVersion is empty for UNKNOWN and
     * FAILED results.
     */
    public record UpdateResult(UpdateStatus status, String currentVersion, String latestVersion, String message) {
        static UpdateResult unknown() {
            return new UpdateResult(UpdateStatus.UNKNOWN, "", "", "Not checked yet.");
        }

        static UpdateResult upToDate(String currentVersion, String latestVersion) {
            return new UpdateResult(UpdateStatus.UP_TO_DATE, currentVersion, latestVersion, "Latest installed.");
        }

        static UpdateResult outdated(String currentVersion, String latestVersion) {
            return new UpdateResult(UpdateStatus.OUTDATED, currentVersion, latestVersion, "Update available.");
        }

        static UpdateResult failed(String currentVersion, String message) {
            // A null message, for example from an exception with no detail text, becomes "Unknown
            // error." so the message placeholders never receive null.
            return new UpdateResult(UpdateStatus.FAILED, currentVersion, "", message == null ? "Unknown error." : message);
        }
    }
}
