package com.ixtatec.FourWheelX2D;

import static com.ixtatec.FourWheelX2D.Player.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import game.Game;
import game.ICar;
import telvavio.Menu;
import telvavio.RM;

/**
 * Job 8: the rules of the game types (table 39), one mission each, in one game with all missions open (cheat '1').
 * The lap race is in RaceTest, the checkpoint rush won by driving (with its time bonus) in ProgressTest.
 */
class GameTypesTest {
	private static Map<Integer, String> en;
	private static ICar me;
	private static ICar[] cars;

	@BeforeAll
	static void allMissionsOpen() throws Exception {
		en = texts("en");
		toMainMenu(0, false);
		cheat('1');
	}

	@AfterEach
	void backToMainMenu() {
		// Up to ten steps back to the main menu in mode 1, one screen per step, so no test starts
		// where another left off.
		for (int i = 0; i < 10 && !(Menu.getMode() == 1 && Menu.getCurrentMenu() == 0); i++) {
			if (Menu.getMode() == 2) {
				key(LEFT_SOFT);
				select(3);
				key(FIRE); // Quit race
			} else if (Menu.getCurrentMenu() == 32) {
				key(LEFT_SOFT); // a pick-up's message
			} else { // results and awards go on with fire, the other menus go back with the right soft key
				int menu = Menu.getCurrentMenu();
				key(menu == 13 || menu == 15 || menu == 17 || menu == 18 ? FIRE : RIGHT_SOFT);
			}
		}
	}

	private static void race(int mission) {
		openMission(mission);
		key(FIRE);
		waitFor(() -> Menu.getMode() == 2, "race");
		me = Driver.car();
		cars = (ICar[]) Driver.get(Game.class, "cars");
	}

	/** Checkpoint rush: the clock counts down from the mission's time; a buggy standing still loses. */
	@Test
	void checkpointRushClockRunsOut() {
		race(2);
		// Table 231, row 2, column 4 is the mission's time, read before the clock starts.
		assertEquals(RM.getValue(231, 2, 4), me.getTime(), "the mission's time");
		waitFor(Game::isInGame, "start");
		key('0'); // auto-accelerate off: the buggy stops, the clock runs out
		// Allows up to 1000 frames for the clock to run out.
		for (int i = 0; i < 1000 && Menu.getMode() == 2; i++) {
			frames(1);
		}
		assertEquals(0, me.getCurrentCheckpoint());
		assertEquals(14, Menu.getCurrentMenu(), "no title");
		assertEquals(en.get(6).replace("%1", en.get(92)).replace("%2", time(0)), RM.t(6));
		// Text 5 names the bronze target, column 7 of the mission's row.
		assertEquals(en.get(5).replace("%1", time(RM.getValue(231, 2, 7))), RM.t(5));
		assertEquals(RM.t(6) + " " + RM.t(5), screenText());
		assertEquals(0, Game.getMissionRank(2));
		shot("result-lost");
	}

	/** Checkpoint hunt: a checkpoint scores a point and the checkpoint jumps at least a screen width away. */
	@Test
	void checkpointHuntScoresAndJumps() {
		race(3);
		int[] from = new int[1];
		Driver.drive(1500, () -> {
			// Holds the checkpoint while the score is still 0, which is the one the point was
			// scored at.
			from[0] = me.getScore() == 0 ? me.getCurrentCheckpoint() : from[0];
			return me.getScore() > 0;
		});
		assertEquals(1, me.getScore());
		assertTrue(me.getTime() < RM.getValue(231, 3, 4), "counts down");
		int id = (Integer) Driver.get(Game.class, "checkPointsID"), to = me.getCurrentCheckpoint();
		int dx = RM.getValue(id, to, 0) - RM.getValue(id, from[0], 0), dy = RM.getValue(id, to, 1) - RM.getValue(id, from[0], 1);
		// A jump must be at least 360 units.
		assertTrue(dx * dx + dy * dy >= 360 * 360, "jumped from " + from[0] + " to " + to);
		// One frame for the HUD counters to catch up with the score.
		frames(1);
		assertEquals(1, ((int[]) Driver.get(Game.class, "hudCounterValues"))[3], "HUD score");
	}

