/*
 * Handles the /mcrevlo subcommands, matching the first argument case-insensitively and checking a
 * permission for most branches. The branches read and edit the shared config through Main's static
 * helpers. check hands a redemption pass to an async task, while debug fetches raw JSON on the
 * command's own thread. One instance serves every call, so its fields keep their values between
 * commands. An unknown subcommand returns false.
 */
package com.obdevik.mcrevlo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class Maincommand implements CommandExecutor {

	private List<Integer> rewardlist;
	/**
	 * Page for debug; with three or more arguments it is not set and keeps its last value, which
	 * is 0 before any debug call.
	 */
	private int page;
	/**
	 * Same open-redemption query as ConnctionParser, with page put into {0}.
	 */
	private static String host = Main.API_HOST + "/1/redemptions?page={0}"
			+ "&refunded=false&completed=false";
	/**
	 * Flag passed to SaveIDlist: 1 when adding an id, 2 when removing one.
	 */
	private int idadd = 1;

	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] array) {

		if (array.length == 0) {
			sender.sendMessage("Type '/mcrevlo help' for a list of all commands.");
			return true;
		} else if (array[0].equalsIgnoreCase("help")) {

			if (sender.hasPermission("mcrevlo.info")) {

				sender.sendMessage(ChatColor.BLUE + "------------McRevlo Help------------");
				sender.sendMessage("/mcr can be used inplace of /mcrevlo");
				sender.sendMessage("Things shown in <> are optional.");
				sender.sendMessage("/mcrevlo help - Shows this help page.");
				sender.sendMessage("/mcrevlo info - Displays plugin info.");
				sender.sendMessage("/mcrevlo rewards <page> - Shows reward id's for setup.");
				sender.sendMessage("/mcrevlo check - Runs manual check for new Redeems.");
				sender.sendMessage("/mcrevlo reload - Reloads config from file.");
				sender.sendMessage("/mcrevlo apikey <key> - Sets API-Key to config.");
				sender.sendMessage("/mcrevlo IDlist - Lists current reward ids in config.");
				sender.sendMessage("/mcrevlo IDadd <reward_id> - Used to add reward ids.");
				sender.sendMessage("/mcrevlo IDdel <reward_id> - Used to remove reward ids.");
				sender.sendMessage("/mcrevlo COMlist <reward_id> - Lists current commands for a reward id.");
				sender.sendMessage("/mcrevlo COMadd <reward_id> <command> - Used to add a command to a reward id.");
				sender.sendMessage("/mcrevlo COMdel <reward_id> <command> - Used to remove a command from a reward id.");
				sender.sendMessage(
						"/mcrevlo Autorun <True/False> - Toggle Autorun fucntion (False takes effect instantly).");
				sender.sendMessage("/mcrevlo debug <page> - Outputs raw JSON string.");
			} else {
				sender.sendMessage("No permissions");
			}
			return true;
		} else if (array[0].equalsIgnoreCase("info")) {

			if (sender.hasPermission("mcrevlo.info")) {

				sender.sendMessage(ChatColor.BLUE + "------------McRevlo " + Main.version + "------------");
				sender.sendMessage("Designed by sampledev.");
				sender.sendMessage("Special thanks to:");
				sender.sendMessage("IdeaStreamer - For the idea to start this project.");
				sender.sendMessage("HelperFriend - For making me finish this project.");
				sender.sendMessage("I would also like to thank HelperFriend for the PR");
				sender.sendMessage("he has given me and my plugin building adventure.");
			} else {
				sender.sendMessage("No permissions");
			}
			return true;
		} else if (array[0].equalsIgnoreCase("rewards")) {
			// This branch checks no permission of its own and passes all arguments on to
			// RewardCheck.checkrewards.
			RewardCheck.checkrewards(sender, cmd, label, array);
			return true;
		} else if (array[0].equalsIgnoreCase("check")) {

			if (sender.hasPermission("mcrevlo.check")) {

				boolean manualrun = true;
				// The pass runs async so its HTTP calls do not stall the server. manualrun true
				// picks the "Checking Revlo" opening message.
				Bukkit.getScheduler().scheduleAsyncDelayedTask(Main.getInstance(), new Runnable() {
					@Override
					public void run() {
						try {
							ConnctionParser.redeems(sender, cmd, label, manualrun);
						} catch (IOException e) {
							sender.sendMessage("Something went seriously wrong please check logs.");
							e.printStackTrace();
						}
					}
				});

			} else {
				sender.sendMessage("No permissions");
			}
			return true;
		} else if (array[0].equalsIgnoreCase("reload")) {
			if (sender.hasPermission("mcrevlo.setup")) {
				Main.ConfigReload(sender);

			} else {
				sender.sendMessage("No permissions");
			}
			return true;
		} else if (array[0].equalsIgnoreCase("apikey")) {

			if (sender.hasPermission("mcrevlo.setup")) {
				if (array.length == 1) {
					sender.sendMessage("No Api-Key specified.");
				} else {
					String apiKey = Main.getNode("API-KEY");
					// A key is accepted only while the placeholder default is still stored; after
					// that it has to be changed in the file and reloaded.
					if (apiKey.equals("YOUR_KEY_HERE")) {
						Main.SaveAPI(array[1], sender);
					} else {
						sender.sendMessage("Api-Key has already been set!");
					}
				}
			} else {
				sender.sendMessage("No permissions");
			}
			return true;
		}
		else {
			if (array[0].equalsIgnoreCase("IDlist")) {

				if (sender.hasPermission("mcrevlo.setup")) {

					rewardlist = Main.getIntegerList("reward.ids");
					sender.sendMessage("Currectly configured reward ids:");
					sender.sendMessage(rewardlist.toString());
				} else {
					sender.sendMessage("No permissions");
				}
				return true;
			} else if (array[0].equalsIgnoreCase("IDadd")) {

				if (sender.hasPermission("mcrevlo.setup")) {

					if (array.length == 1) {
						sender.sendMessage("No reward ID specified.");
					} else {
						rewardlist = Main.getIntegerList("reward.ids");
						// A non-numeric id throws NumberFormatException out of onCommand.
						Integer addid = Integer.parseInt(array[1]);
						// Duplicates are not checked, so adding an id twice lists it twice and
						// resets its settings to the template again.
						rewardlist.add(addid);
						sender.sendMessage(array[1] + " Added to list.");
						idadd = 1;
						Main.SaveIDlist(rewardlist, sender, idadd, addid);
					}
				} else {
					sender.sendMessage("No permissions");
				}
				return true;
			} else if (array[0].equalsIgnoreCase("IDdel")) {

				if (sender.hasPermission("mcrevlo.setup")) {
					if (array.length == 1) {
						sender.sendMessage("No reward ID specified.");
					} else {
						rewardlist = Main.getIntegerList("reward.ids");
						Integer delid = Integer.parseInt(array[1]);
						if (rewardlist.contains(delid)) {
							int idcount = rewardlist.size();
							// After each removal idcount is refreshed and the index steps back, so
							// the entry that moved into its place is checked too. The config is
							// saved once per removed entry.
							for (int listIndex = 0; listIndex < idcount; listIndex++) {
								Integer rewardid = rewardlist.get(listIndex);
								if (delid.equals(rewardid)) {
									rewardlist.remove(listIndex);
									listIndex--;
									idcount = rewardlist.size();
									sender.sendMessage(delid + " Removed from list.");
									idadd = 2;
									Main.SaveIDlist(rewardlist, sender, idadd, delid);
								}
							}
						} else {
							sender.sendMessage(delid + " Not found.");
						}
					}
				} else {
					sender.sendMessage("No permissions");
				}
				return true;
			}
			else if (array[0].equalsIgnoreCase("comlist")) {
				if (sender.hasPermission("mcrevlo.setup")) {

					if (array.length == 1) {
						sender.sendMessage("No reward ID specified.");
					} else {
						Integer comid = Integer.parseInt(array[1]);
						// An unknown reward id yields an empty list, shown as "[]".
						List<String> cmdlist = Main.getStringList("reward." + comid + ".commands");
						sender.sendMessage("Currently configured commands for " + comid);
						sender.sendMessage(cmdlist.toString());
					}

				} else {
					sender.sendMessage("No permissions");
				}
				return true;
			} else if (array[0].equalsIgnoreCase("comadd")) {

				if (sender.hasPermission("mcrevlo.setup")) {
					// For "/mcrevlo COMadd 12 give {0} diamond 1" the stored command is "give {0}
					// diamond 1".
					String command = comcommand(sender, array);
					if (command != null) {
						Integer comid = Integer.parseInt(array[1]);
						List<String> cmdlist = Main.getStringList("reward." + comid + ".commands");
						cmdlist.add(command);
						sender.sendMessage(command + " Added to " + comid + ".");
						Main.SaveCommands(comid, cmdlist, sender);
					}
				} else {
					sender.sendMessage("No permissions");
				}
				return true;
			} else if (array[0].equalsIgnoreCase("comdel")) {

				if (sender.hasPermission("mcrevlo.setup")) {
					String command = comcommand(sender, array);
					if (command != null) {
						Integer comid = Integer.parseInt(array[1]);
						List<String> cmdlist = Main.getStringList("reward." + comid + ".commands");
						// Removes only the first entry that matches the joined text exactly and
						// case-sensitively.
						if (cmdlist.remove(command)) {
							sender.sendMessage(command + " Removed from " + comid + ".");
							Main.SaveCommands(comid, cmdlist, sender);
						} else {
							sender.sendMessage(command + " Not found.");
						}
					}
				} else {
					sender.sendMessage("No permissions");
				}
				return true;
			} else if (array[0].equalsIgnoreCase("autorun")) {

				if (sender.hasPermission("mcrevlo.setup")) {
					if (array.length == 1) {
						sender.sendMessage("Use /mcrevlo Autorun True - To enable Autorun");
						sender.sendMessage("or /mcrevlo Autorun False - To disable Autorun");
					} else {
						// With more than one value after Autorun, nothing happens and no message
						// is sent.
						if (array.length == 2) {
							Main.Autorun(array[1], sender);
						}
					}
				} else {
					sender.sendMessage("No permissions");
				}
				return true;
			} else if (array[0].equalsIgnoreCase("debug")) {
				// Runs on the command's own thread with a 5000 ms connect timeout. Only the first
				// line of the body is sent to the sender.
				String apiKey = Main.getNode("API-KEY");
				if (sender.hasPermission("mcrevlo.debug")) {

					if (array.length == 1) {
						page = 1;
					} else {
						if (array.length == 2) {
							page = Integer.parseInt(array[1]);
						}
					}
					try {
						String urlhost = MessageFormat.format(host, page);
						URL url = new URL(urlhost);
						URLConnection conn = url.openConnection();
						conn.setConnectTimeout(5000);
						conn.addRequestProperty("x-api-key", apiKey);
						conn.addRequestProperty("User-Agent", Main.USER_AGENT);
						conn.setDoOutput(true);

						BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						String response = reader.readLine();
						reader.close();
						sender.sendMessage(response);
					} catch (IOException e) {
						sender.sendMessage("Something went seriously wrong please check logs.");
						e.printStackTrace();
					}
				} else {
					sender.sendMessage("No Permissions");
				}
				return true;
			}

		}
		// Returning false lets Bukkit show the command's usage text.
		return false;
	}

	/**
	 * The command of COMadd and COMdel: the words after the reward id, joined by single spaces. Null,
	 * after a message, when the id or the command is missing.
	 */
	private String comcommand(CommandSender sender, String[] array) {
		if (array.length < 2) {
			sender.sendMessage("No reward ID specified.");
			return null;
		} else if (array.length < 3) {
			sender.sendMessage("No command specified.");
			return null;
		}
		// For ["comadd", "12", "say", "hi"] this returns "say hi".
		return String.join(" ", Arrays.copyOfRange(array, 2, array.length));
	}
}
