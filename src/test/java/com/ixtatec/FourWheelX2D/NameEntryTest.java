package com.ixtatec.FourWheelX2D;

import static com.ixtatec.FourWheelX2D.Player.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import game.Game;
import telvavio.GCanvas;
import telvavio.Menu;
import telvavio.RM;

/**
 * Job 10, name entry: a won time trial leads through the award chain to the new-best-score screen (18), whose
 * "Your name" item opens the name entry (21). Digits type letters T9-style, '*' switches ABC/abc, '#' types an
 * underscore, the right soft key deletes and the left one saves the name into options 17-21. A second game on the same
 * record stores offers the saved name when the name entry is opened again.
 */
class NameEntryTest {

	@Test
	void nameIsTypedSavedAndOfferedAgain(@TempDir Path home) throws Exception {
		Map<Integer, String> en = texts("en");
		// Records are stored in files under home, so the second game can read the name back.
		startOnFiles(home);
		firstRun(0, false);
		key(FIRE); // Missions
		key(FIRE); // Stage 1
		key(DOWN);
		key(FIRE); // mission 1, the time trial: briefing
		key(FIRE); // start
		waitFor(() -> Menu.getMode() == 2, "race");
		// Up to 6000 frames to win the time trial by driving.
		Driver.drive(6000);
		assertEquals(15, Menu.getCurrentMenu(), "title won");
		for (int i = 0; i < 5 && Menu.getCurrentMenu() != 18; i++) {
			key(FIRE); // Continue through the awards
		}
		assertEquals(18, Menu.getCurrentMenu());
		assertEquals(en.get(83), RM.t(Menu.getMenuItemCaption(18, 1)));
		key(DOWN);
		key(FIRE);
		assertEquals(21, Menu.getCurrentMenu());
		assertEquals(en.get(192), RM.t(191), "mode ABC");
		assertEquals("", name());
		// -1 means the box is drawn and empty. -2 would mean no box yet.
		waitFor(() -> drawnNameEnd() == -1, "an empty name box");

		key('2');
		key('2');
		assertEquals("B", name(), "'2' twice is B");
		// Waits for the B to be done, so the next key starts a new letter instead of tapping on
		// it.
		committed();
		key('*');
		assertEquals(en.get(193), RM.t(191), "mode abc");
		key('6');
		key('6');
		key('6');
		key('2'); // another key: the o is done, the next letter starts
		key('2');
		committed();
		assertEquals("Bob", name());
		key('#');
		assertEquals("Bob_", name());
		waitFor(() -> drawn("Bob_"), "Bob_ in the name box");
		shot("name-entry");
		key(RIGHT_SOFT); // Delete
		assertEquals("Bob", name());
		waitFor(() -> drawn("Bob"), "Bob in the name box");
		key(LEFT_SOFT); // Save
		assertEquals(0, Menu.getCurrentMenu());
		StringBuilder saved = new StringBuilder();
		for (int i = 17; i <= 21; i++) {
			saved.append((char) Menu.getOption(i));
		}
		// Options 17 to 21 hold the five letters, padded with blanks.
		assertEquals("Bob  ", saved.toString());

		// The second game runs main in its own process on the same files, and its output must hold
		// the success line.
		String out = restart(home, NameEntryTest.class, 90);
		assertTrue(out.contains("\nagain 21 [Bob] drawn ok\n"), out);
	}

	/** The second game: wins mission 1 again (cheat 7 to be quick) and opens the name entry from screen 18. */
	public static void main(String[] args) throws Exception {
		try {
			start("file");
			// The new process asks about sound first (menu 30) before the splash.
			waitFor(() -> Menu.getMode() == 1 && Menu.getCurrentMenu() == 30, "sound prompt");
			key(FIRE);
			skipSplash();
			key(FIRE);
			key(FIRE);
			key(DOWN);
			key(FIRE);
			key(FIRE);
			waitFor(Game::isInGame, "race");
			// Cheat 7, win with gold, typed during the race.
			for (char c : "#2007".toCharArray()) {
				key(c);
			}
			waitFor(() -> Menu.getMode() == 1, "result");
			for (int i = 0; i < 5 && Menu.getCurrentMenu() != 18; i++) {
				key(FIRE);
			}
			key(DOWN);
			key(FIRE);
			waitFor(() -> drawn(name()), "the name in the box");
			shot("name-entry-again");
			System.out.println("\nagain " + Menu.getCurrentMenu() + " [" + name() + "] drawn ok");
		} catch (Throwable e) {
			e.printStackTrace(System.out);
		} finally {
			// Exits in every case, so the first game is not left waiting. Failures show as a stack
			// trace in the output.
			System.exit(0);
		}
	}

	/** The name the entry holds, without the blanks that fill it up to 5 letters. */
	private static String name() {
		return Driver.get(Menu.class, "connectedUserName").toString().trim();
	}

	/** Waits until the letter being tapped is done (its tap time has run out) and the cursor moves on. */
	private static void committed() {
		waitFor(() -> ((Integer) Driver.get(Menu.class, "multiTapCountdown")) < 0, "the letter to be done");
	}

	/** Whether the name box shows the text: its letters end where the text's width ends. */
	private static boolean drawn(String text) {
		int end = drawnNameEnd(), w = GCanvas.FONT_MEDIUM.stringWidth(text);
		// The last letter pixel must fall within the 5 pixels before 6 + width. For example, width
		// 30 allows 32 to 35.
		return end > 6 + w - 5 && end < 6 + w; // the text starts at x 6
	}

	/**
	 * The x of the rightmost letter pixel inside the orange name box, -1 when the box holds no text, -2 when there is
	 * no box (a frame being drawn, or a message over it).
	 */
	private static int drawnNameEnd() {
		BufferedImage s = screen();
		int top = -1, bottom = -1;
		// Looks from y 40 for two rows that are orange from x 4 to 299: the box's top and bottom
		// edges.
		for (int y = 40; y < GCanvas.getHeight() - 40 && bottom < 0; y++) {
			boolean line = true;
			for (int x = 4; x < 300 && line; x++) {
				line = (s.getRGB(x, y) & 0xFFFFFF) == 0xFE9B26;
			}
			if (line && top < 0) {
				top = y;
			} else if (line) {
				bottom = y;
			}
		}
		// Edges fewer than 5 rows apart, or either edge missing, count as no box.
		if (bottom < top + 5) {
			return -2;
		}
		int end = -1;
		for (int y = top + 1; y < bottom; y++) {
			// Orange pixels between the two edges are the letters.
			for (int x = 5; x < 300; x++) {
				if ((s.getRGB(x, y) & 0xFFFFFF) == 0xFE9B26) {
					end = Math.max(end, x);
				}
			}
		}
		return end;
	}
}
