package com.ixtatec.FourWheelX2D;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import game.Game;
import game.ICar;
import game.Car;
import telvavio.GCanvas;
import telvavio.Menu;
import telvavio.math3D.Point3D;

/**
 * A player's hands on the arrow keys: steers the player's buggy with LEFT and RIGHT towards the next
 * waypoint of the track (or the checkpoint, or the flagged buggy, as the direction arrow shows), while
 * auto-accelerate does the throttle.
 */
public final class Driver {
	private Driver() {
	}

	/**
	 * Reads a static field, private ones too. Any reflection failure becomes an AssertionError
	 * that fails the test.
	 */
	public static Object get(Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static ICar car() {
		return (ICar) get(Game.class, "playerCar");
	}

	/** the next waypoint, kept from one call to the next */
	private static int waypoint, lap;

	/**
	 * Squared distance in long, so large coordinate differences cannot overflow an int.
	 */
	private static long distance(int[] p, int x, int y) {
		return (long) (p[0] - x) * (p[0] - x) + (long) (p[1] - y) * (p[1] - y);
	}

	/** Drives until the race is over (the game leaves mode 2) or the frames run out; returns the frames driven. */
	public static int drive(int maxFrames) {
		return drive(maxFrames, () -> false);
	}

	/** Drives as {@link #drive(int)}, but stops as soon as the condition, asked after each frame, holds. */
	public static int drive(int maxFrames, BooleanSupplier until) {
		int held = 0;
		int frames = 0;
		int stuck = 0;
		// Menu 32, a pick-up's message, pauses the race, so the loop keeps going to dismiss it.
		while ((Menu.getMode() == 2 || Menu.getCurrentMenu() == 32) && frames < maxFrames) {
			if (Menu.getMode() != 2) {
				Player.key(Player.LEFT_SOFT); // a pick-up's message: OK resumes the race
				// No frame is counted for dismissing a message.
				continue;
			}
			ICar car = car();
			int x = car.getWorldPositionX() >> 10;
			int y = car.getWorldPositionY() >> 10;
			int[] target;
			if (!Game.isInGame() || car.getCurrentLap() != lap) {
				waypoint = 0; // the game sends the opponents back to waypoint 0 on a new lap, too
				lap = car.getCurrentLap();
			}
			if (car.getAiState() == 2) {
				target = Game.queryWaypoint(5, car, -1).clone();
			} else if (((Boolean) get(Game.class, "waypointsAvailable")).booleanValue()) {
				target = Game.queryWaypoint(2, car, waypoint).clone();
				int[] next = Game.queryWaypoint(2, car, waypoint + 1);
				// reached, or passed by: the next one is nearer
				if (target[0] != Integer.MIN_VALUE && (distance(target, x, y) < 66 * 66
						|| next[0] != Integer.MIN_VALUE && distance(next, x, y) < distance(target, x, y))) {
					waypoint++;
				}
			} else {
				target = Game.queryWaypoint(3, car, car.getCurrentCheckpoint()).clone();
			}
			int key = 0;
			if (target[0] != Integer.MIN_VALUE) {
				Point3D ay = ((Car) car).getLocalRotation().ay;
				int dx = target[0] - x;
				int dy = target[1] - y;
				// cross / len is the heading length times the sine of the angle to the target,
				// whatever the distance. Within ±120 the wheel stays straight.
				long cross = (long) ay.x * dy - (long) ay.y * dx;
				// The +1 keeps len above zero when the buggy sits on the target.
				long len = (long) Math.sqrt((double) dx * dx + (double) dy * dy) + 1;
				if (cross / len > 120) {
					key = Player.RIGHT;
				} else if (cross / len < -120) {
					key = Player.LEFT;
				}
			}
			// stuck against something: back off, wheels the other way
			stuck = Game.isInGame() && car.getSpeed() < 400 ? stuck + 1 : Math.max(0, stuck - 1);
			// After 12 slow frames it reverses with the wheel turned the other way. After 36 it
			// lets go of reverse and the count starts again.
			if (stuck > 12) {
				key = key == Player.LEFT ? Player.RIGHT : Player.LEFT;
				Player.display().keyPressed(Player.DOWN);
				if (stuck > 36) {
					stuck = 0;
					Player.display().keyReleased(Player.DOWN);
				}
			}
			if (key != held && held != 0) {
				Player.display().keyReleased(held);
			}
			if (key != 0) {
				Player.display().keyPressed(key); // again each frame: the game clears its keys on menu and mode changes
			}
			held = key;
			int f = GCanvas.getGlobalFrameCount();
			Player.frames(1);
			// Counts the frames the game actually advanced, which can be more than one per call.
			frames += GCanvas.getGlobalFrameCount() - f;
			if (until.getAsBoolean()) {
				break;
			}
		}
		if (held != 0) {
			Player.display().keyReleased(held);
		}
		Player.display().keyReleased(Player.DOWN);
		return frames;
	}
}
