/*
 * Base class for the plug-in tests. Each test gets a new temporary folder and calls start with the
 * players it needs; start builds a Server there and sends System.out into a buffer that type,
 * typeAs and await read from. start must run before the other helpers, because server is null
 * until then. stop restores the original System.out after each test.
 */
package com.obdevik.mcrevlo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Enables the plug-in through the stand-in server in a new folder and reads what it prints. */
abstract class ServerTest {
	@TempDir
	File root;
	Server server;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final PrintStream stdout = System.out;

	void start(String... players) throws Exception {
		System.setOut(new PrintStream(out, true));
		// A second start within one test, as in a restart, begins with empty output instead of
		// what the first run printed.
		out.reset();
		server = new Server(root, players);
		server.load(getClass().getClassLoader());
	}

	@AfterEach
	void stop() throws Exception {
		server.stop();
		System.setOut(stdout);
	}

	/** What the command printed, run on the main thread as typed at the console. */
	String type(String line) throws Exception {
		return typeAs(server.getConsoleSender(), line);
	}

	String typeAs(CommandSender sender, String line) throws Exception {
		// run waits for the main thread, so the slice from this length on holds what the command
		// printed, plus anything other threads printed meanwhile.
		int from = out().length();
		server.run(sender, line);
		return out().substring(from);
	}

	String out() {
		return out.toString();
	}

	void await(String text) throws InterruptedException {
		// Polls every 100 ms for at most 100 tries, about ten seconds, then fails and shows the
		// whole output.
		for (int i = 0; i < 100 && !out().contains(text); i++) {
			Thread.sleep(100);
		}
		if (!out().contains(text)) {
			throw new AssertionError("Not printed: " + text + "\n" + out());
		}
	}

	File configFile() {
		return new File(root, "plugins/McRevlo/config.yml");
	}

	String config() throws IOException {
		return Files.readString(configFile().toPath());
	}

	void writeConfig(String yaml) throws IOException {
		configFile().getParentFile().mkdirs();
		Files.writeString(configFile().toPath(), yaml);
	}
}
