/*
 * Handles a command by sending the sender two blue chat lines, a header and a Twitch link built
 * from the configured CHANNELNAME value, and always reports the command as handled.
 */
package com.obdevik.mcrevlo;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class Twitchcommand implements CommandExecutor {
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

        String channelname = Main.getNode("CHANNELNAME");
        sender.sendMessage(ChatColor.BLUE + "-------Our Twitch link!-------");
        sender.sendMessage(ChatColor.BLUE + "https://www.twitch.tv/" + channelname);

        return true;
    }
}
