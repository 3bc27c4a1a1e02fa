package com.ixtatec.FourWheelX2D;

import static com.ixtatec.FourWheelX2D.Player.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telvavio.Menu;
import telvavio.RM;

/**
 * Job 4: the options menu switches sound, changes the language and resets all progress; what it sets is still set
 * when the game is started again (a second game in a child JVM on the same file record stores).
 */
class OptionsTest {

	@Test
	void optionsSurviveARestart(@TempDir Path home) throws Exception {
		// Captions are checked against the source text files, so a change to a string there does
		// not break this test.
		Map<Integer, String> en = texts("en"), it = texts("it");
		startOnFiles(home);
		firstRun(0, true);
		// the progress that won missions leave behind (races are job 7): gold in mission 0, mission 3 and buggy 1 open
		Menu.setOptionBit(10, 0);
		// Option 12 keeps the open missions as bits and option 15 the open buggies; the reset
		// string below expects them back at their start values.
		Menu.setOptionBit(12, 3);
		Menu.setOptionBit(15, 1);

		key(DOWN);
		key(DOWN);
		key(FIRE);
		assertEquals(12, Menu.getCurrentMenu());
		assertEquals(en.get(2).replace("%1", en.get(65)), RM.t(Menu.getMenuItemCaption(12, 0)));
		key(FIRE);
		assertEquals(0, Menu.getOption(0));
		assertEquals(en.get(2).replace("%1", en.get(66)), RM.t(Menu.getMenuItemCaption(12, 0)));

		key(DOWN);
		key(FIRE);
		assertEquals(31, Menu.getCurrentMenu());
		key(DOWN);
		key(DOWN);
		key(FIRE); // Italiano
		assertEquals(12, Menu.getCurrentMenu());
		assertEquals(it.get(39), RM.t(Menu.getMenuCaption(12)));

		key(DOWN);
		key(FIRE);
		assertEquals(10, Menu.getCurrentMenu());
		key(DOWN);
		key(FIRE); // Sì
		assertEquals(12, Menu.getCurrentMenu());
		String reset = "0 0 0 0 0 0 0 0 7 0 0 1 0 "; // options 12 and 15 hold the first missions and buggy
		// The leading "0 2 " is option 0, sound off, and option 2, the language entry two DOWNs
		// from the top.
		assertEquals("0 2 " + reset, options());
		// Back to the main menu, so the options are no longer being edited when the restart reads
		// them.
		key(RIGHT_SOFT);
		assertEquals(0, Menu.getCurrentMenu());

		// The second game reads the record stores under the same home; it gets 60 seconds before
		// the test fails.
		String out = restart(home, OptionsTest.class, 60);
		String sound = it.get(3).replace("%1", it.get(66));
		// Both sides cut the sound caption at '(', so only the text before it is compared.
		assertTrue(out.contains("\nrestart 30 " + it.get(39) + " " + sound.substring(0, sound.indexOf('(')) + "\n0 2 " + reset + "\n"), out);
	}

	/** Options 0, 2 and 4..16: sound, language, progress. */
	private static String options() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i <= 16; i++) {
			sb.append(i == 1 || i == 3 ? "" : Menu.getOption(i) + " ");
		}
		return sb.toString();
	}

	/** The restarted game: reports the first menu it shows, its texts and its options. */
	public static void main(String[] args) throws Exception {
		try {
			start("file");
			waitFor(() -> Menu.getMode() == 1, "first menu");
			String sound = RM.t(3);
			System.out.println("\nrestart " + Menu.getCurrentMenu() + " " + RM.t(39) + " "
					+ sound.substring(0, sound.indexOf('(')) + "\n" + options());
		} finally {
			// Exiting in finally lets restart see the child end even when start or waitFor throws,
			// instead of running into its timeout.
			System.exit(0);
		}
	}
}
