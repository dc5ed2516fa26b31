package com.mojang.datafixers.util;

/**
 * Stand-in of a library type reached by reflection: the plug-in pairs each equipment slot with
 * its item through the static of(first, second).
 */
public record Pair<F, S>(F first, S second) {
    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<>(first, second);
    }
}
