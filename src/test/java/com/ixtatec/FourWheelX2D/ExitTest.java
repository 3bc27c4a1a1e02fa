package com.ixtatec.FourWheelX2D;

import static com.ixtatec.FourWheelX2D.Player.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import telvavio.Menu;
import telvavio.RM;

/** Job 2: moving through the menus with up/down/fire and the soft keys, and quitting through menu 28. */
class ExitTest {

	@Test
	void navigateAndQuit() throws Exception {
		toMainMenu(0, false);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		assertEquals(12, Menu.getCurrentMenu(), "third item: options");
		key(RIGHT_SOFT); // Back
		assertEquals(0, Menu.getCurrentMenu());
		key(UP);
		key(UP);
		key(UP);
		key(LEFT_SOFT); // Select, on the last item after wrapping past the first
		assertEquals(28, Menu.getCurrentMenu(), "exit confirmation");
		assertEquals(texts("en").get(47), RM.t(Menu.getMenuCaption(28)));
		key(FIRE); // No
		assertEquals(0, Menu.getCurrentMenu());
		key(RIGHT_SOFT); // Exit
		assertEquals(28, Menu.getCurrentMenu());

		// Found before Yes, while the game loop's stack still shows GCanvas.run.
		Thread loop = gameLoop();
		key(DOWN);
		display().keyPressed(FIRE); // Yes: the MIDlet ends before the key is released
		// Allows up to 10 seconds for the loop to end.
		loop.join(10000);
		assertFalse(loop.isAlive(), "the game loop ends");
		assertNull(MIDletBridge.getMIDletContext(FourWheelX2D.instance), "the MIDlet is destroyed");
	}

	private static Thread gameLoop() {
		// The game loop is whichever thread has GCanvas.run on its stack.
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement f : t.getValue()) {
				if (f.getClassName().equals("telvavio.GCanvas") && f.getMethodName().equals("run")) {
					return t.getKey();
				}
			}
		}
		throw new AssertionError("no game loop");
	}
}
