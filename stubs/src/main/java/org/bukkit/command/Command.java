package org.bukkit.command;

import java.util.List;

/** Stand-in of the Paper API (not the server): a command's name, aliases and usage as plugin.yml gives them. */
public abstract class Command {
    private final String name;
    private final List<String> aliases;
    private final String usage;

    protected Command(String name, List<String> aliases, String usage) {
        this.name = name;
        this.aliases = List.copyOf(aliases);
        this.usage = usage == null ? "" : usage;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public String getUsage() {
        return usage;
    }

    /** Runs the command; true when it was handled. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
