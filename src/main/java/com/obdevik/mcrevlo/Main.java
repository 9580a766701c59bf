/*
 * Plugin entry point that loads or creates config.yml, keeps the plugin instance and its
 * FileConfiguration in static fields for the other classes, registers the three command executors,
 * and starts the autorun polling task when AUTORUN is true. The static getters read the shared
 * config, and the Save methods change it and write it back to the same file. The id of the latest
 * autorun task is kept in task, so ConfigReload and Autorun can cancel it and start a new one.
 * onEnable sets plugin and config before anything else, because Schedule and every getter depend
 * on them.
 */
package com.obdevik.mcrevlo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Main extends JavaPlugin {
	public static String version = "2.0";
	public static String USER_AGENT = "mcrevloplugin";
	// Base address of the Revlo API; the JVM property revlo.api points it elsewhere.
	public static String API_HOST = System.getProperty("revlo.api", "https://api.revlo.co");
	/**
	 * Null until loadConfiguration runs in onEnable; every static getter and Save method reads it.
	 */
	public static FileConfiguration config;
	public static boolean autorun;
	static File file;
	private static BukkitScheduler scheduler;
	/**
	 * Id of the most recent autorun task; starting a new one overwrites it.
	 */
	private static int task;
	public static Main plugin;

	@Override
	public void onEnable() {

		plugin = this;
		loadConfiguration();
		scheduler = getServer().getScheduler();
		autorun = getBoo("AUTORUN");
		if (autorun == true) {
			getLogger().info("Revlo Autocheck Enabled!");
			Schedule();
		} else {
			getLogger().info("Revlo Autocheck Disabled!");
		}
		this.getCommand("mcrevlo").setExecutor(new Maincommand());
		this.getCommand("revlo").setExecutor(new Revlocommand());
		this.getCommand("twitch").setExecutor(new Twitchcommand());
		getLogger().info("McRevlo v" + version + " Enabled!");
	}

	/**
	 * AUTORUN-DELAY is in seconds and is multiplied by 20 ticks, so 60 gives a 1200-tick period.
	 * The first run starts at tick 0, and each run executes off the main thread.
	 */
	private static void Schedule() {
		int delay = getint("AUTORUN-DELAY");
		delay = delay * 20;
		boolean manualrun = false;
		task = scheduler.scheduleAsyncRepeatingTask(plugin, new Runnable() {
			@Override
			public void run() {
				try {
					ConsoleCommandSender sender = Bukkit.getServer().getConsoleSender();
					// The console is the sender, so all progress messages go to the console; cmd
					// and label are null because redeems does not read them.
					ConnctionParser.redeems(sender, null, null, manualrun);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}, 0L, delay);
	}

	/**
	 * Defaults are added only when config.yml is absent. saveConfig runs in both cases, so a fresh
	 * file holds API-KEY, AUTORUN false, AUTORUN-DELAY 60 and CHANNELNAME.
	 */
	private void loadConfiguration() {
		file = new File(getDataFolder(), "config.yml");
		if (!file.exists()) {
			getLogger().info("Config.yml not found, creating!");
			config = getConfig();
			config.addDefault("API-KEY", "YOUR_KEY_HERE");
			config.addDefault("AUTORUN", false);
			config.addDefault("AUTORUN-DELAY", 60);
			config.addDefault("CHANNELNAME", "CHANNEL_NAME");
			config.options().copyDefaults(true);
		} else {
			getLogger().info("Config found, loading!");
			config = getConfig();
		}
		saveConfig();
	}

	/**
	 * These getters follow Bukkit's defaults for a missing key: null string, empty list, false or
	 * 0. ConnctionParser's null check on the notification relies on this.
	 */
	static String getNode(String key) {
		return config.getString(key);
	}

	static List<String> getStringList(String key) {
		return config.getStringList(key);
	}

	static List<Integer> getIntegerList(String key) {
		return config.getIntegerList(key);
	}

	static boolean getBoo(String key) {
		return config.getBoolean(key);
	}

	static int getint(String key) {
		return config.getInt(key);
	}

	public static Main getInstance() {
		return plugin;
	}

	/**
	 * The cancel runs only when the autorun flag is set, and cancelTasks then also drops any
	 * command dispatches still queued by ConnctionParser.
	 */
	@Override
	public void onDisable() {
		if (autorun == true) {
			scheduler.cancelTasks(plugin);
		}
		getLogger().info("McRevlo v" + version + " Disabled!");
	}

	/**
	 * The confirmation is sent before saving, so it appears even when the save fails.
	 */
	public static void SaveAPI(String apiKey, CommandSender sender) {
		config.set("API-KEY", apiKey);
		sender.sendMessage("API-Key updated!");
		try {
			config.save(file);
		} catch (IOException e) {
			sender.sendMessage("Config couldnt be saved!");
			e.printStackTrace();
		}
	}

	/**
	 * idadd 1 writes a template for the reward id, replacing any settings it already had. Any
	 * other value only stores the shortened id list and leaves that reward's settings in the file.
	 */
	public static void SaveIDlist(List<Integer> rewardlist, CommandSender sender, int idadd, Integer rewardid) {
		config.set("reward.ids", rewardlist);
		if (idadd == 1) {

			config.createSection("reward." + rewardid);
			config.createSection("reward." + rewardid + ".onlineonly");
			config.createSection("reward." + rewardid + ".notification");
			config.createSection("reward." + rewardid + ".commands");
			config.createSection("reward." + rewardid + ".worldblacklist");
			List<String> commands = Arrays.asList("command1", "command2");
			List<String> worlds = Arrays.asList("world1", "world2");
			config.set("reward." + rewardid + ".commands", commands);
			config.set("reward." + rewardid + ".worldblacklist", worlds);
			config.set("reward." + rewardid + ".onlineonly", false);
			// {0} here is filled with the Revlo username when the reward is delivered.
			config.set("reward." + rewardid + ".notification", "{0} redeemed 1 on you");
		} else {
			sender.sendMessage("We removed the id listing but the commands remain. Please remove manually.");
		}
		try {
			config.save(file);
		} catch (IOException e) {
			sender.sendMessage("Config couldnt be saved!");
			e.printStackTrace();
		}
	}

	public static void SaveCommands(Integer rewardid, List<String> commands, CommandSender sender) {
		config.set("reward." + rewardid + ".commands", commands);
		try {
			config.save(file);
		} catch (IOException e) {
			sender.sendMessage("Config couldnt be saved!");
			e.printStackTrace();
		}
	}

	/**
	 * On a load error the old in-memory values stay. Only the autorun task is cancelled, so command
	 * dispatches still pending run, then autorun restarts if AUTORUN is true.
	 */
	public static void ConfigReload(CommandSender sender) {

		try {
			config.load(file);
		} catch (FileNotFoundException e) {
			sender.sendMessage("Config not found!");
			e.printStackTrace();
		} catch (IOException e) {
			sender.sendMessage("Config is corrupted!");
			e.printStackTrace();
		} catch (InvalidConfigurationException e) {
			sender.sendMessage("Config is invalid! Check for tabs.");
			e.printStackTrace();
		}
		// The old task is cancelled even when the load failed, and a new one starts only if
		// AUTORUN is true in the values now held.
		scheduler.cancelTask(task);
		autorun = getBoo("AUTORUN");
		if (autorun == true) {
			Schedule();
		}
		sender.sendMessage("Config reloaded!");
	}

	/**
	 * Values other than true or false change nothing, but the config is still saved. A running
	 * autorun task is kept, so only one polls.
	 */
	public static void Autorun(String autorunValue, CommandSender sender) {
		if (autorunValue.equalsIgnoreCase("true")) {
			config.set("AUTORUN", true);
			if (autorun != true) {
				autorun = true;
				Schedule();
			}
			sender.sendMessage("Autorun Started!");
		} else if (autorunValue.equalsIgnoreCase("false")) {
			config.set("AUTORUN", false);
			autorun = false;
			scheduler.cancelTask(task);
			sender.sendMessage("Autorun Stopped!");
		}
		try {
			config.save(file);
		} catch (IOException e) {
			sender.sendMessage("Config couldnt be saved!");
			e.printStackTrace();
		}
	}
}
