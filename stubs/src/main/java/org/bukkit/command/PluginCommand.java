// Stand-in for Bukkit's PluginCommand: a command from plugin.yml, run by its plug-in's executor.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;

    public PluginCommand(Plugin owner) {
        this.owner = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // Bukkit throws a CommandException for a disabled owner; this stub messages the sender
        // instead.
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot run /" + commandLabel + ": the plug-in "
                    + owner.getDescription().getName() + " is disabled.");
            return true;
        }
        return executor != null && executor.onCommand(sender, this, commandLabel, args);
    }
}
