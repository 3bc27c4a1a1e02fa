package com.ixtatec.FourWheelX2D;

import static com.ixtatec.FourWheelX2D.Player.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import game.Game;
import telvavio.GCanvas;
import telvavio.Menu;
import telvavio.RM;

/**
 * Job 11: Quick play starts a race at once, on one of the quick-play missions open to a new game (0, and 4, 5, 7
 * always), with the buggy table 233 gives that mission; no race menu; the result (here after the gold cheat '7') is
 * menu 16, with no medal and nothing opened; "Quick play" there starts another mission.
 */
class QuickPlayTest {

	/** mission → buggy, from table 233: missions 0 and 4 the Hornet, 5 and 7 the Scorpion */
	private static final Map<Integer, Integer> BUGGY = Map.of(0, 0, 4, 0, 5, 1, 7, 1);

	@Test
	void quickRaceWithItsBuggy() throws Exception {
		Map<Integer, String> en = texts("en");
		toMainMenu(0, false);
		// The gold cheat makes the race end in a win without driving.
		cheat('7');
		select(1);
		key(FIRE); // Quick play
		assertEquals(2, Menu.getMode(), "the race starts at once");
		assertTrue(Game.isInQuickplay());
		int mission = Game.getCurrentMission();
		assertTrue(BUGGY.containsKey(mission), "mission " + mission);
		assertEquals(BUGGY.get(mission), Driver.car().getType());
		// In quick play the right soft key must not open race menu 8.
		key(RIGHT_SOFT);
		assertEquals(2, Menu.getMode(), "no race menu in quick play");

		waitFor(() -> Menu.getMode() == 1, "won by the cheat");
		assertEquals(13, Menu.getCurrentMenu(), "rivals' remark first");
		key(FIRE);
		assertEquals(16, Menu.getCurrentMenu());
		String result = RM.t(6);
		// A duel reports the lead, which can be negative, so only its form is matched.
		if (mission == 4) { // duel: the lead
			assertTrue(result.matches(en.get(6).replace("%1", en.get(96)).replace("%2", "-?\\d+")), result);
		} else { // lap race: the time
			assertEquals(en.get(6).replace("%1", en.get(93)).replace("%2", time(Driver.car().getTime())), result);
		}
		assertEquals(result, screenText());
		assertFalse(Game.isInQuickplay());
		assertEquals(0, Game.getMissionRank(mission), "no medal from quick play");
		// Option 12 keeps 7, the value a reset leaves, as in OptionsTest.
		assertEquals(7, Menu.getOption(12), "nothing opened");
		// Waiting for the cheat message to fade keeps it out of the screenshot.
		waitFor(() -> (Integer) Driver.get(GCanvas.class, "tmpMessageTime") == 0, "the cheat's message gone");
		frames(1);
		shot("quickplay-result");

		key(LEFT_SOFT); // Quick play again
		assertEquals(2, Menu.getMode());
		assertTrue(Game.isInQuickplay());
		int next = Game.getCurrentMission();
		assertNotEquals(mission, next, "another mission next time");
		assertTrue(BUGGY.containsKey(next), "mission " + next);
		assertEquals(BUGGY.get(next), Driver.car().getType());
		// Left soft pauses, and item 3 of the pause menu quits.
		key(LEFT_SOFT);
		select(3);
		key(FIRE); // Quit race
		assertEquals(0, Menu.getCurrentMenu());
	}
}
