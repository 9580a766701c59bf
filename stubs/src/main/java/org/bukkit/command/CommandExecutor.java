// Stand-in for the Bukkit API: what a plug-in hands a command to.
package org.bukkit.command;

public interface CommandExecutor {
	boolean onCommand(CommandSender sender, Command cmd, String label, String[] args);
}
