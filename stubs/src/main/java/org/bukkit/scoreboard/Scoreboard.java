package org.bukkit.scoreboard;

import java.util.Set;

/** Stand-in of the Paper API (not the server): a scoreboard's teams. */
public interface Scoreboard {
    Team getTeam(String name);

    /** Throws IllegalArgumentException when a team of that name exists. */
    Team registerNewTeam(String name);

    Set<Team> getTeams();
}
