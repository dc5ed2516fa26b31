package org.bukkit.scoreboard;

/** Stand-in of the Paper API (not the server): hands out the server's main scoreboard. */
public interface ScoreboardManager {
    Scoreboard getMainScoreboard();
}
