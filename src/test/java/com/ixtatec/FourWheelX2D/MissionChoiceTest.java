package com.ixtatec.FourWheelX2D;

import static com.ixtatec.FourWheelX2D.Player.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import telvavio.Menu;
import telvavio.RM;

/**
 * Job 5: on a new game only stage 1 and its first three missions are open; the briefing names the mission and shows
 * its medal targets, its gift, the best result so far and, with rivals, one rival's remark.
 */
class MissionChoiceTest {

	@Test
	void newGameStagesAndBriefings() throws Exception {
		Map<Integer, String> en = texts("en");
		toMainMenu(0, false);
		key(FIRE); // Missions
		assertEquals(19, Menu.getCurrentMenu());
		for (int i = 0; i < 5; i++) {
			assertEquals(en.get(67 + i), RM.t(Menu.getMenuItemCaption(19, i)));
			assertEquals(i == 0, Menu.getMenuItemEnabled(19, i), "stage " + (i + 1) + " open");
		}
		key(DOWN);
		// Stages 2 to 5 are items 1 to 4, all closed, so DOWN lands on item 5.
		assertEquals(5, selected(), "DOWN skips the closed stages to Back");
		key(DOWN);
		key(FIRE);

		assertEquals(1, Menu.getCurrentMenu());
		assertEquals(en.get(134), RM.t(Menu.getMenuCaption(1)));
		int[] types = { 150, 151, 152, 153, 156, 150 }; // lap race, time trial, rush, hunt, duel, lap race
		for (int m = 0; m < 6; m++) {
			assertEquals((m + 1) + ". " + en.get(types[m]), RM.t(Menu.getMenuItemCaption(1, m)));
			assertEquals(m < 3, Menu.getMenuItemEnabled(1, m), "mission " + m + " open");
		}
		key(UP);
		// Item 6 is the first after the six missions.
		assertEquals(6, selected(), "from the first mission UP wraps to Back");
		key(UP);
		assertEquals(2, selected(), "UP skips the closed missions");

		key(UP);
		key(FIRE); // mission 1: a time trial, alone
		assertEquals(9, Menu.getCurrentMenu());
		// Text 17 with texts 90 and 206 filled in is what a mission with no best result shows.
		String best = en.get(17).replace("%1", en.get(90)).replace("%2", en.get(206));
		assertEquals(String.join(" ", en.get(159), medals(en, 1, true), en.get(101), best), screenText());
		shot("briefing-1");

		key(RIGHT_SOFT);
		assertEquals(1, Menu.getCurrentMenu());
		assertEquals(1, selected(), "back on the mission");
		key(UP);
		key(FIRE); // mission 0: a lap race against three rivals
		String text = screenText();
		String start = String.join(" ", en.get(158), medals(en, 0, false), en.get(101), best) + " ";
		// Only the start is fixed. The rival and the remark vary, so the rest is checked against
		// every pair.
		assertTrue(text.startsWith(start), text);
		String rival = text.substring(start.length());
		boolean known = false;
		for (int name = 72; name <= 74; name++) { // the first three rivals of the mission: Rusty, Dolores, Max
			for (int remark = 226; remark <= 229; remark++) { // remarks before the race
				known |= rival.equals(en.get(20).replace("%1", en.get(name)).replace("%2", en.get(remark)));
			}
		}
		assertTrue(known, rival);
		shot("briefing-0");
	}

	/** Var text 4 with the bronze, silver and gold thresholds of the mission, as times or as places. */
	private static String medals(Map<Integer, String> en, int mission, boolean times) {
		String s = en.get(4).replace("\n", " ");
		for (int i = 0; i < 3; i++) {
			// Columns 7 to 9 of table 231 hold the bronze, silver and gold targets.
			int v = RM.getValue(231, mission, 7 + i);
			s = s.replace("%" + (i + 1), times ? time(v) : en.get(90 - v)); // places: 89 1st, 88 2nd, 87 3rd
		}
		return s;
	}
}
