package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Stand-in of the Paper API (not the server): a configuration kept as YAML through SnakeYAML.
 * Item stacks and locations are written as maps whose "==" key names their class, and such maps
 * become objects again on load.
 */
public final class YamlConfiguration extends FileConfiguration {
    private static final String TYPE_KEY = "==";

    public YamlConfiguration() {
    }

    /** The file's configuration; empty when the file is missing, and (with a warning) when it is broken. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                config.load(file);
            } catch (IOException | InvalidConfigurationException exception) {
                warn(file.getPath(), exception);
            }
        }
        return config;
    }

    /** The reader's configuration (the reader is closed); empty, with a warning, when it is broken. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException exception) {
            warn("a reader", exception);
        }
        return config;
    }

    private static void warn(String source, Exception exception) {
        System.err.println("[WARN] Cannot load " + source + ": " + exception.getMessage());
    }

    @Override
    public String saveToString() {
        Object tree = toPlain(this);
        return ((Map<?, ?>) tree).isEmpty() ? "" : yaml().dump(tree);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object data;
        try {
            data = yaml().load(contents);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException(exception.getMessage(), exception);
        }
        if (data != null && !(data instanceof Map)) {
            throw new InvalidConfigurationException("The top level is not a map of keys.");
        }
        for (String key : new ArrayList<>(getKeys(false))) {
            set(key, null);
        }
        if (data != null) {
            fill(this, (Map<?, ?>) data);
        }
    }

    /** A new Yaml each time, as one is not safe to share between threads; block style for people. */
    private static Yaml yaml() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setWidth(4096);
        dumper.setAllowUnicode(true);
        LoaderOptions loader = new LoaderOptions();
        return new Yaml(new SafeConstructor(loader), new Representer(dumper), dumper, loader);
    }

    /** Plain maps become sections; everything else is stored as loaded. */
    private static void fill(ConfigurationSection section, Map<?, ?> map) {
        map.forEach((key, raw) -> {
            Object value = fromPlain(raw);
            if (value instanceof Map<?, ?> child) {
                fill(section.createSection(String.valueOf(key)), child);
            } else {
                section.set(String.valueOf(key), value);
            }
        });
    }

    /** Turns tagged maps, also inside lists and maps, back into item stacks and locations. */
    private static Object fromPlain(Object value) {
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            list.forEach(entry -> out.add(fromPlain(entry)));
            return out;
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            map.forEach((key, entry) -> out.put(key, fromPlain(entry)));
            Object type = out.get(TYPE_KEY);
            Object made = ItemStack.class.getName().equals(type) ? ItemStack.deserialize(out)
                    : Location.class.getName().equals(type) ? Location.deserialize(out) : null;
            return made != null ? made : out;
        }
        return value;
    }

    /** Sections, item stacks and locations as plain maps, and enum constants by name, for SnakeYAML. */
    private static Object toPlain(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> out = new LinkedHashMap<>();
            section.getKeys(false).forEach(key -> out.put(key, toPlain(section.get(key))));
            return out;
        }
        if (value instanceof ItemStack item) {
            return tagged(ItemStack.class, item.serialize());
        }
        if (value instanceof Location location) {
            return tagged(Location.class, location.serialize());
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            map.forEach((key, entry) -> out.put(key, toPlain(entry)));
            return out;
        }
        if (value instanceof Collection<?> collection) {
            List<Object> out = new ArrayList<>();
            collection.forEach(entry -> out.add(toPlain(entry)));
            return out;
        }
        return value instanceof Enum<?> constant ? constant.name() : value;
    }

    private static Map<String, Object> tagged(Class<?> type, Map<String, Object> fields) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put(TYPE_KEY, type.getName());
        fields.forEach((key, entry) -> out.put(key, toPlain(entry)));
        return out;
    }
}
