package org.bukkit.scoreboard;

import java.util.Set;

import org.bukkit.ChatColor;

/**
 * Stand-in of the Paper API (not the server): a scoreboard team as data (entries, colour, prefix,
 * suffix, options); NPCs use one for glow colour, name tag and collision.
 */
public interface Team {
    String getName();

    void addEntry(String entry);

    boolean removeEntry(String entry);

    Set<String> getEntries();

    void setColor(ChatColor color);

    ChatColor getColor();

    void setPrefix(String prefix);

    String getPrefix();

    void setSuffix(String suffix);

    String getSuffix();

    void setOption(Option option, OptionStatus status);

    OptionStatus getOption(Option option);

    void unregister();

    enum Option {
        NAME_TAG_VISIBILITY,
        COLLISION_RULE
    }

    enum OptionStatus {
        ALWAYS,
        NEVER
    }
}
