package com.mojang.authlib.properties;

/**
 * Stand-in of a library type reached by reflection: one profile property. For a skin the name is
 * "textures", the value the Base64 texture data and the signature null when unsigned.
 */
public record Property(String name, String value, String signature) {
}
