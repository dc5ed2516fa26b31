package standin;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/**
 * Stand-in server (not Minecraft): the main scoreboard and its teams, kept as data; an entry is on
 * one team at most. As a server does with its main scoreboard, the teams reach every online player
 * as team packets: the console server sends what changed after each input line and each tick, one
 * packet per changed team, and a player who joins gets every team.
 */
public final class StandInScoreboard implements ScoreboardManager, Scoreboard {
    private final Map<String, StandInTeam> teams = new LinkedHashMap<>();
    /** Each team as the players were last sent it, by name. */
    private final Map<String, String> sent = new LinkedHashMap<>();

    @Override
    public Scoreboard getMainScoreboard() {
        return this;
    }

    @Override
    public synchronized Team getTeam(String name) {
        return teams.get(name);
    }

    @Override
    public synchronized Team registerNewTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        }
        StandInTeam team = new StandInTeam(name);
        teams.put(name, team);
        return team;
    }

    @Override
    public synchronized Set<Team> getTeams() {
        return Set.copyOf(teams.values());
    }

    /** Sends each team that changed, and the removal of each team that is gone, to the players. */
    public synchronized void sendChanges(Collection<? extends Player> players) {
        for (String name : List.copyOf(sent.keySet())) {
            if (!teams.containsKey(name)) {
                sent.remove(name);
                send(players, "ClientboundSetPlayerTeamPacket team=" + name + " removed");
            }
        }
        teams.forEach((name, team) -> {
            String packet = team.packet();
            if (!packet.equals(sent.put(name, packet))) {
                send(players, packet);
            }
        });
    }

    /** Sends a player who joins every team as the others were sent it. */
    public synchronized void sendAll(Player player) {
        sent.values().forEach(packet -> send(List.of(player), packet));
    }

    private static void send(Collection<? extends Player> players, String packet) {
        players.forEach(player -> Out.line("[packet -> " + player.getName() + "] " + packet));
    }

    private final class StandInTeam implements Team {
        private final String name;
        private final Set<String> entries = new LinkedHashSet<>();
        private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
        private ChatColor color = ChatColor.RESET;
        private String prefix = "";
        private String suffix = "";

        private StandInTeam(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void addEntry(String entry) {
            synchronized (StandInScoreboard.this) {
                teams.values().forEach(team -> team.entries.remove(entry));
                entries.add(entry);
            }
        }

        @Override
        public boolean removeEntry(String entry) {
            synchronized (StandInScoreboard.this) {
                return entries.remove(entry);
            }
        }

        @Override
        public Set<String> getEntries() {
            synchronized (StandInScoreboard.this) {
                return Collections.unmodifiableSet(new LinkedHashSet<>(entries));
            }
        }

        @Override
        public void setColor(ChatColor value) {
            color = value;
        }

        @Override
        public ChatColor getColor() {
            return color;
        }

        @Override
        public void setPrefix(String value) {
            prefix = value == null ? "" : value;
        }

        @Override
        public String getPrefix() {
            return prefix;
        }

        @Override
        public void setSuffix(String value) {
            suffix = value == null ? "" : value;
        }

        @Override
        public String getSuffix() {
            return suffix;
        }

        @Override
        public void setOption(Option option, OptionStatus status) {
            options.put(option, status);
        }

        @Override
        public OptionStatus getOption(Option option) {
            return options.getOrDefault(option, OptionStatus.ALWAYS);
        }

        @Override
        public void unregister() {
            synchronized (StandInScoreboard.this) {
                teams.remove(name, this);
                entries.clear();
            }
        }

        private String packet() {
            return "ClientboundSetPlayerTeamPacket team=" + name + " color=" + color.name() + " prefix=" + prefix
                    + " suffix=" + suffix + " nameTagVisibility=" + getOption(Option.NAME_TAG_VISIBILITY)
                    + " collisionRule=" + getOption(Option.COLLISION_RULE) + " entries=" + getEntries();
        }

        @Override
        public String toString() {
            return "Team[" + name + " " + entries + " color=" + color.name() + " prefix=" + prefix + " suffix=" + suffix
                    + " options=" + options + "]";
        }
    }
}
