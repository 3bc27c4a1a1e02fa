package com.ixtatec.FourWheelX2D;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import telvavio.GCanvas;
import telvavio.Menu;
import telvavio.RM;

/**
 * Plays the real MIDlet in MicroEmulator's headless mode, in this JVM, the way a player does: key presses only.
 * One game per JVM (the game keeps its state in statics); surefire forks one JVM per test class.
 */
public final class Player {
	/**
	 * Negative codes are the soft keys and directions; printable keys are passed as their char
	 * value, as in key('0').
	 */
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	private Player() {
	}

	/** Starts the game with the given extra JAD lines ("KEY: value") and in-memory or file RMS. */
	public static void start(String rms, String... jad) throws IOException {
		// Headless reads the JAD properties from a file path, so the lines go into a temporary
		// file.
		File f = File.createTempFile("FourWheelX2D", ".jad");
		f.deleteOnExit();
		try (FileWriter w = new FileWriter(f)) {
			w.write("MIDlet-1: FourWheelX2D,,com.ixtatec.FourWheelX2D.FourWheelX2D\nMIDlet-Name: FourWheelX2D\n"
					+ "MIDlet-Version: 1.0.0\nMIDlet-Vendor: Ixtatec\nMIDlet-Jar-URL: FourWheelX2D.jar\n");
			for (String line : jad) {
				w.write(line + "\n");
			}
		}
		// The system class loader makes the game's statics the same ones this test reads through
		// Menu, Game and RM.
		Headless.main(new String[] { "--resizableDevice", "360", "416", "--appclassloader", "system", "--rms", rms,
				"--propertiesjad", f.getAbsolutePath(), "--logCallLocation", "false", FourWheelX2D.class.getName() });
	}

	/** Starts the game with its record stores in files under home, where a restart finds them again. */
	public static void startOnFiles(Path home) throws IOException {
		// This has to be set before start, because the record stores are placed under user.home.
		System.setProperty("user.home", home.toString()); // where MicroEmulator keeps the record stores
		start("file");
	}

