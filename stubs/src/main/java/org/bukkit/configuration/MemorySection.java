/*
 * Each section keeps its own insertion-ordered map, and paths are always split at a fixed '.',
 * whereas Bukkit's sections take the separator from the root's options.
 */
package org.bukkit.configuration;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in of the Paper API (not the server): a section kept in memory, its values in insertion
 * order so that saved files keep their order. A root section that is a {@link Configuration}
 * supplies the defaults for the whole tree.
 */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    /** A root section; it is its own root when it is a Configuration. */
    protected MemorySection() {
        this.root = this instanceof Configuration configuration ? configuration : null;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    /** The dotted path from the root to this section; empty for the root. */
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection section) {
                section.getKeys(true).forEach(sub -> keys.add(key + "." + sub));
            }
        });
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        Object value = find(path);
        return value != null ? value : defaultAt(path);
    }

    @Override
    public Object get(String path, Object def) {
        Object value = find(path);
        return value != null ? value : def;
    }

    @Override
    public void set(String path, Object value) {
        // An empty path stores the value under the key "" in this section, whereas Bukkit rejects
        // an empty path with IllegalArgumentException.
        MemorySection parent = parentOf(path, value != null);
        if (parent == null) {
            return;
        }
        if (value == null) {
            parent.values.remove(lastKey(path));
        } else {
            parent.values.put(lastKey(path), value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection parent = parentOf(path, true);
        MemorySection section = new MemorySection(parent, lastKey(path));
        parent.values.put(lastKey(path), section);
        return section;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public String getString(String path) {
        return text(get(path), null);
    }

    @Override
    public String getString(String path, String def) {
        return text(find(path), def);
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        // Text is parsed here, so "12" gives 12 and "1.5" gives 1, whereas Bukkit's numeric
        // getters only accept stored numbers and give 0 or the default for text; the same holds
        // for getLong and getDouble below.
        Number number = number(get(path));
        return number == null ? 0 : number.intValue();
    }

    @Override
    public int getInt(String path, int def) {
        Number number = number(find(path));
        return number == null ? def : number.intValue();
    }

    @Override
    public long getLong(String path) {
        Number number = number(get(path));
        return number == null ? 0L : number.longValue();
    }

    @Override
    public long getLong(String path, long def) {
        Number number = number(find(path));
        return number == null ? def : number.longValue();
    }

    @Override
    public double getDouble(String path) {
        Number number = number(get(path));
        return number == null ? 0.0d : number.doubleValue();
    }

    @Override
    public double getDouble(String path, double def) {
        Number number = number(find(path));
        return number == null ? def : number.doubleValue();
    }

    @Override
    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean flag && flag;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return find(path) instanceof Boolean flag ? flag : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        for (Object entry : listOrEmpty(path)) {
            if (entry instanceof String || entry instanceof Number || entry instanceof Boolean
                    || entry instanceof Character) {
                out.add(String.valueOf(entry));
            }
        }
        return out;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        for (Object entry : listOrEmpty(path)) {
            // Text such as "1.5" becomes 1 here, whereas Bukkit parses text as a whole integer and
            // skips "1.5"; characters are skipped here, whereas Bukkit adds their char code.
            Number number = number(entry);
            if (number != null) {
                out.add(number.intValue());
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        for (Object entry : listOrEmpty(path)) {
            if (entry instanceof Map<?, ?> map) {
                out.add(map);
            }
        }
        return out;
    }

    @Override
    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack item ? item : null;
    }

    @Override
    public Location getLocation(String path) {
        return get(path) instanceof Location location ? location : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', " + values + "]";
    }

    private List<?> listOrEmpty(String path) {
        List<?> list = getList(path);
        return list == null ? List.of() : list;
    }

    /** The value stored at the path in this tree, ignoring defaults; the section itself for "". */
    private Object find(String path) {
        if (path.isEmpty()) {
            return this;
        }
        MemorySection parent = parentOf(path, false);
        return parent == null ? null : parent.values.get(lastKey(path));
    }

    /** The value at the same place in the root's defaults, or null. */
    private Object defaultAt(String path) {
        Configuration defaults = root == null ? null : root.getDefaults();
        if (defaults == null || defaults == root) {
            return null;
        }
        return defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    /**
     * The section that holds the last key of the path, walking (and, with create, making) the
     * sections named before it; null when one is missing and create is false.
     */
    private MemorySection parentOf(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        for (int dot = path.indexOf('.'); dot >= 0; dot = path.indexOf('.', start)) {
            String key = path.substring(start, dot);
            Object next = section.values.get(key);
            if (!(next instanceof MemorySection)) {
                if (!create) {
                    return null;
                }
                next = new MemorySection(section, key);
                section.values.put(key, next);
            }
            section = (MemorySection) next;
            start = dot + 1;
        }
        return section;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    private static String text(Object value, String def) {
        return value == null || value instanceof ConfigurationSection ? def : String.valueOf(value);
    }

    /** A number as stored, or parsed from text such as "12" or "1.5"; null otherwise. */
    private static Number number(Object value) {
        if (value instanceof Number number) {
            return number;
        }
        if (value instanceof String text) {
            try {
                return new BigDecimal(text.trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }
}
