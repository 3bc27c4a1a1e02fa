package com.ixtatec.FourWheelX2D;

import static com.ixtatec.FourWheelX2D.Player.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import telvavio.GCanvas;
import telvavio.Menu;
import telvavio.RM;

/**
 * Job 3: help and about are wrapped text screens; DOWN scrolls, back returns to the main menu. A 240 pixel high
 * screen (JAD FORCEDSCREENHEIGHT) leaves too little room for the help text, so that it must scroll.
 */
class TextScreensTest {

	@Test
	void helpAndAbout() throws Exception {
		toMainMenu(0, false, "FORCEDSCREENHEIGHT: 240");
		assertEquals(240, GCanvas.getHeight());
		for (int i = 0; i < 3; i++) {
			key(DOWN);
		}
		key(FIRE);
		assertEquals(20, Menu.getCurrentMenu());
		String first = RM.t(Menu.getMenuItemCaption(20, 0));
		// This rebuilds the first paragraph from its wrapped lines. It assumes each line break
		// drops exactly one space and each line fits the width less 8 pixels.
		StringBuilder joined = new StringBuilder(RM.dt(0));
		int lines = 1;
		while (joined.length() < first.length()) {
			String line = RM.dt(lines++);
			assertTrue(GCanvas.FONT_MEDIUM.stringWidth(line) < GCanvas.getWidth() - 8, line);
			joined.append(' ').append(line);
		}
		assertEquals(first, joined.toString());
		assertTrue(lines > 2, "the first paragraph wraps into several lines");

		int top = Menu.MENU_SEPERATOR_TOP, bottom = Menu.MENU_SEPERATOR_BOTTOM;
		frames(5);
		// Arrows are looked for in a 20 by 8 box at x 170 on each separator line.
		assertFalse(shows(0xFE9B26, 170, top, 20, 8), "no up arrow before scrolling");
		assertTrue(shows(0xFE9B26, 170, bottom, 20, 8), "down arrow");
		// Twenty presses must reach the end of the help text on a 240 pixel screen.
		for (int i = 0; i < 20; i++) {
			key(DOWN);
		}
		waitFor(() -> shows(0xFE9B26, 170, top, 20, 8), "up arrow after scrolling");
		assertFalse(shows(0xFE9B26, 170, bottom, 20, 8), "no down arrow at the end");
		key(RIGHT_SOFT);
		assertEquals(0, Menu.getCurrentMenu());

		key(DOWN);
		key(FIRE);
		assertEquals(22, Menu.getCurrentMenu());
		// The about text is string 0 with the name and version filled in.
		assertEquals(texts("en").get(0).replace("%1", "FourWheelX2D").replace("%2", "1.0.0"), RM.dt(0));
		key(FIRE);
		assertEquals(0, Menu.getCurrentMenu());
	}
}