	/**
	 * Restarts the game: runs the test class's main (the second game) in a child JVM on the record stores under home,
	 * and returns what it printed.
	 */
	public static String restart(Path home, Class<?> test, int seconds) throws Exception {
		File log = home.resolve("restart.log").toFile();
		// The child runs on the same java binary and class path, with user.home pointing at the
		// stores written here.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
				test.getName()).redirectErrorStream(true).redirectOutput(log).start();
		boolean ended = p.waitFor(seconds, TimeUnit.SECONDS);
		// The process is killed even after it ended, so a timed-out child never lingers; the log
		// is read afterwards.
		p.destroyForcibly();
		String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		if (!ended) {
			throw new AssertionError("the restarted game did not end: " + out);
		}
		return out;
	}

	/** Starts the game and plays the first run up to the main menu: language, sound prompt, splash screens. */
	public static void toMainMenu(int language, boolean sound, String... jad) throws IOException {
		start("memory", jad);
		firstRun(language, sound);
	}

	/** Plays a first run from the language choice to the main menu. */
	public static void firstRun(int language, boolean sound) {
		// A first run always begins with the language choice, menu 31, then the sound prompt, menu
		// 30.
		waitFor(() -> Menu.getMode() == 1 && Menu.getCurrentMenu() == 31, "language choice");
		for (int i = 0; i < language; i++) {
			key(DOWN);
		}
		key(FIRE);
		waitFor(() -> Menu.getMode() == 1 && Menu.getCurrentMenu() == 30, "sound prompt");
		// DOWN moves to the second answer, which leaves sound off.
		if (!sound) {
			key(DOWN);
		}
		key(FIRE);
		skipSplash();
	}

	/** Presses keys until the last splash screen gives way to the main menu. */
	public static void skipSplash() {
		waitFor(() -> {
			// FIRE is pressed only on splash screens (mode 0), so no key press reaches the main
			// menu.
			if (Menu.getMode() == 0) {
				key(FIRE);
			}
			return Menu.getMode() == 1 && Menu.getCurrentMenu() == 0;
		}, "main menu");
	}

	/** The strings of src/main/res/text.LANG by id, as the packer reads them. */
	public static Map<Integer, String> texts(String lang) throws IOException {
		Map<Integer, String> m = new TreeMap<>();
		for (String line : Files.readAllLines(Paths.get("src/main/res/text." + lang), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				// A line is "id text". An id with no text maps to "", and "\n" escapes become
				// newlines; "12 A\nB" gives 12 → "A", newline, "B".
				int sp = line.indexOf(' ');
				m.put(Integer.valueOf(sp < 0 ? line : line.substring(0, sp)), sp < 0 ? "" : line.substring(sp + 1).replace("\\n", "\n"));
			}
		}
		return m;
	}

	/** Whether the screen shows the colour 0xRRGGBB somewhere in the rectangle. */
	public static boolean shows(int rgb, int x, int y, int w, int h) {
		BufferedImage s = screen();
		for (int j = y; j < y + h; j++) {
			for (int i = x; i < x + w; i++) {
				// The alpha byte is masked off before comparing.
				if ((s.getRGB(i, j) & 0xFFFFFF) == rgb) {
					return true;
				}
			}
		}
		return false;
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, leaving the game a few frames to see it. */
	public static void key(int code) {
		display().keyPressed(code);
		// Two frames between press and release let the game see the key down in at least one
		// frame.
		frames(2);
		display().keyReleased(code);
		frames(2);
	}

	/** Holds a key down for a number of frames. */
	public static void hold(int code, int n) {
		display().keyPressed(code);
		frames(n);
		display().keyReleased(code);
		frames(1);
	}

	/** Waits until the game has drawn n more frames. */
	public static void frames(int n) {
		int end = GCanvas.getGlobalFrameCount() + n;
		// The deadline is 5 s plus 200 ms a frame, 11 s for n = 30. On timeout it returns quietly;
		// waitFor's own deadline reports the failure.
		long deadline = System.currentTimeMillis() + 5000 + 200L * n;
		while (GCanvas.getGlobalFrameCount() < end && System.currentTimeMillis() < deadline) {
			sleep(5);
		}
	}

	public static void waitFor(BooleanSupplier condition, String what) {
		// This waits at most 30 s overall, polling once a frame.
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting for " + what + " (mode " + Menu.getMode() + ", menu "
						+ Menu.getCurrentMenu() + ")");
			}
			frames(1);
		}
	}

	public static BufferedImage screen() {
		return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
	}

	/** Saves the screen as target/screens/NAME.png, for a person to look at. */
	public static void shot(String name) {
		try {
			File dir = new File("target/screens");
			dir.mkdirs();
			ImageIO.write(screen(), "png", new File(dir, name + ".png"));
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The highlighted item of the current menu (for a text screen: the first line shown). */
	public static int selected() {
		return ((Integer) Driver.get(Menu.class, "selectedItem")).intValue();
	}

	/** Moves the highlight down, wrapping round, to the given item of the current menu. */
	public static void select(int item) {
		// At most item count + 1 presses are made, so an item that cannot be reached ends in the
		// error below instead of looping forever.
		for (int i = 0; selected() != item && i <= Menu.getMenuItemCount(Menu.getCurrentMenu()); i++) {
			key(DOWN);
		}
		if (selected() != item) {
			throw new AssertionError("item " + item + " of menu " + Menu.getCurrentMenu() + " cannot be selected");
		}
	}

	/** Types '#' '2' '0' '0' and the cheat key; the '2' is UP in a list, so the highlight is put back afterwards. */
	public static void cheat(char cheat) {
		// -1 outside list mode (1) means there is no highlight to put back.
		int item = Menu.getMode() == 1 ? selected() : -1;
		for (char c : ("#200" + cheat).toCharArray()) {
			key(c);
		}
		if (item >= 0) {
			select(item);
		}
	}

	/** The item of a menu whose target (argument) is the given one, or -1. */
	public static int itemFor(int menu, int target) {
		for (int i = 0; i < Menu.getMenuItemCount(menu); i++) {
			if (Menu.getMenuItemTarget(menu, i) == target) {
				return i;
			}
		}
		return -1;
	}

	/** From the main menu: Missions, the mission's stage, the mission; ends on its briefing (menu 9). */
	public static void openMission(int mission) {
		select(0);
		key(FIRE);
		int stage = 1;
		// The stages are menus 1 to 4. If none lists the mission, itemFor gives -1 and select
		// fails.
		while (stage < 5 && itemFor(stage, mission) < 0) {
			stage++;
		}
		// Stage menu s is item s − 1 of the missions menu.
		select(stage - 1);
		key(FIRE);
		select(itemFor(stage, mission));
		key(FIRE);
		waitFor(() -> Menu.getCurrentMenu() == 9, "briefing");
	}

	/** The lines of the text screen on show, joined by single spaces. */
	public static String screenText() {
		StringBuilder sb = new StringBuilder();
		for (byte[] line : (byte[][]) Driver.get(Menu.class, "textScreenItems")) {
			// The & 0xFF mask reads the byte as an unsigned text id from 0 to 255.
			sb.append(line[0] == -1 ? "" : " " + RM.dt(line[0] & 0xFF)); // -1: an empty line
		}
		return sb.toString().replaceAll("\\s+", " ").trim();
	}

	/** A time of n game ticks (60 ms each) as the game writes it: mm:ss.hh */
	public static String time(int ticks) {
		// For example, 1000 ticks are 60000 ms, giving "01:00.00"; 17 ticks are 1020 ms, giving
		// "00:01.02".
		int ms = ticks * 60;
		return String.format("%02d:%02d.%02d", ms / 60000, ms % 60000 / 1000, ms % 1000 / 10);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is restored so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
