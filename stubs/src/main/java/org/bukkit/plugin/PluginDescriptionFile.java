package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** Stand-in of the Paper API (not the server): what plugin.yml says about a plug-in. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands;

    public PluginDescriptionFile(String name, String version, String main) {
        this(name, version, main, List.of(), Map.of());
    }

    private PluginDescriptionFile(String name, String version, String main, List<String> softDepend,
                                  Map<String, Map<String, Object>> commands) {
        // A missing name or main throws IllegalArgumentException in this stub, where Bukkit's
        // reader throws the checked InvalidDescriptionException; the name's characters are also
        // not checked here as Bukkit checks them.
        if (name == null || main == null) {
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        }
        this.name = name;
        // A missing version becomes an empty string here, whereas Bukkit rejects a plugin.yml that
        // has none.
        this.version = version == null ? "" : version;
        this.main = main;
        this.softDepend = List.copyOf(softDepend);
        this.commands = commands;
    }

    /** Reads plugin.yml: name, main, version, softdepend and commands. */
    public PluginDescriptionFile(InputStream stream) {
        this(read(stream));
    }

    private PluginDescriptionFile(Map<?, ?> yaml) {
        this(text(yaml.get("name")), text(yaml.get("version")), text(yaml.get("main")),
                strings(yaml.get("softdepend")), commands(yaml.get("commands")));
    }

    private static Map<?, ?> read(InputStream stream) {
        Object loaded = new Yaml().load(stream);
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("plugin.yml is not a map");
        }
        return map;
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /** A list, or one value, as strings. */
    public static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            list.forEach(item -> out.add(String.valueOf(item)));
        } else if (value != null) {
            out.add(String.valueOf(value));
        }
        return out;
    }

    private static Map<String, Map<String, Object>> commands(Object value) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> map) {
            map.forEach((key, entry) -> {
                Map<String, Object> settings = new LinkedHashMap<>();
                if (entry instanceof Map<?, ?> entryMap) {
                    entryMap.forEach((k, v) -> settings.put(String.valueOf(k), v));
                }
                out.put(String.valueOf(key), settings);
            });
        }
        return out;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    /** Command name to its settings (aliases, usage, description, permission). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
