/*
 * Plays mission 0 by key presses from the main menu to the result screens, checking each phase of
 * the race in turn. During the countdown it holds steering keys and checks that nothing moves;
 * once the clock passes 40 ticks it compares the HUD counters with the car's clock, burns a nitro
 * and switches auto-accelerate off and on with key '0'. It then drives to the finish, checking on
 * every frame that checkpoints only go forward and that ranks agree with progress. Last it reads
 * the rival's remark and the medal screen that the finishing place selects.
 */
package com.ixtatec.FourWheelX2D;

import static com.ixtatec.FourWheelX2D.Player.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import game.Game;
import game.ICar;
import telvavio.Menu;
import telvavio.RM;

/**
 * Job 7, and the lap race of job 8: mission 0 against three rivals, driven to the finish. The countdown holds
 * everyone back, the clock counts up, fire burns the nitro, key 0 switches auto-accelerate; the rivals drive the
 * track too, the ranks follow laps and checkpoints, and the result screen carries a rival's remark.
 */
class RaceTest {

	@Test
	void lapRaceToTheFinish() throws Exception {
		Map<Integer, String> en = texts("en");
		toMainMenu(0, false);
		openMission(0);
		key(FIRE);
		waitFor(() -> Menu.getMode() == 2, "race");
		ICar me = Driver.car();
		ICar[] cars = (ICar[]) Driver.get(Game.class, "cars");
		assertEquals(4, cars.length);

		// The keys are pressed directly rather than through key() so that UP and LEFT stay held
		// together for the whole 20 frames.
		int x = me.getWorldPositionX(), y = me.getWorldPositionY();
		display().keyPressed(UP);
		display().keyPressed(LEFT);
		frames(20);
		display().keyReleased(UP);
		display().keyReleased(LEFT);
		shot("race-countdown");
		assertFalse(Game.isInGame(), "still counting down");
		assertEquals(0, me.getTime());
		assertEquals(x, me.getWorldPositionX(), "no move before the start");
		assertEquals(y, me.getWorldPositionY());

		Driver.drive(200, () -> Game.isInGame() && me.getTime() >= 40);
		int[] hud = (int[]) Driver.get(Game.class, "hudCounterValues");
		// The HUD shows minutes, seconds and hundredths: {0, 2, 40} gives 2400 ms, which matches a
		// clock of 40 ticks at 60 ms each; the 60 ms tolerance allows one tick.
		int hudMs = hud[0] * 60000 + hud[1] * 1000 + hud[2] * 10;
		assertTrue(Math.abs(hudMs - me.getTime() * 60) <= 60, "HUD " + hudMs + " ms, clock " + me.getTime() + " ticks");
		int nitros = me.getNitros();
		assertTrue(nitros >= 1, "one nitro to start with");
		key(FIRE);
		assertEquals(nitros - 1, me.getNitros(), "fire burns a nitro");
		assertTrue(me.getNitro() > 0, "burning");
		// Gives the HUD a frame to show the new nitro count.
		frames(1);
		assertEquals(nitros - 1, hud[4], "HUD nitro count");

		key('0');
		assertFalse((Boolean) Driver.get(Game.class, "autoAccelerate"));
		Driver.drive(100, () -> me.getSpeed() < 300);
		assertTrue(me.getSpeed() < 300, "without auto-accelerate the buggy stops: " + me.getSpeed());
		key('0');
		Driver.drive(100, () -> me.getSpeed() > 1000);
		assertTrue(me.getSpeed() > 1000, "auto-accelerate again: " + me.getSpeed());
		shot("race");

		// A one-element array, so the lambda can keep the previous checkpoint between frames.
		int[] checkpoint = { me.getCurrentCheckpoint() };
		Driver.drive(3000, () -> {
			assertTrue(me.getCurrentCheckpoint() >= checkpoint[0], "checkpoints go forward");
			checkpoint[0] = me.getCurrentCheckpoint();
			int ranks = 0;
			for (ICar a : cars) {
				// Each car sets the bit of its rank, so 0b11110 means ranks 1 to 4 are each taken
				// and rank 0 is not.
				ranks |= 1 << a.getRank();
				for (ICar b : cars) {
					// Lap times 100 plus checkpoint orders progress: lap 2 at checkpoint 3 gives
					// 203, ahead of lap 1 at checkpoint 9 with 109.
					int ahead = Integer.compare(a.getCurrentLap() * 100 + a.getCurrentCheckpoint(),
							b.getCurrentLap() * 100 + b.getCurrentCheckpoint());
					// Only a car strictly further on must rank better; cars with equal progress
					// may rank either way.
					assertFalse(ahead > 0 && a.getRank() > b.getRank(), "the buggy further on ranks before");
				}
			}
			assertEquals(0b11110, ranks, "ranks 1 to 4");
			return false;
		});
		assertEquals(1, Menu.getMode(), "the race is over");
		assertTrue(me.isFinished());
		assertEquals(RM.getHeight((Integer) Driver.get(Game.class, "checkPointsID")), me.getCurrentCheckpoint(), "all checkpoints");
		for (ICar rival : cars) {
			assertTrue(rival.isFinished() || rival.getCurrentCheckpoint() >= 3, "a rival drove round the track too");
		}

		waitFor(() -> Menu.getCurrentMenu() == 13, "result with rivals");
		shot("race-result");
		int rank = me.getRank();
		String remark = RM.t(19), name = RM.t(18);
		// When the player wins, the name must be the rank-2 rival's (table 41 by character) and
		// the remark one of strings 218 to 221.
		if (rank == 1) { // the second has the word
			ICar second = null;
			for (ICar c : cars) {
				second = c.getRank() == 2 ? c : second;
			}
			assertEquals(en.get(RM.getValue(41, second.getCharacter(), 1)), name);
			assertTrue(remark.matches("\"(" + String.join("|", en.get(218), en.get(219), en.get(220), en.get(221)) + ")\""), remark);
		} else {
			assertTrue(name.matches(String.join("|", en.get(72), en.get(73), en.get(74))), name);
			assertTrue(remark.startsWith("\"") && en.containsValue(remark.substring(1, remark.length() - 1)), remark);
		}
		assertEquals(en.get(18).replace("%1", name) + " " + en.get(19).replace("%1", remark.replace("\"", "")), screenText());

		key(FIRE);
		// Places 1 to 3 lead to menu 15 with a medal and the mission rank set to the place; place
		// 4 leads to menu 14 and rank 0.
		assertEquals(rank <= 3 ? 15 : 14, Menu.getCurrentMenu());
		assertEquals(en.get(6).replace("%1", en.get(93)).replace("%2", time(me.getTime())), RM.t(6));
		if (rank <= 3) {
			assertEquals(en.get(7).replace("%1", en.get(96 + rank)), RM.t(7), "the place gives the medal");
		}
		assertEquals(rank <= 3 ? rank : 0, Game.getMissionRank(0));
	}
}
