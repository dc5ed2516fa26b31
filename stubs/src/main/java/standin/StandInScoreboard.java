package standin;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/**
 * Stand-in server (not Minecraft): the main scoreboard and its teams, kept as data; an entry is on
 * one team at most.
 */
public final class StandInScoreboard implements ScoreboardManager, Scoreboard {
    private final Map<String, StandInTeam> teams = new LinkedHashMap<>();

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

        @Override
        public String toString() {
            return "Team[" + name + " " + entries + " color=" + color.name() + " prefix=" + prefix + " suffix=" + suffix
                    + " options=" + options + "]";
        }
    }
}
