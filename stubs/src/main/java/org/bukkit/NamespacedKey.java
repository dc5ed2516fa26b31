package org.bukkit;

import java.util.Locale;
import java.util.Objects;

/**
 * Stand-in of the Paper API (not the server): a "namespace:key" name, as entity types carry it
 * (the plugin looks up the server's entity type by {@code getKey().toString()}).
 */
public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        this.namespace = Objects.requireNonNull(namespace, "namespace").toLowerCase(Locale.ROOT);
        this.key = Objects.requireNonNull(key, "key").toLowerCase(Locale.ROOT);
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace)
                && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
