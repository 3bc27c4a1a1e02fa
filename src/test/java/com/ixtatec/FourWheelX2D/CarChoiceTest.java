package com.ixtatec.FourWheelX2D;

import static com.ixtatec.FourWheelX2D.Player.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import game.Game;
import game.ICar;
import telvavio.GCanvas;
import telvavio.Menu;
import telvavio.RM;

/**
 * Job 6: with one buggy Start races at once; once mission 2 gave the Scorpion (won here with the gold cheat '7'),
 * Start opens the buggy menu 7 with the locked buggies as "Locked", and the buggy chosen is the one raced. With the
 * all-buggies cheat '2' every buggy can be chosen; the rivals take the mission's other buggies.
 */
class CarChoiceTest {

	/**
	 * Wins mission 2 by cheat to get the Scorpion, then checks the buggy menu with two buggies
	 * open and with all eight.
	 */
	@Test
	void chosenBuggyIsRaced() throws Exception {
		Map<Integer, String> en = texts("en");
		toMainMenu(0, false);
		openMission(2);
		cheat('7');
		key(FIRE);
		assertEquals(2, Menu.getMode(), "one buggy: no buggy menu");
		assertEquals(0, Driver.car().getType());
		waitFor(() -> Menu.getMode() == 1, "won by the cheat");
		// Stops as soon as menu 6 shows rather than counting presses, so one award screen more or
		// less does not matter. Five presses is the bound.
		for (int i = 0; i < 5 && Menu.getCurrentMenu() != 6; i++) {
			key(FIRE); // result, mission 5, Scorpion, best score
		}
		assertEquals(6, Menu.getCurrentMenu());
		select(1);
		key(FIRE); // Retry
		assertEquals(7, Menu.getCurrentMenu(), "two buggies: the buggy menu");
		for (int i = 0; i < 8; i++) {
			// Items 0 and 1 show their own names (texts 108 and 109). The six locked ones all show
			// text 118.
			assertEquals(en.get(i < 2 ? 108 + i : 118), RM.t(Menu.getMenuItemCaption(7, i)));
			assertEquals(i < 2, Menu.getMenuItemEnabled(7, i), "buggy " + i);
		}
		assertEquals(0, selected(), "the buggy raced last");
		// The cheat's message band lies across the screen, so the shot waits until it is gone.
		waitFor(() -> (Integer) Driver.get(GCanvas.class, "tmpMessageTime") == 0, "the cheat's message gone");
		frames(1);
		shot("car-menu");
		key(DOWN);
		key(DOWN);
		// From item 0, the first DOWN reaches item 1 and the second jumps over items 2 to 7.
		assertEquals(8, selected(), "the locked buggies are skipped");
		key(RIGHT_SOFT);
		assertEquals(6, Menu.getCurrentMenu(), "back");
		key(FIRE); // Retry
		select(1);
		key(FIRE); // Scorpion
		assertEquals(2, Menu.getMode());
		assertEquals(1, Driver.car().getType(), "the Scorpion races");

		key(RIGHT_SOFT);
		select(3);
		key(FIRE); // Quit race: back to stage 1
		cheat('2');
		select(0);
		key(FIRE);
		key(FIRE); // mission 0, Start
		assertEquals(7, Menu.getCurrentMenu());
		for (int i = 0; i < 8; i++) {
			assertEquals(en.get(108 + i), RM.t(Menu.getMenuItemCaption(7, i)));
		}
		// With all buggies open the menu still starts on the Scorpion, the buggy raced last.
		assertEquals(1, selected());
		select(7);
		key(FIRE); // Ghost
		assertEquals(2, Menu.getMode());
		ICar[] cars = (ICar[]) Driver.get(Game.class, "cars");
		// cars[0] holds the chosen buggy 7, and the three rivals take 0, 1 and 2.
		assertEquals("7 0 1 2", cars[0].getType() + " " + cars[1].getType() + " " + cars[2].getType() + " " + cars[3].getType());
	}
}
