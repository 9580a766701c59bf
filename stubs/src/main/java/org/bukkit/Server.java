// Stand-in for a Bukkit game server: loads one plug-in jar, puts players online and runs console commands.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final File root;
	private final ExecutorService mainThread = Executors.newSingleThreadExecutor(task -> new Thread(task, "Server thread"));
	private final BukkitScheduler scheduler = new BukkitScheduler(mainThread);
	private final ConsoleCommandSender console = new ConsoleCommandSender();
	private final Map<String, PluginCommand> commands = new HashMap<>();
	private final List<Player> players = new ArrayList<>();
	private JavaPlugin plugin;

	/** root holds the plugins folder; each player is given as name@world. */
	public Server(File root, String... players) {
		this.root = root;
		for (String player : players) {
			String[] nameAndWorld = player.split("@", 2);
			this.players.add(new Player(nameAndWorld[0], new World(nameAndWorld.length > 1 ? nameAndWorld[1] : "world")));
		}
		Bukkit.setServer(this);
	}

	/** Usage: java -jar standins.jar PLUGIN.jar [name@world ...]; then type commands, and stop. */
	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%6$s%n");
		Server server = new Server(new File("."), Arrays.copyOfRange(args, 1, args.length));
		server.load(new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() }, Server.class.getClassLoader()));
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
			if (!line.isBlank()) {
				server.run(server.getConsoleSender(), line);
			}
		}
		server.stop();
	}

	/** Loads the plug-in that the loader's plugin.yml names, registers its commands and enables it. */
	@SuppressWarnings("unchecked")
	public JavaPlugin load(ClassLoader loader) throws Exception {
		Map<String, Object> description;
		try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
			description = new Yaml().load(in);
		}
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
		declared.forEach((name, properties) -> {
			PluginCommand command = new PluginCommand(String.valueOf(properties.getOrDefault("usage", "/<command>")));
			commands.put(name.toLowerCase(), command);
			// Aliases must be a list here, whereas Bukkit also accepts a single string.
			for (Object alias : (List<Object>) properties.getOrDefault("aliases", List.of())) {
				commands.put(alias.toString().toLowerCase(), command);
			}
		});
		plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		String name = (String) description.get("name");
		plugin.init(this, name, new File(root, "plugins/" + name));
		mainThread.submit(plugin::onEnable).get();
		return plugin;
	}

	/** Dispatches a command line on the main thread, as typed, and waits for it. */
	public boolean run(CommandSender sender, String commandLine) throws Exception {
		return mainThread.submit(() -> dispatchCommand(sender, commandLine)).get();
	}

	public void stop() throws Exception {
		mainThread.submit(plugin::onDisable).get();
		scheduler.shutdown();
		mainThread.shutdown();
		mainThread.awaitTermination(5, TimeUnit.SECONDS);
	}

	/** A command that no plug-in registered stands for the game's own commands: it is printed as run. */
	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.trim().replaceFirst("^/", "").split(" +");
		PluginCommand command = commands.get(words[0].toLowerCase());
		if (command == null) {
			// Bukkit's own server instead tells the sender that the command is unknown and returns
			// false.
			System.out.println("[Server] ran: " + commandLine);
			return true;
		}
		try {
			// No permission from plugin.yml is tested before the executor runs, unlike Bukkit's
			// PluginCommand.
			if (!command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length))) {
				sender.sendMessage(command.getUsage().replace("<command>", words[0]));
			}
		} catch (RuntimeException e) {
			sender.sendMessage("An internal error occurred while attempting to perform this command");
			e.printStackTrace();
		}
		return true;
	}

	public PluginCommand getPluginCommand(String name) {
		return commands.get(name.toLowerCase());
	}

	public List<Player> matchPlayer(String name) {
		for (Player player : players) {
			if (player.getName().equalsIgnoreCase(name)) {
				return new ArrayList<>(List.of(player));
			}
		}
		List<Player> matched = new ArrayList<>();
		for (Player player : players) {
			if (player.getName().toLowerCase().startsWith(name.toLowerCase())) {
				matched.add(player);
			}
		}
		return matched;
	}

	public Player getPlayer(String name) {
		List<Player> matched = matchPlayer(name);
		// With several prefix matches this takes the first in join order, whereas Bukkit's
		// getPlayer picks the name whose length is closest to the one asked for.
		return matched.isEmpty() ? null : matched.get(0);
	}

	public ConsoleCommandSender getConsoleSender() {
		return console;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}
}
