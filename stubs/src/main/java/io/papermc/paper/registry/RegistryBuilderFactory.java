package io.papermc.paper.registry;

/**
 * Stand-in of the Paper API (not the server): hands a registry entry builder to the code that
 * fills it in.
 */
@FunctionalInterface
public interface RegistryBuilderFactory<T, B> {
    B empty();
}
