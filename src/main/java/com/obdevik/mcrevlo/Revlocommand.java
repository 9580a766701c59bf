/*
 * Answers /revlo from any sender with a link built from CHANNELNAME, ignoring arguments and always
 * returning true.
 */
package com.obdevik.mcrevlo;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class Revlocommand implements CommandExecutor {

	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		String channelname = Main.getNode("CHANNELNAME");
		sender.sendMessage(ChatColor.BLUE + "-------Our Revlo link!-------");
		// If CHANNELNAME is unset, getNode returns null and the link ends in "null".
		sender.sendMessage(ChatColor.BLUE + "https://www.revlo.co/" + channelname);
		return true;
	}

}
