/*
 * Runs the reward, check and debug commands against one RevloApi server shared by every test in
 * the class. That server is started before them on a free port, with two rewards and eight
 * redemptions in a temporary JSON file. RevloApi changes redemptions in memory when they are
 * patched, so the check test leaves 1–6 and 8 marked for later tests. The debug test passes either
 * way: redemption 7 always stays open, and eight or fewer open items never reach page 2.
 */
package com.obdevik.mcrevlo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import revlo.RevloApi;

/** Rewards, check and debug against the Revlo stand-in, which revlo.api points at. */
class RevloTest extends ServerTest {
	static RevloApi api;

	@BeforeAll
	static void startApi() throws Exception {
		File data = Files.createTempFile("revlo", ".json").toFile();
		Files.writeString(data.toPath(), "{\"rewards\": [{\"reward_id\": 1, \"title\": \"Diamond\"},"
				+ " {\"reward_id\": 2, \"title\": \"Gift\"}], \"redemptions\": ["
				+ redemption(1, 1, "Steve") + redemption(2, 1, "Griefer") + redemption(3, 1, "Alex")
				+ redemption(4, 1, "Notch") + redemption(5, 2, "Notch") + redemption(6, 1, "bad name!")
				+ redemption(7, 3, "Steve") + redemption(8, 2, "Herobrine") + "]}");
		api = new RevloApi(0, "KEY", data);
		System.setProperty("revlo.api", "http://localhost:" + api.getPort());
	}

	static String redemption(int id, int rewardId, String player) {
		// Each entry ends with a comma, the last one included, so the array text closes as ',]';
		// username is 'viewer' plus the id, so redemption(5, 2, …) yields viewer5.
		return "{\"redemption_id\": " + id + ", \"reward_id\": " + rewardId + ", \"username\": \"viewer" + id
				+ "\", \"user_input\": {\"Minecraft Username\": \"" + player + "\"}},";
	}

	@AfterAll
	static void stopApi() {
		api.stop();
	}

	@Test
	void rewardsAreListedWithTheRightKeyOnly() throws Exception {
		start();
		// Without the apikey command the config holds the default key, which RevloApi rejects with
		// status 400 before listing anything.
		String wrongKey = type("mcrevlo rewards");
		assertTrue(wrongKey.contains("Check API Key. Status code: 400"));
		assertFalse(wrongKey.contains("Diamond"));
		type("mcrevlo apikey KEY");
		assertTrue(type("mcrevlo rewards 1").contains("Diamond : 1\nGift : 2\n"));
	}

	@Test
	void checkRunsCompletesAndRefundsByTheRules() throws Exception {
		// Expected outcomes per redemption: 1 runs both reward-1 commands and is completed; 2 and
		// 8 are banned users and are refunded; 3 is in the blacklisted world_nether and is
		// refunded; 4 (online-only reward, player not online) and 6 are refunded; 5 uses reward 2,
		// which has no online rule, and completes; 7 names reward 3, which is not in ids, and is
		// left untouched.
		writeConfig("API-KEY: KEY\nbannedusers: [Griefer, Herobrine]\nreward:\n  ids: [1, 2]\n"
				+ "  1:\n    onlineonly: true\n    notification: '{0} sent you a diamond'\n"
				+ "    commands: ['give {0} diamond 1', 'say {1} gave {0} a diamond']\n"
				+ "    worldblacklist: [world_nether]\n"
				+ "  2:\n    commands: ['say {1} gave {0} a gift']\n");
		start("Steve@world", "Griefer@world", "Alex@world_nether");
		type("mcrevlo check");
		await("All redeems processed!");
		type("mcrevlo IDlist"); // queued behind the dispatched reward commands
		String out = out();
		assertTrue(out.contains("[to Steve] viewer1 sent you a diamond"));
		assertTrue(out.contains("[Server] ran: give Steve diamond 1\n[Server] ran: say viewer1 gave Steve a diamond"));
		assertTrue(out.contains("[Server] ran: say viewer5 gave Notch a gift"));
		// Exactly three game commands are expected, two for redemption 1 and one for 5; split
		// yields one piece more than there are matches, hence the minus one.
		assertEquals(3, out.split("\\[Server\\] ran:").length - 1);
		for (int completed : new int[] { 1, 5 }) {
			assertTrue(out.contains("Redeem id: " + completed + " marked completed successfully!"));
		}
		for (int refunded : new int[] { 2, 3, 4, 6, 8 }) {
			assertTrue(out.contains("Redeem id: " + refunded + " marked refunded successfully!"));
		}
		assertTrue(out.contains("User blacklisted from rewards"));
		assertTrue(out.contains("User is in blacklisted world"));
		assertFalse(out.contains("Redeem id: 7 "));
		// Debug lists the still-open redemptions; after the check only 7 should be neither
		// completed nor refunded.
		String open = type("mcrevlo debug");
		assertEquals(1, open.split("redemption_id").length - 1);
		assertTrue(open.contains("\"redemption_id\":7"));
	}

	@Test
	void debugPrintsTheRawLineOfAPage() throws Exception {
		start();
		type("mcrevlo apikey KEY");
		// The stand-in, in this JVM, prints each request before the plug-in prints the answer.
		assertTrue(type("mcrevlo debug").contains("page=1&refunded=false&completed=false -> 200\n{\"redemptions\":[{"));
		assertTrue(type("mcrevlo debug 2").endsWith("page=2&refunded=false&completed=false -> 200\n{\"redemptions\":[]}\n"));
	}
}
