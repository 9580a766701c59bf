/*
 * Tests the automatic redemption check from start to finish. A RevloApi server serves one open
 * redemption, and the revlo.api system property points the plug-in at it. The test turns autorun
 * on and waits for the reward command and the completion. It then restarts the server on the same
 * folder to see autorun resume from the saved config, and finally turns autorun off.
 */
package com.obdevik.mcrevlo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import revlo.RevloApi;

class AutorunTest extends ServerTest {

	@Test
	void autorunChecksRepeatedlyUntilStopped() throws Exception {
		File data = new File(root, "revlo.json");
		Files.writeString(data.toPath(), "{\"rewards\": [], \"redemptions\": [{\"redemption_id\": 1, \"reward_id\": 2,"
				+ " \"username\": \"viewer\", \"user_input\": {\"Minecraft Username\": \"Notch\"}}]}");
		// Port 0 lets the system pick a free port, which getPort reads back to build the revlo.api
		// URL.
		RevloApi api = new RevloApi(0, "KEY", data);
		System.setProperty("revlo.api", "http://localhost:" + api.getPort());
		writeConfig("API-KEY: KEY\nAUTORUN: false\nAUTORUN-DELAY: 1\nreward:\n  ids: [2]\n"
				+ "  2:\n    commands: ['say {1} gave {0} a gift']\n");
		start();
		assertEquals("Use /mcrevlo Autorun True - To enable Autorun\nor /mcrevlo Autorun False - To disable Autorun\n",
				type("mcrevlo autorun"));
		assertTrue(type("mcrevlo autorun true").contains("Autorun Started!"));
		await("[Server] ran: say viewer gave Notch a gift");
		await("Redeem id: 1 marked completed successfully!");
		assertTrue(config().contains("AUTORUN: true"));

		// Restarting on the same folder reloads the saved AUTORUN: true, so the task should start
		// without any command; redemption 1 is already completed and is not run again.
		server.stop();
		start();
		await("[McRevlo] Autorun Task");
		type("mcrevlo autorun true"); // already running: no second task that false would miss
		assertTrue(type("mcrevlo autorun false").contains("Autorun Stopped!"));
		assertTrue(config().contains("AUTORUN: false"));
		// Only output printed after autorun was turned off is searched, so task lines from before
		// the stop do not count.
		int printed = out().length();
		Thread.sleep(1500);
		assertFalse(out().substring(printed).contains("Autorun Task"));
		api.stop();
	}
}
