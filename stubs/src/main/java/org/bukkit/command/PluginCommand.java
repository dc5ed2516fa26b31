package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in of the Paper API (not the server): a command declared in plugin.yml, holding the
 * executor and tab completer the plug-in sets.
 */
public final class PluginCommand extends Command {
    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, List<String> aliases, String usage, Plugin plugin) {
        super(name, aliases, usage);
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.tabCompleter = completer;
    }

    public TabCompleter getTabCompleter() {
        return tabCompleter;
    }

    /** A false answer from the executor sends the usage from plugin.yml, as a server does. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (executor == null || !plugin.isEnabled()) {
            return false;
        }
        boolean handled = executor.onCommand(sender, this, label, args);
        if (!handled && !getUsage().isEmpty()) {
            sender.sendMessage(getUsage().replace("<command>", label));
        }
        return handled;
    }

    /** The completer's list, or an empty one when there is none. */
    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        List<String> out = tabCompleter == null ? null : tabCompleter.onTabComplete(sender, this, label, args);
        return out == null ? List.of() : out;
    }
}
