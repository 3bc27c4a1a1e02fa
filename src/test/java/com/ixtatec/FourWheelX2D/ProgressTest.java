package com.ixtatec.FourWheelX2D;

import static com.ixtatec.FourWheelX2D.Player.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import game.Game;
import game.ICar;
import telvavio.Menu;
import telvavio.RM;

/**
 * Job 10, and the checkpoint rush won by driving of job 8: in mission 2 every checkpoint but the finish adds time;
 * driven to the finish it gives a medal by the time left (table 231), the award chain opens mission 5 and the
 * Scorpion, the time becomes the best score, and the after-mission menu leads back to the stage. Medal, best score
 * and unlocks are shown again after a restart (a second game in a child JVM on the same record stores).
 */
class ProgressTest {

	@Test
	void winAwardsAndKeepProgress(@TempDir Path home) throws Exception {
		Map<Integer, String> en = texts("en");
		startOnFiles(home);
		firstRun(0, false);
		openMission(2);
		key(FIRE);
		waitFor(() -> Menu.getMode() == 2, "race");
		ICar me = Driver.car();
		// This reads the time bonus per checkpoint from table 231, and the number of checkpoints,
		// whose last one is the finish.
		int bonus = RM.getValue(231, 2, 5), count = RM.getHeight((Integer) Driver.get(Game.class, "checkPointsID"));
		// Arrays let the lambda carry values from one frame to the next.
		int[] last = { me.getTime(), 0 }; // clock and checkpoint a frame before
		Driver.drive(3000, () -> {
			int gain = me.getTime() - last[0], checkpoint = me.getCurrentCheckpoint();
			// The clock counts down, so a frame without a new checkpoint, or reaching the finish,
			// never gains time.
			if (checkpoint == last[1] || checkpoint == count) {
				assertTrue(gain <= 0, "counts down, and no bonus at the finish");
			} else {
				// A new checkpoint adds the bonus less the ticks since, strictly between bonus −
				// 10 and bonus.
				assertTrue(gain > bonus - 10 && gain < bonus, "time bonus " + bonus + " less the ticks since: " + gain);
			}
			last[0] = me.getTime();
			last[1] = checkpoint;
			// Returning false never ends the drive early; the race ends on its own at the finish.
			return false;
		});
		assertEquals(count, me.getCurrentCheckpoint());
		waitFor(() -> Menu.getMode() == 1, "result");
		int left = me.getTime();
		assertTrue(left >= RM.getValue(231, 2, 7), "finished in time: " + left);
		// The more time is left, the better the medal: 1 at or above column 9, 2 at or above
		// column 8, otherwise 3. Its name is text 96 + medal.
		int medal = left >= RM.getValue(231, 2, 9) ? 1 : left >= RM.getValue(231, 2, 8) ? 2 : 3;
		assertEquals(15, Menu.getCurrentMenu(), "title won");
		assertEquals(en.get(6).replace("%1", en.get(92)).replace("%2", time(left)), RM.t(6));
		assertEquals(en.get(7).replace("%1", en.get(96 + medal)), RM.t(7));
		shot("result-title");

		key(FIRE);
		assertEquals(17, Menu.getCurrentMenu(), "award 3");
		assertEquals(en.get(33).replace("%1", en.get(67)), RM.t(199));
		assertTrue(Menu.isOptionBitSet(12, 5), "mission 5 open");
		key(FIRE);
		assertEquals(17, Menu.getCurrentMenu(), "award 27");
		assertEquals(en.get(34).replace("%1", en.get(109)), RM.t(199));
		assertTrue(Menu.isOptionBitSet(15, 1), "Scorpion open");
		shot("award-buggy");
		key(FIRE);
		assertEquals(18, Menu.getCurrentMenu(), "new best score");
		String best = en.get(17).replace("%1", en.get(96 + medal)).replace("%2", time(left));
		assertEquals(best, RM.t(Menu.getMenuItemCaption(18, 0)));
		// The best score stored is the time left, in ticks.
		assertEquals(left, Menu.getHighscoreScore(2, 0));
		key(FIRE);

		assertEquals(6, Menu.getCurrentMenu(), "after the mission");
		assertFalse(Menu.getMenuItemEnabled(6, 0), "next mission (3) still closed");
		assertEquals(1, selected(), "Retry");
		select(2);
		key(FIRE); // Back to the stage
		assertEquals(1, Menu.getCurrentMenu());
		assertEquals(2, selected(), "on the mission just won");
		assertEquals(medal, Game.getMissionRank(2));
		// These are items 3, 4 and 5 of stage menu 1: only mission 5 was opened by the award.
		assertEquals("false false true", enabled(1, 3, 4, 5));
		shot("stage-medal");
		key(FIRE);
		assertTrue(screenText().contains(" " + best), screenText());

		String out = restart(home, ProgressTest.class, 60);
		// The briefing shown now must match the one the restarted game prints, along with medal,
		// score, unlocks and option 15.
		assertTrue(out.contains("\nrestart " + medal + " " + left + " false false true 3\n" + screenText() + "\n"), out);
	}

	private static String enabled(int menu, int... items) {
		StringBuilder sb = new StringBuilder();
		for (int i : items) {
			sb.append(sb.length() == 0 ? "" : " ").append(Menu.getMenuItemEnabled(menu, i));
		}
		return sb.toString();
	}

	/** The restarted game: medal, best score, open missions 3-5 of stage 1, open buggies and the briefing of mission 2. */
	public static void main(String[] args) throws Exception {
		try {
			start("file");
			// The language is already stored, so the restarted game goes straight to the sound
			// prompt.
			waitFor(() -> Menu.getMode() == 1 && Menu.getCurrentMenu() == 30, "sound prompt");
			key(FIRE);
			skipSplash();
			openMission(2);
			System.out.println("\nrestart " + Game.getMissionRank(2) + " " + Menu.getHighscoreScore(2, 0) + " "
					+ enabled(1, 3, 4, 5) + " " + Menu.getOption(15) + "\n" + screenText());
		} finally {
			System.exit(0);
		}
	}
}
