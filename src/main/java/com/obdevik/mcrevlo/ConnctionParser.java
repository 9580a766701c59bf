/*
 * Fetches one page of open Revlo redemptions and settles each one whose reward id is listed in
 * config. It checks the typed Minecraft name, the ban list, the world blacklist and, for
 * online-only rewards, that the player is online. If every check passes it queues the reward's
 * console commands and PATCHes the redemption as completed; if a check fails it PATCHes it as
 * refunded instead. redeems drives the pass, calling responcecode to log the GET status, Schedule
 * to hand each command to the main server thread and Patch to update the redemption. Working
 * values such as conn, match, world, complete and message sit in static fields that each call
 * overwrites.
 */
package com.obdevik.mcrevlo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConnctionParser {

	private static URL url;
	private static Integer code;
	static ConsoleCommandSender console = Bukkit.getServer().getConsoleSender();
	static URLConnection conn;
	private static List<Integer> rewardlist;
	private static List<String> banneduserlist;
	static boolean onlinemode;
	/**
	 * Page number put into host's {0}. It starts at 1 and nothing in this class changes it, so
	 * each run reads a single page.
	 */
	static Integer page = 1;
	/**
	 * Request body and success text chosen by Patch just before it sends; each Patch call
	 * overwrites them.
	 */
	static String complete;
	static String message;
	static String match;
	static String world;
	/**
	 * One HTTP client shared by every PATCH, which is why Patch must consume each response body.
	 */
	private static HttpClient httpclient = HttpClients.createDefault();
	/**
	 * MessageFormat fills {0} with page, so page 1 gives
	 * ".../1/redemptions?page=1&refunded=false&completed=false". Only redemptions that are neither
	 * refunded nor completed come back.
	 */
	private static String host = Main.API_HOST + "/1/redemptions?page={0}"
			+ "&refunded=false&completed=false";
	private static final Pattern USERNAME_PATTERN = Pattern.compile("[A-Za-z0-9_]{1,16}");

	/**
	 * False for null or for any name outside 1 to 16 letters, digits or underscores. For example
	 * "Steve_01" passes, while "Steve 01" and a 17-character name are refunded.
	 */
	private static boolean isValidUsername(String name) {
		return name != null && USERNAME_PATTERN.matcher(name).matches();
	}

	/**
	 * Runs wholly on the calling thread, and both autorun and /mcrevlo check call it from async
	 * tasks. cmd and label are not read, and manualrun only picks the opening message.
	 */
	public static void redeems(CommandSender sender, Command cmd, String label, boolean manualrun)
			throws IOException {
		if (manualrun == true) {
			sender.sendMessage("Checking Revlo for redeems!");
		} else {
			sender.sendMessage("[McRevlo] Autorun Task");
		}
		String apiKey = Main.getNode("API-KEY");
		String urlhost = MessageFormat.format(host, page);
		url = new URL(urlhost);
		conn = url.openConnection();
		// The 500 ms limit applies only to connecting; no read timeout is set.
		conn.setConnectTimeout(500);
		conn.addRequestProperty("x-api-key", apiKey);
		conn.setDoOutput(true);
		// getResponseCode sends the GET. responcecode only logs, so for a 4xx or 5xx status
		// getInputStream below throws an IOException that leaves this method before any redemption
		// is handled.
		code = ((HttpURLConnection) conn).getResponseCode();
		responcecode(code);

		BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		// Only the first line of the body is read, so the whole JSON document must arrive on that
		// one line.
		String response = reader.readLine();
		reader.close();
		JSONObject jsObj = new JSONObject(response);
		JSONArray jsArray = (JSONArray) jsObj.get("redemptions");

		// The lists are re-read on every run, so IDadd, IDdel and reload take effect on the next
		// pass.
		rewardlist = Main.getIntegerList("reward.ids");
		banneduserlist = Main.getStringList("bannedusers");
		int count = jsArray.length();
		for (int i = 0; i < count; i++) {
			JSONObject jsonObject = jsArray.getJSONObject(i);
			Integer rewardid = jsonObject.getInt("reward_id");
			// Redemptions for unlisted reward ids get no commands and no PATCH, so they stay open
			// and return on every later poll.
			if (rewardlist.contains(rewardid)) {

				List<String> bannedworlds = Main.getStringList("reward." + rewardid + ".worldblacklist");
				List<String> cmdlist = Main.getStringList("reward." + rewardid + ".commands");
				Integer redeemid = jsonObject.getInt("redemption_id");
				String redeemuser = jsonObject.getString("username");
				JSONObject userinput = jsonObject.getJSONObject("user_input");
				// A missing user_input object or "Minecraft Username" key throws JSONException,
				// which ends the run for every redemption after this one.
				String user = userinput.getString("Minecraft Username");
				if (!isValidUsername(user)) {
					System.out.println("[McRevlo] Invalid player name for redeem id: " + redeemid);
					Patch(redeemid, sender, false);
					continue;
				}
				sender.sendMessage("[McRevlo] Found " + user + " for reward id: " + rewardid);

				// Whether this reward requires the player to be online
				onlinemode = Main.getBoo("reward." + rewardid + ".onlineonly");

				// matchPlayer can match partial names, and only the first online match is used.
				// With no match, match and world stay null, so the world check passes.
				List<Player> matchedplayers = Bukkit.matchPlayer(user);
				if (matchedplayers.size() < 1) {
					match = null;
					world = null;
				} else {
					Player possiblematch = matchedplayers.get(0);
					match = possiblematch.getName();
					world = possiblematch.getWorld().getName();
				}
				
				
				// The ban list is checked against the matched online name and the typed one.
				if (banneduserlist.contains(match) || banneduserlist.contains(user)) {
					Patch(redeemid, sender, false);
					sender.sendMessage("[McRevlo] User blacklisted from rewards");
				} else if (bannedworlds.contains(world)) {
					Patch(redeemid, sender, false);
					sender.sendMessage("[McRevlo] User is in blacklisted world");
				} else if (onlinemode) {
					Player player = Bukkit.getPlayer(user);
					if (player != null) {

						// Notify player
						String notify = Main.getNode("reward." + rewardid + ".notification");
						if (notify != null) {
							// In the notification, {0} is the Revlo username, and '&' colour codes
							// are translated after formatting.
							String notifyoutput = MessageFormat.format(notify, redeemuser);
							String colorednotify = ChatColor.translateAlternateColorCodes('&', notifyoutput);
							player.sendMessage(colorednotify);
						}

						int cmdcount = cmdlist.size();
						for (int commandIndex = 0; commandIndex < cmdcount; commandIndex++) {
							String command = cmdlist.get(commandIndex);
							// In commands, {0} is the Minecraft name and {1} is the Revlo
							// username. MessageFormat treats a single quote as an escape, so literal
							// quotes in commands must be doubled.
							String outputcommand = MessageFormat.format(command, user, redeemuser);
							// Commands are only queued here, so the PATCH below can reach Revlo
							// before any of them has run on the main thread.
							Schedule(outputcommand);

						}
						Patch(redeemid, sender, true);

					} else {
						System.out.println("[McRevlo] Player " + user + " was not online or invalid name.");
						Patch(redeemid, sender, false);
					}

				} else {
					// Rewards that are not online-only run their commands whether or not the
					// player is on the server.
					int cmdcount = cmdlist.size();
					for (int commandIndex = 0; commandIndex < cmdcount; commandIndex++) {
						String command = cmdlist.get(commandIndex);
						String outputcommand = MessageFormat.format(command, user, redeemuser);
						Schedule(outputcommand);
					}
					Patch(redeemid, sender, true);
				}
			}
		}
		sender.sendMessage("All redeems processed!");
	}

	/**
	 * The task runs on the main server thread at a later tick, because Bukkit expects commands to
	 * be dispatched there and not from the async polling thread.
	 */
	private static void Schedule(final String outputcommand) {
		Bukkit.getScheduler().scheduleSyncDelayedTask(Main.getInstance(), new Runnable() {
			@Override
			public void run() {
				Bukkit.dispatchCommand(console, outputcommand);
			}
		});
	}

	/**
	 * completed true sends {"completed": true}; false sends {"refunded": true}. The request runs
	 * synchronously on the caller's thread, and only status 200 counts as success.
	 */
	private static void Patch(Integer redeemid, CommandSender sender, boolean completed) {
		String apiKey = Main.getNode("API-KEY");
		HttpPatch patch = new HttpPatch(Main.API_HOST + "/1/redemptions/" + redeemid);
		if (completed != true) {
			complete = "{\"refunded\": true}";
			message = "[McRevlo] Redeem id: " + redeemid + " marked refunded successfully!";
		} else {
			complete = "{\"completed\": true}";
			message = "[McRevlo] Redeem id: " + redeemid + " marked completed successfully!";
		}
		HttpResponse response = null;
		try {
			StringEntity entity = new StringEntity(complete);
			patch.setHeader("Content-Type", "application/json");
			patch.setHeader("x-api-key", apiKey);
			patch.setEntity(entity);

			response = httpclient.execute(patch);
			Integer responsecode = response.getStatusLine().getStatusCode();
			// Reading the body frees the client's connection for the next redemption.
			EntityUtils.consumeQuietly(response.getEntity());
			if (responsecode.equals(200)) {
				sender.sendMessage(message);
			} else {
				sender.sendMessage("[McRevlo] Error updating redeem id: " + redeemid + ". See logs.");
			}
		} catch (IOException e) {
			sender.sendMessage("Something went seriously wrong please check logs.");
			e.printStackTrace();
		}
	}

	/**
	 * Only logs. 200 is silent, 400 and 404 get a hint, and any other code gets a report line;
	 * nothing is returned or thrown.
	 */
	static void responcecode(Integer code) {
		if (code.equals(400)) {
			System.out.println("[McRevlo] Check API Key. Status code: " + code);
		} else {
			if (code.equals(404)) {
				System.out.println("[McRevlo] Revlo service is down? Status code: " + code);

			} else {
				if (code == 200) {
				} else {
					System.out.println("[McRevlo] REPORT THIS CODE!!!! Status code: " + code);
				}
			}
		}
	}
}
