package com.ixtatec.FourWheelX2D;

import static com.ixtatec.FourWheelX2D.Player.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import game.Game;
import game.ICar;
import telvavio.Menu;

/**
 * Job 9: the left soft key (or the phone taking the focus away) pauses the race in menu 11, the right soft key opens
 * the race menu 8; resume goes on where the race stood, restart begins again with the countdown, quit leaves.
 */
class PauseTest {

	@Test
	void pauseResumeRestartQuit() throws Exception {
		toMainMenu(0, false);
		openMission(1); // a time trial
		key(FIRE);
		waitFor(() -> Menu.getMode() == 2, "race");
		ICar me = Driver.car();
		int startX = me.getWorldPositionX(), startY = me.getWorldPositionY();
		// 30 ticks on the clock give a nonzero time to compare across the pause.
		Driver.drive(300, () -> Game.isInGame() && me.getTime() >= 30);

		key(LEFT_SOFT);
		assertEquals(1, Menu.getMode());
		assertEquals(11, Menu.getCurrentMenu());
		int time = me.getTime(), x = me.getWorldPositionX(), y = me.getWorldPositionY();
		// Thirty frames go by while paused; the clock and the position must not move.
		frames(30);
		shot("pause");
		assertEquals(time, me.getTime(), "the clock stands still");
		assertEquals(x, me.getWorldPositionX());
		assertEquals(y, me.getWorldPositionY());
		assertEquals(0, selected());
		key(FIRE); // Resume
		assertEquals(2, Menu.getMode());
		// Resuming may add up to 5 ticks during the frames that key() waits.
		assertTrue(me.getTime() >= time && me.getTime() <= time + 5, time + " then " + me.getTime());
		// The tolerance is 30 << 10 = 30720 world units, summed over both axes.
		assertTrue(Math.abs(me.getWorldPositionX() - x) + Math.abs(me.getWorldPositionY() - y) < 30 << 10, "same place");

		// pauseApp is called the way the phone calls it when it takes the focus away.
		MIDletBridge.getMIDletAccess().pauseApp(); // a call comes in
		waitFor(() -> Menu.getMode() == 1 && Menu.getCurrentMenu() == 11, "pause on losing the focus");
		MIDletBridge.getMIDletAccess().startApp();
		time = me.getTime();
		// In pause menu 11 the right soft key resumes as well as FIRE.
		key(RIGHT_SOFT); // Resume
		assertEquals(2, Menu.getMode());
		assertTrue(me.getTime() >= time && me.getTime() <= time + 5);

		key(RIGHT_SOFT);
		assertEquals(8, Menu.getCurrentMenu(), "race menu");
		// Item 2 of the race menu opens the options.
		select(2);
		key(FIRE);
		assertEquals(12, Menu.getCurrentMenu(), "options");
		assertFalse(Menu.getMenuItemEnabled(12, 2), "no reset from the race");
		key(RIGHT_SOFT);
		assertEquals(8, Menu.getCurrentMenu(), "back in the race menu");
		select(1);
		key(FIRE); // Restart
		assertEquals(2, Menu.getMode());
		// After a restart the race is counting down again, with the clock at zero and the buggy on
		// the start.
		assertFalse(Game.isInGame(), "countdown again");
		assertEquals(0, me.getTime());
		assertEquals(startX, me.getWorldPositionX(), "back on the start");
		assertEquals(startY, me.getWorldPositionY());
		waitFor(Game::isInGame, "start");

		key(LEFT_SOFT);
		select(3);
		key(FIRE); // Quit race
		assertEquals(1, Menu.getMode());
		assertEquals(0, Menu.getCurrentMenu(), "main menu");

		// This second race checks that quitting from the race menu, not the pause menu, leads back
		// to the stage.
		openMission(1);
		key(FIRE);
		waitFor(() -> Menu.getMode() == 2, "race again");
		key(RIGHT_SOFT);
		select(3);
		key(FIRE); // Quit race from the race menu
		assertEquals(1, Menu.getCurrentMenu(), "the mission's stage");
		assertEquals(1, selected(), "on the mission");
		// A rank of 0 means no medal.
		assertEquals(0, Game.getMissionRank(1), "quitting wins nothing");
	}
}
