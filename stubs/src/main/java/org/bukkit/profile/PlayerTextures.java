package org.bukkit.profile;

import java.net.URL;

/** Stand-in of the Paper API (not the server): the skin of a profile, as its texture URL. */
public interface PlayerTextures {
    URL getSkin();

    void setSkin(URL skin);
}
