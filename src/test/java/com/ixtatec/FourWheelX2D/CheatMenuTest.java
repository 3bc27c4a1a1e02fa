package com.ixtatec.FourWheelX2D;

import static com.ixtatec.FourWheelX2D.Player.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import telvavio.GCanvas;
import telvavio.Menu;
import telvavio.RM;

/**
 * Job 12, the cheats of the menus: '#','2','0','0' and a key toggle all missions (1), all buggies (2) and the frame
 * rate (5) with an on/off message, and open the translation viewer (3) that steps through every string.
 */
class CheatMenuTest {

	/** Strings the game itself writes while it runs: the viewer shows what they hold, not the file's text. */
	private static final List<Integer> SLOTS = Arrays.asList(149, 191, 197, 198, 199, 200, 207, 208);

	/**
	 * One game throughout: each cheat's state carries on into the next step, so the order of the
	 * steps matters.
	 */
	@Test
	void missionsBuggiesTranslationsFrameRate() throws Exception {
		Map<Integer, String> en = texts("en");
		toMainMenu(0, false);
		key(FIRE);
		assertEquals(19, Menu.getCurrentMenu(), "stage list");
		assertFalse(Menu.getMenuItemEnabled(19, 4), "stage 5 locked");

		// Cheat messages are the cheat's name text and then text 65 for on or text 66 for off.
		cheat('1', en.get(231) + " " + en.get(65));
		for (int i = 0; i < 5; i++) {
			assertTrue(Menu.getMenuItemEnabled(19, i), "stage " + (i + 1));
		}
		select(4);
		key(FIRE);
		assertEquals(5, Menu.getCurrentMenu());
		for (int i = 0; i < 5; i++) {
			assertTrue(Menu.getMenuItemEnabled(5, i), "mission " + (24 + i));
		}
		key(FIRE); // mission 24: briefing
		assertEquals(9, Menu.getCurrentMenu());

		cheat('2', en.get(232) + " " + en.get(65));
		key(FIRE); // Start: with more than one buggy, the buggy choice comes first
		assertEquals(7, Menu.getCurrentMenu(), "buggy choice");
		for (int c = 0; c < 8; c++) {
			assertTrue(Menu.getMenuItemEnabled(7, c), "buggy " + c);
			assertEquals(en.get(108 + c), RM.t(Menu.getMenuItemCaption(7, c)));
		}
		key(RIGHT_SOFT);
		assertEquals(9, Menu.getCurrentMenu());
		cheat('2', en.get(232) + " " + en.get(66));
		assertFalse(GCanvas.cheatEnabled(2));
		key(RIGHT_SOFT);
		key(RIGHT_SOFT);
		assertEquals(19, Menu.getCurrentMenu());
		cheat('1', en.get(231) + " " + en.get(66));
		assertTrue(Menu.getMenuItemEnabled(19, 0));
		assertFalse(Menu.getMenuItemEnabled(19, 4), "stage 5 locked again");

		cheat('3', null);
		assertEquals(36, Menu.getCurrentMenu(), "translation viewer");
		int n = RM.getNumStrings();
		assertTrue(n > 208);
		quiet();
		shot("translation-viewer");
		// Takes n + 1 steps, so the last RIGHT wraps from string n - 1 back to string 0 and the
		// wrap is checked too.
		for (int i = 0; i <= n; i++) {
			int id = i % n;
			if (i > 0) {
				step(RIGHT, id);
			}
			assertEquals((id + 1) + " / " + n, RM.getFittedString(0));
			if (!SLOTS.contains(id)) {
				String text = en.getOrDefault(id, ""), shown = RM.getFittedString(1);
				// The viewer copies the string on view into string 200, which is why 200 is one of
				// SLOTS.
				assertEquals(text, RM.t(200), "string " + id);
				// A shortened line must end in "..." and, without those three characters, be a
				// prefix of the text.
				assertTrue(shown.equals(text) || shown.endsWith("...") && text.startsWith(shown.substring(0, shown.length() - 3)), shown);
			}
		}
		// After the loop the viewer is on string 0, so this LEFT wraps to the last string.
		step(LEFT, n - 1);
		assertEquals(en.get(n - 1), RM.t(200));

		// frame rate: typed with item 1 selected, the cheat's '2' moves up to item 0 and its '5' (fire) does nothing there
		key(DOWN);
		// The strip top-left, 60 pixels wide and one small-font line high, is where the frame rate
		// is drawn.
		int top = GCanvas.FONT_SMALL_HEIGHT;
		assertFalse(shows(0xFFFFFF, 0, 20, 60, top), "nothing drawn top-left");
		cheat('5', en.get(235) + " " + en.get(65));
		assertEquals(36, Menu.getCurrentMenu());
		waitFor(() -> shows(0xFFFFFF, 0, 20, 60, top), "frame rate drawn top-left");
		// the first average after switching on counts from time 0, so it shows 0 until the next 16 frames
		waitFor(() -> Integer.parseInt((String) Driver.get(GCanvas.class, "fpsMessage")) > 0, "a frame rate");
		assertTrue(Integer.parseInt((String) Driver.get(GCanvas.class, "fpsMessage")) <= 40, "the game runs at about 24 frames a second");
		quiet();
		shot("frame-rate");
		// Back on item 1, so the cheat's '2' again moves up to item 0 and its '5' stays harmless.
		key(DOWN);
		cheat('5', en.get(235) + " " + en.get(66));
		assertEquals(36, Menu.getCurrentMenu());
		waitFor(() -> !shows(0xFFFFFF, 0, 20, 60, top), "frame rate gone");
		key(RIGHT_SOFT);
		assertEquals(19, Menu.getCurrentMenu());
	}

	/** Types the cheat and checks its message, drawn in a black band across the middle of the screen. */
	static void cheat(char c, String message) {
		// Every cheat is '#', '2', '0', '0' and then the key that picks it.
		for (char k : ("#200" + c).toCharArray()) {
			key(k);
		}
		// null is for cheats that open a menu and have no message to check.
		if (message != null) {
			assertEquals(message, Driver.get(GCanvas.class, "tmpMessage"));
			int y = GCanvas.getHeight() / 2;
			// Both edges of the screen must be black at mid-height, so the band spans the full
			// width.
			waitFor(() -> shows(0, 0, y, 1, 1) && shows(0, GCanvas.getWidth() - 1, y, 1, 1), "the message band");
		}
	}

	/** Waits until the cheat's message is gone. */
	static void quiet() {
		// Only the left edge at mid-height is tested. The message is gone once it is no longer
		// black.
		waitFor(() -> !shows(0, 0, GCanvas.getHeight() / 2, 1, 1), "the message to go");
	}

	/** Moves down to the item. */
	static void select(int item) {
		// Gives up after 30 presses, so a missing or disabled item fails a later assertion instead
		// of hanging.
		for (int i = 0; i < 30 && (Integer) Driver.get(Menu.class, "selectedItem") != item; i++) {
			key(DOWN);
		}
	}

	/** One quick press of LEFT or RIGHT in the viewer, until it shows string id. */
	private static void step(int code, int id) {
		// Press and release before the frame, so the viewer takes one step and does not see a held
		// key.
		display().keyPressed(code);
		display().keyReleased(code);
		frames(1);
		waitFor(() -> RM.getFittedString(0).startsWith((id + 1) + " "), "string " + id);
	}
}