	/** King of the hill: a point a tick at the flag; the flag moves every 240 ticks (event period) by itself. */
	@Test
	void kingOfTheHillScoresAtTheFlag() {
		race(8);
		int id = (Integer) Driver.get(Game.class, "checkPointsID");
		int[] flags = { -1, -1 }; // the flag now and a frame before, in case it moved just then
		Driver.drive(1500, () -> {
			flags[1] = flags[0];
			flags[0] = me.getCurrentCheckpoint();
			return me.getScore() >= 10;
		});
		boolean near = false;
		for (int f : flags) {
			int dx = RM.getValue(id, f, 0) - (me.getWorldPositionX() >> 10), dy = RM.getValue(id, f, 1) - (me.getWorldPositionY() >> 10);
			// f >= 0 skips the starting -1, which has no row in the table.
			near |= f >= 0 && dx * dx + dy * dy < 100 * 100;
		}
		assertTrue(near, "scoring at the flag");
		int flag = me.getCurrentCheckpoint();
		Driver.drive(300, () -> me.getCurrentCheckpoint() != flag);
		int ticks = RM.getValue(231, 8, 4) - me.getTime();
		assertNotEquals(flag, me.getCurrentCheckpoint(), "the flag moved");
		// Within 5 ticks after a whole number of 241-tick periods, counting from 1. For example,
		// 242 ticks gives (242 - 1) % 241 = 0.
		assertTrue((ticks - 1) % 241 < 5, "moved after " + ticks + " ticks");
		for (ICar c : cars) {
			assertEquals(me.getCurrentCheckpoint(), c.getCurrentCheckpoint(), "one flag for all");
		}
	}

	/** Capture the flag: the first buggy at the flag takes it, the flag leaves the map, and the holder scores a tick. */
	@Test
	void captureTheFlagHolderScores() {
		race(9);
		Driver.drive(1500, () -> flagged() != null);
		assertNotNull(flagged(), "someone took the flag");
		// The checkpoint table's row count, one past the last flag, is what every car holds once
		// the flag is taken.
		int count = RM.getHeight((Integer) Driver.get(Game.class, "checkPointsID"));
		int score = 0, held = 0;
		for (ICar c : cars) {
			assertEquals(count, c.getCurrentCheckpoint(), "no flag on the map any more");
			score += c.getScore();
			held += c.isFlagged() ? 1 : 0;
		}
		assertEquals(1, held);
		int time = me.getTime(), total = score;
		Driver.drive(48);
		score = 0;
		for (ICar c : cars) {
			score += c.getScore();
		}
		// One point of slack for a tick split across the start or the end of the 48 frames.
		assertTrue(Math.abs(score - total - (time - me.getTime())) <= 1,
				"one point a tick for the holder: " + (score - total) + " points in " + (time - me.getTime()) + " ticks");
	}

	/** Endurance: after the last checkpoint a new lap begins, and the race goes on while there is time. */
	@Test
	void enduranceGoesOnForLaps() {
		race(11);
		Driver.drive(3000, () -> me.getCurrentLap() == 1);
		assertEquals(1, me.getCurrentLap());
		// At most 1, since the first checkpoint may already be behind.
		assertTrue(me.getCurrentCheckpoint() <= 1, "from the first checkpoint again");
		assertFalse(me.isFinished());
		assertEquals(2, Menu.getMode());
		assertTrue(me.getTime() > 0 && me.getTime() < RM.getValue(231, 11, 4), "counts down");
	}

	/** Duel: the result is the lead over the rival at the finish, and the lead gives the medal. */
	@Test
	void duelLead() {
		race(4);
		Driver.drive(3000);
		waitFor(() -> Menu.getCurrentMenu() == 13, "result with the rival");
		key(FIRE);
		String result = RM.t(6), prefix = en.get(6).replace("%1", en.get(96)).replace("%2", "");
		assertTrue(result.startsWith(prefix), result);
		int lead = Integer.parseInt(result.substring(prefix.length()));
		// A positive lead must mean first place. A tie allows either rank, and a negative lead
		// means second.
		assertTrue(lead > 0 ? me.getRank() == 1 : lead == 0 || me.getRank() == 2, "lead " + lead + " at rank " + me.getRank());
		// Gold at column 9, silver at 8 and bronze at 7, tried from the top. Below bronze there is
		// no medal and the result is menu 14.
		int medal = lead >= RM.getValue(231, 4, 9) ? 1 : lead >= RM.getValue(231, 4, 8) ? 2 : lead >= RM.getValue(231, 4, 7) ? 3 : 0;
		assertEquals(medal == 0 ? 14 : 15, Menu.getCurrentMenu());
		assertEquals(medal, Game.getMissionRank(4));
	}

	private static ICar flagged() {
		for (ICar c : cars) {
			if (c.isFlagged()) {
				return c;
			}
		}
		return null;
	}
}
