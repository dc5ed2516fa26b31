package org.bukkit;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;

/** Stand-in of the Paper API (not the server): a world with its players and its blocks. */
public interface World extends WorldInfo {
    Block getBlockAt(int x, int y, int z);

    List<Player> getPlayers();
}
