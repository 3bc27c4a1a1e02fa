package com.ixtatec.FourWheelX2D;

import static com.ixtatec.FourWheelX2D.CheatMenuTest.cheat;
import static com.ixtatec.FourWheelX2D.CheatMenuTest.quiet;
import static com.ixtatec.FourWheelX2D.CheatMenuTest.select;
import static com.ixtatec.FourWheelX2D.Player.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import game.Car;
import game.Game;
import game.ICar;
import telvavio.GCanvas;
import telvavio.Menu;
import telvavio.RM;

/**
 * Job 12, the cheats of a race (mission 0, a lap race against three opponents): the position read-out (9), free nitro
 * (6), the design-parameter editor (8) whose changes the race uses at once and the next race too, win with gold (7,
 * which switches itself off) and win the race (4, which stays on).
 */
class CheatRaceTest {

	/**
	 * Mission 0 with the position, nitro and editor cheats, then two races won by cheat. The
	 * second race checks that the editor's values carry over.
	 */
	@Test
	void positionNitroDesignEditorAndWinning() throws Exception {
		Map<Integer, String> en = texts("en");
		toMainMenu(0, false);
		key(FIRE); // Missions
		key(FIRE); // Stage 1
		key(FIRE); // mission 0: briefing
		assertEquals(9, Menu.getCurrentMenu());
		cheat('9', en.get(239) + " " + en.get(65));
		key(FIRE);
		waitFor(Game::isInGame, "the race to start");
		ICar car = Driver.car();
		waitFor(() -> positionShown(car), "the position drawn top-left");
		shot("position");

		// free nitro: the one nitro of the start burns; with none left, fire does nothing until the cheat is on
		key(FIRE);
		// A nitro picked up while waiting keeps getNitros above zero, so each one is burnt until
		// none are left.
		waitFor(() -> {
			if (car.getNitros() > 0 && car.getNitro() == 0) {
				key(FIRE); // a nitro picked up on the way
			}
			return car.getNitros() == 0 && car.getNitro() == 0;
		}, "the nitros burnt");
		// Without free nitro this press must not start a burn.
		key(FIRE);
		assertEquals(0, car.getNitro(), "no nitro left to burn");
		cheat('6', en.get(236) + " " + en.get(65));
		key(FIRE);
		assertTrue(car.getNitro() > 0, "a free nitro burns");
		assertEquals(0, car.getNitros());

		cheat('8', null);
		assertEquals(37, Menu.getCurrentMenu(), "design-parameter editor");
		assertEquals(1, Menu.getMode());
		// The editor starts with this buggy's and this location's values. The last row is text 37.
		String[] rows = { "Power: 300", "Mass: 10", "Grip: 700", "Drag: 32", "Terrain power: 340", "Friction: 1024",
				"AI handicap: 880", "Start time: 0", en.get(37) };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i], RM.getFittedString(i));
		}
		quiet();
		shot("design-editor");
		select(4);
		key(RIGHT); // the Hornet races at home in Green Valley: its power there
		assertEquals("Terrain power: 350", RM.getFittedString(4));
		select(5);
		key(LEFT); // the location's grip, at its maximum
		assertEquals("Friction: 1008", RM.getFittedString(5));
		select(6);
		key(RIGHT);
		assertEquals("AI handicap: 890", RM.getFittedString(6));
		key(RIGHT_SOFT); // Resume
		assertEquals(2, Menu.getMode());
		// Checked in the race just resumed, before any retry.
		assertRaceUses(car);

		// Counted from before the cheat, the race must end within 60 frames.
		long frame = GCanvas.getGlobalFrameCount();
		cheat('7', en.get(237) + " " + en.get(65));
		waitFor(() -> Menu.getMode() == 1, "the race to end");
		assertTrue(GCanvas.getGlobalFrameCount() - frame < 60, "at once");
		assertEquals(13, Menu.getCurrentMenu());
		key(FIRE);
		assertEquals(15, Menu.getCurrentMenu(), "title won");
		assertEquals(en.get(7).replace("%1", en.get(97)), RM.t(7)); // gold
		assertFalse(GCanvas.cheatEnabled(7), "win with gold switches itself off");
		// The gold cheat has switched itself off, so the last message is its off text.
		assertEquals(en.get(237) + " " + en.get(66), Driver.get(GCanvas.class, "tmpMessage"));

		for (int i = 0; i < 6 && Menu.getCurrentMenu() != 6; i++) {
			key(FIRE); // awards, new best score
		}
		assertEquals(6, Menu.getCurrentMenu());
		select(1);
		key(FIRE); // Retry
		waitFor(Game::isInGame, "the second race to start");
		ICar again = Driver.car();
		// Retry builds a new car, and it must still get the editor's values.
		assertRaceUses(again);
		frame = GCanvas.getGlobalFrameCount();
		cheat('4', en.get(234) + " " + en.get(65));
		waitFor(() -> Menu.getMode() == 1, "the race to end");
		assertTrue(GCanvas.getGlobalFrameCount() - frame < 60, "at once");
		key(FIRE);
		assertEquals(15, Menu.getCurrentMenu(), "title won");
		assertTrue(GCanvas.cheatEnabled(4), "win the race stays on");
		cheat('4', en.get(234) + " " + en.get(66));
		assertFalse(GCanvas.cheatEnabled(4));
	}

	/** The race runs with the values set in the editor: the buggy's power at home, the grip and the opponents' handicap. */
	private static void assertRaceUses(ICar car) {
		// Index 10 of the car's physics array holds the terrain power the editor raised to 350.
		assertEquals(350, ((int[]) field(car, "physics"))[10]);
		assertTrue((Boolean) field(car, "onPreferredTerrain"));
		assertEquals(1008, Driver.get(Game.class, "locationFriction"));
		assertEquals(890, Driver.get(Game.class, "aiHandycap"));
	}

	/** Whether the black box top-left holds the buggy's position "x, y": its width is that of the text. */
	private static boolean positionShown(ICar car) {
		// World positions shifted right by 10 give the units the read-out shows.
		String text = (car.getWorldPositionX() >> 10) + ", " + (car.getWorldPositionY() >> 10);
		// The black box is 2 pixels wider than the text.
		int w = RM.getStringWidth(text, GCanvas.FONT_SMALL) + 2;
		// The box must be black in its last column, not black one column further, and hold white
		// text.
		return shows(0, w - 1, 0, 1, 1) && !shows(0, w, 0, 1, 1) && shows(0xFFFFFF, 0, 0, w, GCanvas.FONT_SMALL_HEIGHT);
	}

	private static Object field(Object o, String name) {
		try {
			// Always reads Car's declared field, so o must be a Car, not just any ICar.
			java.lang.reflect.Field f = Car.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
