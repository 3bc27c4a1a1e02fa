package com.ixtatec.FourWheelX2D;

import static com.ixtatec.FourWheelX2D.Player.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.microemu.app.ui.Message;

import telvavio.Menu;
import telvavio.RM;

/**
 * Job 13: the JAD settings of a distributor. FORCEDSCREENHEIGHT is in TextScreensTest, SOUNDDEFAULTOFF in
 * StartTest and SoundTest; the main menu without UNITYGAMECATALOGURL in StartTest.
 */
class JadTest {

	@Test
	void distributorSettings() throws Exception {
		Map<Integer, String> fr = texts("fr");
		String url = "http://example.com/games";
		List<String> requests = new CopyOnWriteArrayList<>(); // what the host shows for platformRequest
		// Collects the host's messages. A platformRequest shows up as a message ending in its URL.
		Message.addListener((level, title, text, e) -> requests.add(text));
		start("memory", "UNITYGAMECATALOGURL: " + url, "UNITYFORCELANGUAGE: FR", "SOUNDNOTPRESENT: 1", "SOFTKEYSWAP: 1");
		// Forced language and no sound: the game must ask neither on the way to the main menu.
		skipSplash(); // would time out on a language or sound prompt
		assertEquals(1, Menu.getOption(2));
		// Forced French: text 39 comes from the French strings.
		assertEquals(fr.get(39), RM.t(39));

		// swapped soft keys: the left one now asks to quit, the right one selects; the help text names them swapped
		key(LEFT_SOFT);
		assertEquals(28, Menu.getCurrentMenu());
		key(RIGHT_SOFT); // "Non"
		assertEquals(0, Menu.getCurrentMenu());
		assertEquals(fr.get(21).replace("%1", fr.get(183)).replace("%2", fr.get(184)), RM.t(21));

		// -1 when the main menu has no such item. Here the catalogue URL is set, so it must be
		// there.
		int more = Menu.findMenuItem(0, 126);
		assertTrue(more >= 0, "more games");
		assertEquals(fr.get(126), RM.t(Menu.getMenuItemCaption(0, more)));
		for (int i = 0; i < more; i++) {
			key(DOWN);
		}
		key(FIRE);
		// The platform request leaves the game on the main menu.
		waitFor(() -> requests.stream().anyMatch(r -> r.endsWith(url)), "platform request");
		assertEquals(0, Menu.getCurrentMenu());

		for (int i = Menu.findMenuItem(0, 39); i < more; i++) { // from "more games" up to the options
			key(UP);
		}
		key(FIRE);
		assertEquals(12, Menu.getCurrentMenu());
		assertEquals(-1, Menu.findMenuItem(12, 2), "no sound item");
		assertEquals(-1, Menu.findMenuItem(12, 64), "no language item");
		// Without sound and language items, only two items remain.
		assertEquals(2, Menu.getMenuItemCount(12), "reset and back are left");
	}
}
