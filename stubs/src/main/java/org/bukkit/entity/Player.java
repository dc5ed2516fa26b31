package org.bukkit.entity;

import net.kyori.adventure.audience.Audience;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/** Stand-in of the Paper API (not the server): an online player. */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender, Audience {
    boolean performCommand(String command);

    void playSound(Location location, String sound, float volume, float pitch);

    Spigot spigot();

    /** Messages made of chat components. */
    interface Spigot {
        void sendMessage(BaseComponent... components);
    }
}
