package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in of the server internals reached by reflection (not the game's code): an entity's
 * synced data, kept by name. The plug-in reads getNonDefaultValues() for the entity data packet,
 * so a viewer gets every value that differs from its default.
 */
public final class SynchedEntityData {
    private static final Map<String, Object> DEFAULTS;

    static {
        Map<String, Object> defaults = new LinkedHashMap<>();
        defaults.put("glowing", false);
        defaults.put("invisible", false);
        defaults.put("on_fire", false);
        defaults.put("ticks_frozen", 0);
        defaults.put("pose", Pose.STANDING);
        defaults.put("custom_name", null);
        defaults.put("custom_name_visible", false);
        DEFAULTS = Collections.unmodifiableMap(defaults);
    }

    private final Map<String, Object> values = new HashMap<>(DEFAULTS);

    SynchedEntityData() {
    }

    void set(String name, Object value) {
        values.put(name, value);
    }

    Object get(String name) {
        return values.get(name);
    }

    /** In the order above; empty when everything is at its default. */
    public List<DataValue> getNonDefaultValues() {
        List<DataValue> out = new ArrayList<>();
        DEFAULTS.forEach((name, fallback) -> {
            if (!Objects.equals(values.get(name), fallback)) {
                out.add(new DataValue(name, values.get(name)));
            }
        });
        return out;
    }

    /** One synced value as the entity data packet carries it. */
    public record DataValue(String name, Object value) {
        @Override
        public String toString() {
            return name + "=" + value;
        }
    }
}
