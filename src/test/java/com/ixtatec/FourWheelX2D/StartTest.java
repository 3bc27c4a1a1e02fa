/*
 * Starts a fresh game in memory, picks the fourth language, German, turns sound on, and checks the
 * splash, the stored options and the German strings.
 */
package com.ixtatec.FourWheelX2D;

import static com.ixtatec.FourWheelX2D.Player.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import telvavio.GCanvas;
import telvavio.Menu;
import telvavio.RM;

/** Job 1: a fresh start asks for the language and for sound, shows the splash and reaches the main menu. */
class StartTest {

	@Test
	void firstStartInGerman() throws Exception {
		Map<Integer, String> de = texts("de"), en = texts("en");
		start("memory");
		waitFor(() -> Menu.getMode() == 1 && Menu.getCurrentMenu() == 31, "language choice");
		// Before any choice the language captions are English strings 201 to 205.
		for (int i = 0; i < 5; i++) {
			assertEquals(en.get(201 + i), RM.t(Menu.getMenuItemCaption(31, i)));
		}
		for (int i = 0; i < 3; i++) {
			key(DOWN);
		}
		key(FIRE);

		waitFor(() -> Menu.getMode() == 1 && Menu.getCurrentMenu() == 30, "sound prompt");
		// Only the part before "%2)" is compared, since the prompt's tail differs.
		String prompt = de.get(3).replace("%1", de.get(66)).replace("%2)", ""); // no SOUNDDEFAULTOFF: sound starts off
		assertTrue(RM.t(Menu.getMenuCaption(30)).startsWith(prompt), RM.t(3));
		key(FIRE); // "An"

		// The splash's key prompt is found by its colour in the bottom 25-pixel strip of the
		// 360-pixel-wide screen.
		waitFor(() -> Menu.getMode() == 0 && shows(0xFE9B26, 0, GCanvas.getHeight() - 25, 360, 25), "press a key");
		skipSplash();

		assertEquals(25, Menu.getOption(0));
		// Option 2 holds the chosen language's index, 3 for German.
		assertEquals(3, Menu.getOption(2));
		for (Map.Entry<Integer, String> e : de.entrySet()) {
			// Strings from id 35 on are compared as stored; lower ids such as 3 carry %1
			// placeholders the game fills in.
			if (e.getKey() >= 35) {
				assertEquals(e.getValue(), RM.t(e.getKey()), "string " + e.getKey());
			}
		}
		assertEquals(de.get(44), RM.t(Menu.getMenuItemCaption(0, 0)));
		assertEquals(-1, Menu.findMenuItem(0, 126), "no 'more games' without UNITYGAMECATALOGURL");
	}
}
