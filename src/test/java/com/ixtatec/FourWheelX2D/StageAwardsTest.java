package com.ixtatec.FourWheelX2D;

import static com.ixtatec.FourWheelX2D.Player.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import game.Game;
import telvavio.Menu;
import telvavio.RM;

/**
 * The unlock rules behind jobs 5 and 10: winning the missions of stage 1 one after the other ("Next mission", each
 * won with the gold cheat '7') opens the missions their awards name (tables 231, 232); the first open mission of
 * stage 2 opens that stage in the stage list; a stage 1 all won with silver or better gives the Rocket (table 234).
 */
class StageAwardsTest {

	/**
	 * Stage 1 is missions 0 to 5, all won in one run, so each step relies on the state the
	 * previous one left.
	 */
	@Test
	void stageOneOpensStageTwoAndGivesTheRocket() throws Exception {
		Map<Integer, String> en = texts("en");
		String stage1 = en.get(33).replace("%1", en.get(67)), stage2 = en.get(33).replace("%1", en.get(68));
		// The third mission of each stage shows a second award after the stage award.
		String[][] awards = { { stage1 }, { stage1 }, { stage1, en.get(34).replace("%1", en.get(109)) }, { stage2 }, { stage2 },
				{ stage2, en.get(34).replace("%1", en.get(114)) } };
		// Winning mission m opens mission m + 3, e.g. mission 0 opens 3.
		int[] opens = { 3, 4, 5, 6, 7, 8 };
		toMainMenu(0, false);
		openMission(0);
		for (int m = 0; m < 6; m++) {
			assertEquals(9, Menu.getCurrentMenu(), "briefing of mission " + m);
			cheat('7');
			key(FIRE);
			if (Menu.getMode() == 1) {
				assertEquals(m > 2, Menu.getCurrentMenu() == 7, "the buggy menu once the Scorpion is open");
				key(FIRE);
			}
			assertEquals(m, Game.getCurrentMission());
			waitFor(() -> Menu.getMode() == 1, "won by the cheat");
			List<String> shown = new ArrayList<>();
			// Each visit to menu 17 shows one award, read from string 199. The cap of 8 presses
			// stops the loop if menu 6 never comes.
			for (int i = 0; i < 8 && Menu.getCurrentMenu() != 6; i++) {
				if (Menu.getCurrentMenu() == 17) {
					shown.add(RM.t(199));
				}
				key(FIRE);
			}
			assertEquals(List.of(awards[m]), shown, "awards of mission " + m);
			assertTrue(Menu.isOptionBitSet(12, opens[m]), "mission " + opens[m] + " open");
			assertEquals(1, Game.getMissionRank(m));
			assertEquals(6, Menu.getCurrentMenu());
			assertEquals(0, selected(), "Next mission");
			// The last mission stays on menu 6, so RIGHT_SOFT below leaves from there.
			if (m < 5) {
				key(FIRE);
			}
		}
		// Bits 0, 1 and 6 of option 15.
		assertEquals(0b1000011, Menu.getOption(15), "Hornet, Scorpion, Rocket");
		key(RIGHT_SOFT); // Main menu
		key(FIRE); // Missions
		assertEquals(19, Menu.getCurrentMenu());
		assertEquals("true true false", Menu.getMenuItemEnabled(19, 0) + " " + Menu.getMenuItemEnabled(19, 1) + " " + Menu.getMenuItemEnabled(19, 2));
	}
}
