/*
 * Drives the /mcrevlo commands from the console and checks both the printed replies and the
 * config.yml they leave on disk. Every test calls start through ServerTest, which stops the server
 * afterwards, and each test gets its own temporary folder, so a test begins with no config unless
 * it writes one.
 */
package com.obdevik.mcrevlo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CommandsTest extends ServerTest {

	@Test
	void enableWritesDefaultsAndRegistersCommands() throws Exception {
		start();
		// The comparison is exact: the defaults must be written in this key order with nothing
		// else, so any added default key breaks it.
		assertEquals("API-KEY: YOUR_KEY_HERE\nAUTORUN: false\nAUTORUN-DELAY: 60\nCHANNELNAME: CHANNEL_NAME\n", config());
		assertEquals("Type '/mcrevlo help' for a list of all commands.\n", type("mcrevlo"));
		assertEquals("Type '/mcrevlo help' for a list of all commands.\n", type("mcr"));
		assertTrue(type("revlo").contains("https://www.revlo.co/CHANNEL_NAME"));
		assertTrue(type("twitch").contains("https://www.twitch.tv/CHANNEL_NAME"));
	}

	@Test
	void helpInfoPermissionsAndUsage() throws Exception {
		start("Steve@world");
		assertTrue(type("mcrevlo help").contains("/mcrevlo COMadd <reward_id> <command>"));
		assertTrue(type("mcr info").contains("McRevlo 2.0"));
		// A Player sender has no permissions at all, so help is refused and the reply is printed
		// with that player's [to name] prefix.
		assertEquals("[to Steve] No permissions\n", typeAs(server.getPlayer("Steve"), "mcrevlo help"));
		assertTrue(type("mcrevlo nosuch").startsWith("Usage: /mcrevlo [help|info|"));
	}

	@Test
	void apiKeyIsSetOnlyOnce() throws Exception {
		start();
		assertEquals("No Api-Key specified.\n", type("mcrevlo apikey"));
		assertEquals("API-Key updated!\n", type("mcrevlo apikey KEY1"));
		assertTrue(config().contains("API-KEY: KEY1"));
		assertEquals("Api-Key has already been set!\n", type("mcrevlo apikey KEY2"));
		assertTrue(config().contains("API-KEY: KEY1"));
	}

	@Test
	void rewardIdsAreAddedAndEveryCopyRemoved() throws Exception {
		start();
		assertEquals("No reward ID specified.\n", type("mcrevlo IDadd"));
		type("mcrevlo IDadd 5");
		// Adding 5 twice keeps both copies, giving [5, 5, 6]; a single IDdel 5 is then expected to
		// remove both, leaving [6].
		type("mcrevlo IDadd 5");
		type("mcrevlo IDadd 6");
		assertTrue(type("mcrevlo IDlist").contains("[5, 5, 6]"));
		type("mcrevlo IDdel 5");
		assertTrue(type("mcrevlo IDlist").contains("[6]"));
		// The saved YAML uses block style, so the list appears as one '- ' item per line under
		// ids.
		assertTrue(config().contains("ids:\n  - 6\n"));
		assertEquals("5 Not found.\n", type("mcrevlo IDdel 5"));
	}

	@Test
	void rewardCommandsAreListedAddedAndRemoved() throws Exception {
		start();
		type("mcrevlo IDadd 7");
		// A newly added reward id is expected to list two placeholder commands before any are
		// added.
		assertTrue(type("mcrevlo COMlist 7").contains("[command1, command2]"));
		// Everything after the reward id becomes one command with its spaces kept, and {0} and {1}
		// are stored as typed.
		assertEquals("give {0} diamond 1 Added to 7.\n", type("mcrevlo COMadd 7 give {0} diamond 1"));
		type("mcrevlo COMadd 7 say {1} thanks");
		assertTrue(type("mcrevlo COMlist 7").contains("[command1, command2, give {0} diamond 1, say {1} thanks]"));
		assertEquals("give {0} diamond 1 Removed from 7.\n", type("mcrevlo COMdel 7 give {0} diamond 1"));
		assertTrue(config().contains("- say {1} thanks"));
		assertFalse(config().contains("diamond"));
		assertEquals("give {0} diamond 1 Not found.\n", type("mcrevlo COMdel 7 give {0} diamond 1"));
		assertEquals("No command specified.\n", type("mcrevlo COMadd 7"));
		assertEquals("No reward ID specified.\n", type("mcrevlo COMdel"));
	}

	@Test
	void reloadReadsTheFileAndReportsErrors() throws Exception {
		start();
		// The file is changed on disk directly, so the twitch link can only show the new name if
		// reload rereads it.
		writeConfig(config().replace("CHANNEL_NAME", "edited"));
		assertEquals("Config reloaded!\n", type("mcrevlo reload"));
		assertTrue(type("twitch").contains("https://www.twitch.tv/edited"));
		// A tab in YAML indentation fails to parse; the reply reports this, and the revlo link
		// still showing 'edited' proves the previous values stay in effect.
		writeConfig("API-KEY: x\n\tAUTORUN: true\n");
		assertTrue(type("mcrevlo reload").startsWith("Config is invalid! Check for tabs.\nConfig reloaded!"));
		assertTrue(type("revlo").contains("https://www.revlo.co/edited"));
		configFile().delete();
		assertTrue(type("mcrevlo reload").startsWith("Config not found!"));
	}
}
