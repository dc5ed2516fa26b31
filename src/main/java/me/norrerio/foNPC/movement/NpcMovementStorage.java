/*
 * Reads and writes every movement profile in a single movements.yml under the plugin's data
 * folder. loadAll rebuilds profiles from the movements section, running each stored value through
 * the same setters that clamp typed input, and keys the result by a normalized form of each
 * section name. saveAll rewrites the whole file from a map of profiles, so a profile absent from
 * that map is dropped from disk. Both methods use the same key names, so a saved profile loads
 * back with the same values.
 */
package me.norrerio.foNPC.movement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.norrerio.foNPC.util.NpcParsers;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class NpcMovementStorage {

    private final JavaPlugin plugin;
    private final File file;

    public NpcMovementStorage(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "movements.yml");
    }

    /**
     * Returns an empty map when the file or its movements section is missing. The map keeps file
     * order, and a section whose normalized name repeats an earlier one replaces its profile, e.g.
     * "Guard Walk" and "guard_walk" both land under "guard_walk".
     */
    public Map<String, MovementProfile> loadAll() {
        Map<String, MovementProfile> loaded = new LinkedHashMap<>();
        if (!file.exists()) {
            return loaded;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = config.getConfigurationSection("movements");
        if (root == null) {
            return loaded;
        }

        for (String key : root.getKeys(false)) {
            // Sections whose names fail the key pattern are skipped without a log message.
            String normalizedKey = normalizeKey(key);
            if (normalizedKey == null) {
                continue;
            }

            ConfigurationSection movementSection = root.getConfigurationSection(key);
            if (movementSection == null) {
                continue;
            }

            // The profile keeps the section name as written while the map key is the normalized
            // form; saveAll writes that name back, so the original spelling survives a round trip.
            MovementProfile profile = new MovementProfile(key);
            // Without a settings section the profile keeps the MovementSettings defaults.
            ConfigurationSection settingsSection = movementSection.getConfigurationSection("settings");
            if (settingsSection != null) {
                // The value under speed_blocks_per_sec is the multiplier that saveAll writes from
                // getSpeedMultiplier, and it is clamped again on load.
                profile.getSettings().setSpeedMultiplier(settingsSection.getDouble("speed_blocks_per_sec", 1.0));
                // An unrecognised mode string makes fromInput return null, which setLoopMode turns
                // into LOOP; setYawMode does the same with FACE_PATH.
                profile.getSettings().setLoopMode(
                        MovementLoopMode.fromInput(settingsSection.getString("loop_mode", "loop"))
                );
                profile.getSettings().setYawMode(
                        MovementYawMode.fromInput(settingsSection.getString("yaw_mode", "face_path"))
                );
                profile.getSettings().setPathfinding(settingsSection.getBoolean("pathfinding", true));
                profile.getSettings().setRoundPath(settingsSection.getBoolean("round_path", true));
                profile.getSettings().setRoundRadius(settingsSection.getDouble("round_radius", 0.8));
                profile.getSettings().setSampleDistance(settingsSection.getDouble("sample_distance", 0.2));
                profile.getSettings().setArrivalTolerance(settingsSection.getDouble("arrival_tolerance", 0.15));
                profile.getSettings().setFallSpeedMultiplier(settingsSection.getDouble("fall_speed_multiplier", 1.5));
                profile.getSettings().setPauseOnWaypointTicks(settingsSection.getInt("pause_on_waypoint_ticks", 0));
            }

            // A waypoint entry missing any coordinate, or holding one that does not parse, is
            // skipped; a missing or unparseable wait_ticks becomes 0.
            List<Map<?, ?>> waypointMaps = movementSection.getMapList("waypoints");
            for (Map<?, ?> waypointMap : waypointMaps) {
                Double x = parseNumber(waypointMap.get("x"));
                Double y = parseNumber(waypointMap.get("y"));
                Double z = parseNumber(waypointMap.get("z"));
                if (x == null || y == null || z == null) {
                    continue;
                }

                Integer waitTicks = parseInteger(waypointMap.get("wait_ticks"));
                profile.getWaypoints().add(new MovementWaypoint(
                        x,
                        y,
                        z,
                        waitTicks == null ? 0 : waitTicks
                ));
            }

            loaded.put(normalizedKey, profile);
        }

        return loaded;
    }

    /**
     * A null map leaves the file untouched. Profiles are written in case-insensitive name order,
     * each under its own name rather than its map key.
     */
    public void saveAll(Map<String, MovementProfile> profilesByKey) {
        if (profilesByKey == null) {
            return;
        }

        // If the folder is missing and cannot be created, a warning is logged and nothing is
        // saved.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Could not create plugin folder: " + plugin.getDataFolder().getAbsolutePath());
            return;
        }

        YamlConfiguration config = new YamlConfiguration();
        ConfigurationSection root = config.createSection("movements");

        profilesByKey.values().stream()
                .sorted(Comparator.comparing(profile -> profile.getName().toLowerCase(Locale.ROOT)))
                .forEach(profile -> {
                    ConfigurationSection movementSection = root.createSection(profile.getName());
                    ConfigurationSection settingsSection = movementSection.createSection("settings");
                    settingsSection.set("speed_blocks_per_sec", profile.getSettings().getSpeedMultiplier());
                    settingsSection.set("loop_mode", profile.getSettings().getLoopMode().key());
                    settingsSection.set("yaw_mode", profile.getSettings().getYawMode().key());
                    settingsSection.set("pathfinding", profile.getSettings().isPathfinding());
                    settingsSection.set("round_path", profile.getSettings().isRoundPath());
                    settingsSection.set("round_radius", profile.getSettings().getRoundRadius());
                    settingsSection.set("sample_distance", profile.getSettings().getSampleDistance());
                    settingsSection.set("arrival_tolerance", profile.getSettings().getArrivalTolerance());
                    settingsSection.set("fall_speed_multiplier", profile.getSettings().getFallSpeedMultiplier());
                    settingsSection.set("pause_on_waypoint_ticks", profile.getSettings().getPauseOnWaypointTicks());

                    List<Map<String, Object>> waypointMaps = new ArrayList<>();
                    for (MovementWaypoint waypoint : profile.getWaypoints()) {
                        Map<String, Object> waypointMap = new LinkedHashMap<>();
                        waypointMap.put("x", waypoint.getX());
                        waypointMap.put("y", waypoint.getY());
                        waypointMap.put("z", waypoint.getZ());
                        waypointMap.put("wait_ticks", waypoint.getWaitTicks());
                        waypointMaps.add(waypointMap);
                    }
                    movementSection.set("waypoints", waypointMaps);
                });

        // Write failures are logged rather than thrown, so callers get no signal that the save
        // failed.
        try {
            config.save(file);
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed to save movement profiles: " + exception.getMessage());
        }
    }

    /**
     * Spaces become underscores after trimming and lowercasing, then the result must be 1 to 64
     * characters of a-z, 0-9, underscore or hyphen; " Guard Walk " gives "guard_walk", while a
     * name with any other character gives null.
     */
    public static String normalizeKey(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String normalized = name.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        if (!normalized.matches("[a-z0-9_-]{1,64}")) {
            return null;
        }
        return normalized;
    }

    /**
     * YAML numbers arrive as Number instances and convert directly; anything else, such as quoted
     * text, goes through NpcParsers.parseDouble.
     */
    private Double parseNumber(Object raw) {
        if (raw instanceof Number number) {
            return number.doubleValue();
        }
        if (raw == null) {
            return null;
        }
        return NpcParsers.parseDouble(String.valueOf(raw));
    }

    private Integer parseInteger(Object raw) {
        // intValue truncates fractional values, so a stored 2.9 becomes 2 ticks.
        if (raw instanceof Number number) {
            return number.intValue();
        }
        if (raw == null) {
            return null;
        }
        return NpcParsers.parseInt(String.valueOf(raw));
    }
}
