package com.mojang.authlib;

import com.mojang.authlib.properties.PropertyMap;
import java.util.UUID;

/**
 * Stand-in of a library type reached by reflection: a player profile, its id, name and
 * properties (the skin is the "textures" property). The plug-in builds one with (UUID, String).
 */
public record GameProfile(UUID id, String name, PropertyMap properties) {
    public GameProfile(UUID id, String name) {
        this(id, name, new PropertyMap());
    }
}
