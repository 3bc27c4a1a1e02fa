/*
 * Simulates one race car as five point particles, four wheels and a body, joined by ten sticks,
 * and drives it from either player input or its own waypoint-following AI. steer turns input into
 * a wheel angle and driving forces; its javadoc asks for it to run before step. step integrates
 * the particles with Verlet motion, drag and gravity. satisfy restores stick lengths and pushes
 * particles out of the ground and back inside the map, and postStep rebuilds position, speed,
 * heading and bounds from the particles. Collision methods share cached per-frame centres and a
 * look-ahead whisker point that the AI steer() reads. Coordinates are fixed point with 10
 * fractional bits, so x >> 10 is a terrain cell.
 */
package game;

import javax.microedition.lcdui.Graphics;

import telvavio.GCanvas;
import telvavio.RM;
import telvavio.math3D.Point3D;
import telvavio.math3D.Rotation;
import telvavio.midp20.PolyMapper;

public class Car implements ICar
{
	/**
	 * Stays -1 until setType; updatePhysicsParams copies from offset type * 13, so calling it with
	 * -1 throws on the negative array offset.
	 */
	private int type = -1;
	private int character;

	/** collision points */
	private int[][] parts;
	/** physics parameters */
	private int[] physics;

	/**
	 * Spawn point in fixed-point world units; initSystem moves the particles, built around the
	 * origin, to this point.
	 */
	private int respawnX;
	private int respawnY;

	/**
	 * Average of the four wheel particles, rows 0 to 3, refreshed by postStep; the body particle
	 * is not included.
	 */
	private int worldPositionX;
	private int worldPositionY;
	private int worldPositionZ;

	/**
	 * Same average over the previous Verlet positions, so current minus old is the last step's
	 * movement.
	 */
	private int worldPositionOldX;
	private int worldPositionOldY;
	private int worldPositionOldZ;

	/**
	 * Planar length of the last step's movement, from postStep; it lengthens the whisker and
	 * lowers the steering limit.
	 */
	private int speed;
	private int time;
	private boolean finished;
	private int nitros;
	private int nitro;
	/**
	 * Force multiplier out of 1024; step raises anything below 600 to 600 whenever it applies
	 * driving force, and exactly 1024 leaves the force unscaled.
	 */
	private int handyCap;

	/**
	 * Driving input stored by steer; step multiplies engine power by it.
	 */
	private int accelerating;
	private boolean handBraking;

	/** cached steering while avoiding, 0 when not yet chosen */
	private int avoidingSteerDirection;

	/**
	 * Last step's movement projected onto the heading axis ay; its sign tells which way along ay
	 * the car rolls.
	 */
	private int velocity;

	private int cruiseInfo;

	/** how long until respawn */
	private int respawn;

	/** drawing */
	private int objWheel;
	private int objCarbody;

	/**
	 * Body frame rebuilt from particles 1, 2 and 3: ax runs from 2 to 3, ay from 2 to 1, and az is
	 * their cross product.
	 */
	private final Rotation localRotation = new Rotation();
	/**
	 * Body frame turned about Z by the current steering angle; used for the forces and drawing of
	 * particles 0 and 1.
	 */
	private final Rotation wheelRotation = new Rotation();

	/**
	 * Last frame number for which updateCollisionData recomputed its cache; -1 makes the next call
	 * recompute.
	 */
	private int collisionFrame;
	/**
	 * Two collision spheres, each the mean of the world position and two particles: index 0 uses
	 * particles 0 and 1, index 1 uses 3 and 2.
	 */
	private final Point3D[] colCenter = new Point3D[2];

	/**
	 * Maps a collision centre to the particles it pushes; between two cars, entries at the same k
	 * are paired.
	 */
	private static final int COLTABLE[][] = { { 0, 1 }, { 3, 2 } };

	/**
	 * Ten constraints of three ints: particle a, particle b and the squared rest length shifted
	 * right by 10; built once and kept across respawns.
	 */
	private int[] sticks;

	/**
	 * screenBounds and bodyBounds are filled during onDraw and end in cells with a 2-cell margin.
	 */
	private int screenBounds[] = new int[4];
	private int bodyBounds[] = new int[4];
	/**
	 * worldBounds and estimatedScreenBounds are filled by postStep, so a screen estimate exists
	 * before anything is drawn.
	 */
	private int worldBounds[] = new int[4];
	private int estimatedScreenBounds[] = new int[4];

	private int rank;

	private int aiState;
	private int aiSteerDirection;
	private int aiAcceleration;

	private int currentWaypoint;
	/**
	 * One-slot output of getSteeringTo; aiSteerTracking reads the last projection from it to judge
	 * how sharp the turn is.
	 */
	private final int steerData[] = new int[1];

	private int currentCheckpoint;
	private int currentLap;
	private int score;
	private boolean flagged;
	private int playerCollisions;
	private int obstacleCollisions;

	/**
	 * True when the current location's bit is set in physics[9]; step then uses physics[10] to
	 * [12] for power and drag.
	 */
	private boolean onPreferredTerrain;

	/**
	 * Only the collision centre points are allocated here; particles and sticks are built later by
	 * initSystem.
	 */
	public Car()
	{
		for (int i = 0; i < colCenter.length; i++)
			colCenter[i] = new Point3D();
	}

	/**
	 * initializes car structures for a specific car type
	 * @param type car type
	 */
	public void setType(int type)
	{
		// The wheel object is the same for every type, while the body object comes from column 2
		// of the type's row in table 230.
		this.type = type;

		objCarbody = RM.getValue(230, type, 2);
		objWheel = 8;
	}

	public void updatePhysicsParams()
	{
		// Table 230 holds 13 ints per car type; the code reads 4 as power, 5 as mass, 6 and 7 as
		// forward and lateral drag, 8 as drive mode, 9 as a location bitmask and 10 to 12 as power
		// and drags on matching terrain.
		int[] ints = RM.getInts(230);
		physics = new int[13];
		System.arraycopy(ints, type * 13, physics, 0, 13);

		// Example: currentLocation 2 tests bit value 4 of physics[9].
		onPreferredTerrain = (physics[9] & (1 << Game.currentLocation)) != 0;
	}

	private Point3D respawnDirection = new Point3D(Point3D.Y);

	/**
	 * sets the direction the vehicle faces when it is (re)spawned
	 */
	public void setRespawnDirection(int x, int y, int z)
	{
		respawnDirection.set(x, y, z);
	}

	public void reset()
	{
		// Resets race progress and AI state only; particles, the running boost and the respawn
		// timer are left to initSystem and satisfy.
		aiState = 1;

		avoidingSteerDirection = 0;

		currentWaypoint = 0;
		currentCheckpoint = 0;
		currentLap = 0;

		// One nitro charge per race; steer spends it and step burns the boost down.
		nitros = 1;
		time = 0;
		score = 0;

		flagged = false;
		playerCollisions = 0;
		obstacleCollisions = 0;

		cruiseInfo = 0;
		velocity = 0;
		finished = false;
	}

	/** needs knowledge of the location to work properly */
	public void initSystem()
	{
		// Cancels any running boost, which also happens on every respawn because step calls
		// initSystem.
		nitro = 0;

		updatePhysicsParams();

		// Needs respawnX and respawnY already set, since the heading is aimed from that cell
		// toward the AI target.
		lookAtTarget();

		wheelRotation.setIdentity();

		// The spawn frame has up along Z and ay opposite the respawn direction; ax comes from the
		// cross product and orthoNormalize corrects any non-perpendicular input.
		localRotation.az.set(Point3D.Z);
		localRotation.ay.set(-respawnDirection.x, -respawnDirection.y, -respawnDirection.z);
		localRotation.ax.cross(localRotation.ay, localRotation.az);
		localRotation.orthoNormalize();

		initParticles(); // this one needed when respawning

		// when respawned, no need to recreate sticks
		if (sticks == null)
		{
			// 5 * 6 = 30 ints, room for ten sticks of three ints each.
			sticks = new int[5 * 6];
			int k = 0;
			for (int n = 0; n < 5 * 2; n++)
			{
				// Table 99 lists the particle index pair joined by each stick.
				int a = RM.getValue(99, n, 0);
				int b = RM.getValue(99, n, 1);

				int[] pa = parts[a];
				int[] pb = parts[b];

				long dx = pb[0] - pa[0];
				long dy = pb[1] - pa[1];
				long dz = pb[2] - pa[2];
				// Squared length that is never square-rooted, because satisfy works with squared
				// lengths too. Example: an edge of 2 cells has dx 2048, giving 4194304 >> 10 =
				// 4096.
				int restLen = (int) ((dx * dx + dy * dy + dz * dz) >> 10);

				sticks[k++] = a;
				sticks[k++] = b;
				sticks[k++] = restLen;
			}
		}

		// move shifts current and previous positions alike, so the translation adds no velocity.
		move(respawnX, respawnY, 0);

		// Takes the highest terrain cell under any particle so none starts below the ground; the
		// particles keep their local height offsets on top of it.
		int maxHeight = Integer.MIN_VALUE;
		for (int p = 0; p < 5; p++)
		{
			// place the car in the air to simulate falling on the terrain
			int cx = parts[p][0] >> 10;
			int cy = parts[p][1] >> 10;
			int h = noHeightQueries ? 0 : Game.getTerrainHeight(cx, cy);
			if (h > maxHeight)
				maxHeight = h;
		}
		// Heights are in cells, so they are shifted back to fixed point before lifting.
		move(0, 0, maxHeight << 10);

		// update internal dependencies
		postStep(0);
		// Frame 0 resets the cache sentinel, so centres and whiskers are recomputed for the new
		// position; flag 0 in postStep spawns no effects.
		updateCollisionData(0);
	}

	/**
	 * initializes particles (cloth model)
	 */
	public void initParticles()
	{
		Point3D tmp0 = Point3D.tmp0;
		// Each particle row holds 0-2 current position, 3-5 previous position, 6-8 pending force,
		// 9-11 forward axis, 12-14 sideways axis and 15 height over terrain; rows 0 to 3 are
		// wheels and row 4 is the body.
		parts = new int[5][16];

		for (int i = 0; i < 5; i++)
		{
			int[] part = parts[i];

			// Table 98 gives local offsets, scaled by 1330 into fixed point and rotated into the
			// spawn heading.
			tmp0.set(RM.getValue(98, i, 0) * 1330, RM.getValue(98, i, 1) * 1330, RM.getValue(98, i, 2) * 1330);

			localRotation.transform(tmp0);

			// Previous equals current, so the first Verlet step starts from rest.
			part[0] = part[3] = tmp0.x;
			part[1] = part[4] = tmp0.y;
			part[2] = part[5] = tmp0.z;
		}

		// Marks the body above the ground so onDraw sorts it last before satisfy has measured any
		// height; wheel heights start at 0, which step treats as grounded.
		parts[4][15] = 1;
	}

	/** the direction the car is facing after race start */
	private void lookAtTarget()
	{
		int[] target = null;

		// Each AI state uses a different waypoint query; any other state keeps the default
		// heading.
		switch (aiState)
		{
			case 1:
				target = Game.queryWaypoint(3, this, currentCheckpoint);
				break;
			case 2:
				target = Game.queryWaypoint(5, this, -1);
				break;
			case 3:
				target = Game.queryWaypoint(0, this, -1);
				break;
			default:
				break;
		}

		// Integer.MIN_VALUE in the first slot means the query found no target.
		if (target != null && target[0] != Integer.MIN_VALUE)
		{
			int cellX = respawnX >> 10;
			int cellY = respawnY >> 10;

			int dx = cellX - target[0];
			int dy = cellY - target[1];

			// find the homing vector
			dx <<= 5;
			dy <<= 5;

			// The result (target - cell) * 32 points from the spawn cell toward the target.
			// Example: a target 3 cells east gives x = 96.
			respawnDirection.x = -dx;
			respawnDirection.y = -dy;
			respawnDirection.z = 0;
		}
		else
		{
			respawnDirection.set(Point3D.Y);
		}
	}

	private static final int[] shadowBounds = new int[4];

	/** draws the shadow cast by this car onto the ground */
	private final void castShadow(Graphics graphics)
	{
		// for slight shadow overlap
		final int SHADOW_YOFFSET = 6;

		// Corners are gathered in screen cells into the shared GCanvas point buffers, which each
		// call overwrites.
		RM.setRectEmpty(shadowBounds);

		int pointIndex = 0;
		int[] xPoints = GCanvas.xPoints;
		int[] yPoints = GCanvas.yPoints;

		Point3D dir = localRotation.ay;
		// Four times the heading axis stretches the shadow ahead of parts 0 and 1 and behind parts
		// 2 and 3.
		int dirX = dir.x << 2;
		int dirY = dir.y << 2;
		int dirZ = dir.z << 2;

		for (int partIndex = 0; partIndex < 4; partIndex++)
		{
			int[] part = parts[partIndex];

			// The fixed offset adds 6 cells to both x and y of every corner.
			int px = ((part[0] + (partIndex <= 1 ? +dirX : -dirX)) >> 10) + SHADOW_YOFFSET;
			int py = ((part[1] + (partIndex <= 1 ? +dirY : -dirY)) >> 10) + SHADOW_YOFFSET;
			int pz = (part[2] + (partIndex <= 1 ? +dirZ : -dirZ)) >> 10;

			if (noHeightQueries)
			{
				// Without terrain, the height is folded into the same diagonal the slide below
				// uses, landing the point at z 0.
				px += pz;
				py += pz;
				pz = 0;
			}
			else
			{
				// slide the point diagonally until it reaches the terrain
				while (pz > Game.getTerrainHeight(px, py))
				{
					// Example: a point 5 cells above flat ground at height 0 slides 3 times and
					// ends at z -1.
					px += 2;
					py += 2;
					pz -= 2;
				}
			}

			// @see onDraw()
			int screenY = (py >> 1) - pz;

			int sx = px >> 0;
			int sy = screenY >> 0;

			RM.expandRect(shadowBounds, sx, sy);

			// Points go back to fixed point for GCanvas.fillPolygon.
			xPoints[pointIndex] = sx << 10;
			yPoints[pointIndex] = sy << 10;
			pointIndex++;
		}

		// draw shadow
		GCanvas.fillPolygon(xPoints, 0, yPoints, 0, 4, 0x0a0a0a);
	}

	private static final int[] camDistances = new int[5];
	private static final int[] drawingOrder = new int[5];

	@Override
	public final void onDraw(Graphics graphics)
	{
		// The shadow is drawn first so the wheels and body cover it.
		castShadow(graphics);

		Point3D tmp3 = Point3D.tmp3;

		tmp3.set(worldPositionX, worldPositionY, worldPositionZ);

		RM.setRectEmpty(screenBounds);
		RM.setRectEmpty(bodyBounds);

		for (int i = 0; i < 5; i++)
		{
			drawingOrder[i] = i;

			// Each part's world y is its sort key; GCanvas.selectionSort reorders drawingOrder by
			// these keys.
			camDistances[i] = parts[i][1];
		}

		// draw body last
		if (parts[4][15] > 0 || noHeightQueries)
			camDistances[4] = Integer.MAX_VALUE;

		// camDistances and drawingOrder are static scratch arrays shared by all cars; the body
		// sorts among the wheels only when heights are queried and parts[4][15] is 0 or less.
		GCanvas.selectionSort(camDistances, drawingOrder);

		// rotate polys around the origin, draw clipped and add to this vehicle polyVector
		final int offX;
		final int offY;
		{
			int worldPositionX = this.worldPositionX;
			// The car centre is projected like the shadow: half of y minus z.
			int worldPositionY = (this.worldPositionY >> 1) - this.worldPositionZ;

			offX = worldPositionX >> 10;
			offY = worldPositionY >> 10;
		}

		final int OFFSET = 48;

		// coordinate mapper state
		PolyMapper.clear();
		// The PolyMapper origin sits 48 cells up and left of the car centre, and drawBuffer is
		// given the same origin.
		PolyMapper.setOffset(offX - OFFSET, offY - OFFSET);

		for (int orderIndex = 0; orderIndex < 5; orderIndex++)
		{
			int partIndex = drawingOrder[orderIndex];

			int[] part = parts[partIndex];

			tmp3.set(part[0], part[1], part[2]);

			if (partIndex == 4)
			{
				// Game.drawObject grows bodyBounds, which is merged into the car's screen bounds
				// before both are turned into cells.
				Game.drawObject(graphics, objCarbody, localRotation, tmp3, bodyBounds);

				RM.expandRect(screenBounds, bodyBounds);

				// relative to the center
				RM.shiftRight(bodyBounds, 10);
				RM.inflateRect(bodyBounds, 2);

				// Flushes the mapped body polygons inside the body's cell rectangle padded by 2.
				PolyMapper.drawBuffer(graphics, offX - OFFSET, offY - OFFSET, bodyBounds);
			}
			else if (type != 7)
			{
				// car type 7 is drawn without wheels
				Rotation rotation = localRotation;

				// Parts 0 and 1 show the steering angle; parts 2 and 3 follow the body frame.
				if (partIndex == 0 || partIndex == 1)
					rotation = wheelRotation;

				Game.drawObject(graphics, objWheel, rotation, tmp3, screenBounds);
			}
		}

		// screenBounds in screen coordinates
		RM.shiftRight(screenBounds, 10);
		// The caller reads the result through getScreenBounds.
		RM.inflateRect(screenBounds, 2);
	}

	/**
	 * Moves current and previous positions together so no velocity is gained; needs the rows built
	 * by initParticles.
	 */
	public final void move(int dx, int dy, int dz)
	{
		int count = parts.length;
		for (int p = 0; p < count; p++)
		{
			int[] part = parts[p];
			part[0] += dx;
			part[1] += dy;
			part[2] += dz;
			part[3] += dx;
			part[4] += dy;
			part[5] += dz;
		}
	}

	/** when set, terrain heights are not queried */
	public boolean noHeightQueries;

	/**
	 * AI input is chosen from scratch each call: the three outputs are cleared, then a straight
	 * whisker lets the aiState routine decide while a bent whisker overrides it.
	 */
	public final void steer()
	{
		aiSteerDirection = 0;
		aiAcceleration = 0;
		handBraking = false;

		final int cellX = worldPositionX >> 10;
		final int cellY = worldPositionY >> 10;

		// updateCollisionData sets both whisker points equal and only checkWhiskerCollision moves
		// the Col pair, so a mismatch means something lies ahead.
		if (whiskerX == whiskerColX && whiskerY == whiskerColY)
		{
			if (aiState == 1)
				aiSteerTracking(cellX, cellY);

			if (aiState == 2)
				aiSteerHoming(cellX, cellY);

			if (aiState == 3)
				aiSteerAvoiding(cellX, cellY);
		}
		else
		{
			// whisker hit something, steer towards the deflected whisker point
			int dx = (whiskerColX >> 10) - cellX;
			int dy = (whiskerColY >> 10) - cellY;

			aiSteerDirection = getSteeringTo(steerData, dx, dy);
			// Drives with -1 only while speed is below 2048, so the car approaches the bent point
			// slowly.
			aiAcceleration = speed < 2048 ? -1 : 0;
		}

		// The AI goes through the same steer path as player input, with nitro never requested.
		steer(aiSteerDirection, aiAcceleration, handBraking, false);
	}

	private void aiSteerAvoiding(final int cellX, final int cellY)
	{
		// Query 0 gives the point to keep away from, in cells.
		int[] target = Game.queryWaypoint(0, this, -1);

		int tx = target[0];
		int ty = target[1];

		if (tx != Integer.MIN_VALUE)
		{
			int dx = cellX - tx;
			int dy = cellY - ty;

			int dist = GCanvas.fastLength2D(dx, dy);

			// Within 4 << 14 = 65536 the car steers along cell minus target, that is away from it;
			// farther out it wanders to random points.
			if (dist < 4 << 14)
			{
				// avoid map edges, find the homing vector
				int withinSteeringBounds;

				// Bits from isWithinSteeringBounds: 1 or 4 flip x, 2 or 8 flip y.
				if ((withinSteeringBounds = isWithinSteeringBounds()) != 0)
				{
					// turn back towards the inside of the map
					if ((withinSteeringBounds & 1) != 0 || (withinSteeringBounds & 4) != 0)
						dx = -dx;

					if ((withinSteeringBounds & 2) != 0 || (withinSteeringBounds & 8) != 0)
						dy = -dy;
				}

				aiSteerDirection = getSteeringTo(steerData, dx, dy);
			}
			else
			{
				// pick a random position inside the map
				if (avoidingSteerDirection == 0 || (collisionFrame & 15) == 0)
				{
					// A new random point is drawn only when none is cached or on every 16th
					// collision frame, so the heading holds in between. Example: frame 32 picks
					// again, frame 33 reuses.
					int[] carBounds = Game.carBounds;
					int rx = GCanvas.getRandom(carBounds[0], carBounds[2]);
					int ry = GCanvas.getRandom(carBounds[1], carBounds[3]);

					// The random point is in fixed point, so it is shifted to cells before
					// subtracting.
					avoidingSteerDirection = getSteeringTo(steerData, (rx >> 10) - cellX, (ry >> 10) - cellY);
				}

				aiSteerDirection = avoidingSteerDirection;
			}

			// Whenever a target exists, avoiding drives with -1.
			aiAcceleration = -1;
		}
	}

	private void aiSteerHoming(final int cellX, final int cellY)
	{
		int[] target = Game.queryWaypoint(5, this, -1);

		int tx = target[0];
		int ty = target[1];

		if (tx != Integer.MIN_VALUE)
		{
			// find the homing vector
			int dx = tx - cellX;
			int dy = ty - cellY;

			aiSteerDirection = getSteeringTo(steerData, dx, dy);

			// Drives only while farther than 32 cells, since 32 * 32 = 1024; closer in, it keeps
			// steering without drive.
			if (dx * dx + dy * dy > 1024)
				aiAcceleration = -1;
		}
	}

	private void aiSteerTracking(final int cellX, final int cellY)
	{
		int[] target;

		// With waypoints the car follows its own currentWaypoint; otherwise it aims straight at
		// its current checkpoint.
		if (Game.waypointsAvailable)
			target = Game.queryWaypoint(2, this, currentWaypoint);
		else
			target = Game.queryWaypoint(3, this, currentCheckpoint);

		int tx = target[0];
		int ty = target[1];

		if (tx != Integer.MIN_VALUE)
		{
			// find the homing vector
			int dx = tx - cellX;
			int dy = ty - cellY;

			// Within 66 cells the target counts as reached: the index advances and no steering or
			// drive is given this frame; in checkpoint mode the advanced index is not read.
			if (dx * dx + dy * dy < 66 * 66)
			{
				currentWaypoint++;
			}
			else
			{
				aiSteerDirection = getSteeringTo(steerData, dx, dy);

				// Chooses 1 when speed times the sideways projection exceeds 6000 and velocity is
				// positive, else -1. Example: speed 12000 and dot 600 give 7031, so 1.
				if (Math.abs(speed * steerData[0] >> 10) > 6000 && velocity > 0)
					aiAcceleration = 1;
				else
					aiAcceleration = -1;
			}
		}
		else
		{
			// Without a target the car only hand-brakes.
			handBraking = true;
		}
	}

	/**
	 * 0 - yes (inside the world) <br>
	 * 1 - west <br>
	 * 2 - north <br>
	 * 3 - west north <br>
	 * 4 - east <br>
	 * 5 - nonsense <br>
	 * 6 - east north <br>
	 * 7 - nonsense <br>
	 * 8 - south <br>
	 */
	private int isWithinSteeringBounds()
	{
		// The steering zone is carBounds shrunk by 128 cells on every side; x and y are tested
		// independently and their bits combine.
		int[] carBounds = Game.carBounds;

		int minX = carBounds[0] + (128 << 10);
		int maxX = carBounds[2] - (128 << 10);
		int minY = carBounds[1] + (128 << 10);
		int maxY = carBounds[3] - (128 << 10);

		int result = 0;

		if (worldPositionX < minX)
			result |= 1;
		else if (worldPositionX > maxX)
			result |= 4;

		if (worldPositionY < minY)
			result |= 2;
		else if (worldPositionY > maxY)
			result |= 8;

		return result;
	}

	/**
	 * steer the car so that it points to the given relative x and y
	 * @param out receives the projection onto the right vector, may be null
	 * @param relativeX
	 * @param relativeY
	 * @return steering input, 0 when no steering is needed
	 */
	private final int getSteeringTo(int[] out, final int relativeX, final int relativeY)
	{
		// If fastLength2D gives 0, length2D on the inputs shifted to fixed point is tried; when
		// that is 0 too, the method returns 0.
		int length = GCanvas.fastLength2D(relativeX, relativeY);
		if (length == 0)
			length = GCanvas.length2D(relativeX << 10, relativeY << 10);

		if (length > 0)
		{
			Point3D ax = localRotation.ax;

			// project the desired steering direction onto the right vector to
			// find a factor [-1, 1]
			int dot = (ax.x * relativeX + ax.y * relativeY) / length;

			// steerData gets the raw projection before it becomes a steering step.
			if (out != null)
				out[0] = dot;

			// Both signs use the same formula. Example: dot 512 gives -6 / 2 = -3 and dot -512
			// gives 5 / 2 = 2, because the shift rounds toward negative infinity.
			if (dot < 0)
				return (-(23 * dot) >> 11) / 2;

			if (dot > 0)
				return (-(23 * dot) >> 11) / 2;
		}

		return 0;
	}

	/* accumulated steering, limited depending on speed */
	private int steerFact;

	/**
	 * Apply forces on the car model. Call this before {@link #step()}
	 */
	public final void steer(int steerInput, int accelerating, boolean handBraking, boolean useNitro)
	{
		// Zero input recentres the wheels at once; other input adds twice its value per call.
		if (steerInput == 0)
		{
			steerFact = 0;
		}
		else
		{
			steerFact += steerInput * 2;

			// limit wheel so the car does not steer so fast at large speeds
			int maxSteer = 23 - (speed >> 8);
			// Example: speed 1024 allows 23 - 4 = 19; from speed 1536 on, the floor of 18 applies.
			if (maxSteer < 18)
				maxSteer = 18;

			steerFact = GCanvas.clamp(steerFact, -maxSteer, maxSteer);
		}

		int width = RM.getWidth(101);
		// Tables 101 and 102, read as sin and cos, are centred on width / 2, so steerFact in
		// -23..23 needs tables at least 47 wide.
		int steerIndex = steerFact + (width >> 1);

		int cos = RM.getValue(102, steerIndex);
		int sin = RM.getValue(101, steerIndex);

		int[] part0 = parts[0];
		int[] part1 = parts[1];

		int ayX = localRotation.ay.x;
		int ayY = localRotation.ay.y;

		// rotated
		part0[9] = part1[9] = (cos * ayX - sin * ayY) >> 10;
		// step overwrites these entries from wheelRotation before stepPhysics reads them.
		part0[10] = part1[10] = (cos * ayY + sin * ayX) >> 10;

		// input immediately reflected on the wheels
		wheelRotation.setRotationZ(cos, sin);
		// Wheel frame is the steering turn about Z composed with the body frame, so drawing shows
		// input before step runs.
		wheelRotation.append(localRotation);

		this.accelerating = accelerating;
		this.handBraking = handBraking;

		// A boost starts only when none is burning: 400 drops by 8 per step, lasting 50 steps.
		if (useNitro && nitro == 0 && nitros > 0)
		{
			nitros--;
			nitro = 400;
		}
	}

	public final void step()
	{
		// The countdown from 8 is started by satisfy; reaching exactly 0 rebuilds the car at its
		// current position, and initSystem re-aims it through lookAtTarget.
		if (--respawn == 0)
		{
			respawnX = worldPositionX;
			respawnY = worldPositionY;

			respawnDirection.set(localRotation.ay);
			initSystem();
		}

		int[] part0 = parts[0];
		int[] part1 = parts[1];
		int[] part3 = parts[3];
		int[] part2 = parts[2];
		int[] part4 = parts[4];

		// -- physics and forces

		int forwardDrag = physics[6];
		// Lateral drag scales with the location friction out of 1024; preferred terrain uses fixed
		// values and ignores that friction.
		int lateralDrag = (physics[7] * Game.locationFriction) >> 10;

		if (onPreferredTerrain)
		{
			forwardDrag = physics[11];
			lateralDrag = physics[12];
		}

		Point3D wheelAy = wheelRotation.ay;
		Point3D bodyAy = localRotation.ay;
		Point3D wheelAx = wheelRotation.ax;
		final Point3D bodyAx = localRotation.ax;

		// Each wheel row gets the axes its drag uses: rows 0 and 1 the steered frame, rows 2 and 3
		// the body frame.
		part0[9] = part1[9] = wheelAy.x;
		part0[10] = part1[10] = wheelAy.y;
		part0[11] = part1[11] = wheelAy.z;
		part0[12] = part1[12] = wheelAx.x;
		part0[13] = part1[13] = wheelAx.y;
		part0[14] = part1[14] = wheelAx.z;
		part3[9] = part2[9] = bodyAy.x;
		part3[10] = part2[10] = bodyAy.y;
		part3[11] = part2[11] = bodyAy.z;
		part3[12] = part2[12] = bodyAx.x;
		part3[13] = part2[13] = bodyAx.y;
		part3[14] = part2[14] = bodyAx.z;

		int drive = physics[8];

		Point3D tmp0 = Point3D.tmp0;

		// Power is applied only while part4[15], the body's measured height over the terrain,
		// exceeds 128.
		if (accelerating != 0 && part4[15] > 128)
		{
			// driving force, must be converted to world coordinates
			int power;

			if (onPreferredTerrain)
				power = physics[10];
			else
				power = physics[4];

			int force = accelerating * (power + nitro);
			// The raised value is stored, so handyCap never weakens the car below 600 / 1024.
			// Example: handyCap 800 turns force 1024 into 800.
			if (handyCap < 600)
				handyCap = 600;

			if (handyCap != 1024)
				force = (force * handyCap) >> 10;

			// Drive mode 0 pushes parts 2 and 3 along the body frame, 2 pushes parts 0 and 1 along
			// the wheel frame, and 1 pushes all four.
			if (drive == 0 || drive == 1)
			{
				tmp0.set(0, -force, 0);
				localRotation.transform(tmp0);

				int fx = tmp0.x;
				int fy = tmp0.y;
				int fz = tmp0.z;

				// Only wheels under 32 above the terrain take the force.
				if (part3[15] < 32)
				{
					part3[6] = fx;
					part3[7] = fy;
					part3[8] = fz;
				}

				if (part2[15] < 32)
				{
					part2[6] = fx;
					part2[7] = fy;
					part2[8] = fz;
				}
			}

			if (drive == 2 || drive == 1)
			{
				tmp0.set(0, -force, 0);
				wheelRotation.transform(tmp0);

				int fx = tmp0.x;
				int fy = tmp0.y;
				int fz = tmp0.z;

				if (part0[15] < 32)
				{
					part0[6] = fx;
					part0[7] = fy;
					part0[8] = fz;
				}

				if (part1[15] < 32)
				{
					part1[6] = fx;
					part1[7] = fy;
					part1[8] = fz;
				}
			}
		}

		// stepPhysics consumes and clears these forces, so they must be set again each step.
		stepPhysics(forwardDrag, lateralDrag);

		if (nitro > 0)
		{
			// Example: a fresh 400 reaches 0 after 50 steps; the clamp covers values that are not
			// multiples of 8.
			nitro -= 8;

			if (nitro < 0)
				nitro = 0;
		}
	}

	private void stepPhysics(int forwardDrag, int lateralDrag)
	{
		final int[][] parts = this.parts;
		for (int partIndex = 0; partIndex < 5; partIndex++)
		{
			int[] part = parts[partIndex];

			// The pre-step position becomes the new previous position at the end.
			int oldX, x = oldX = part[0];
			int oldY, y = oldY = part[1];
			int oldZ, z = oldZ = part[2];

			int prevX = part[3];
			int prevY = part[4];
			int prevZ = part[5];

			// verlet step with applied force and gravity
			int dx = x - prevX + part[6];
			int dy = y - prevY + part[7];
			// Gravity is a constant 300 subtracted from z every step.
			int dz = z - prevZ + part[8] - 300;

			// close to the ground
			if (part[15] < 32)
			{
				if (partIndex == 4) // body, equalize forces
				{
					// Movement of a grounded body is cut to a quarter.
					dx >>= 2;
					dy >>= 2;
					dz >>= 2;
				}
				else
				{
					int axX = part[12];
					int axY = part[13];
					int axZ = part[14];

					int ayX = part[9];
					int ayY = part[10];
					int ayZ = part[11];

					// The step is split along the wheel's forward and sideways axes and
					// forwardDrag / 1024 and lateralDrag / 1024 of each part is removed. Example:
					// lateralDrag 1024 cancels all sideways slide, 0 leaves it.
					int fwd = (dx * ayX + dy * ayY + dz * ayZ) >> 10;
					fwd = fwd * forwardDrag >> 10;

					int lat = (dx * axX + dy * axY + dz * axZ) >> 10;
					lat = lat * lateralDrag >> 10;

					int fwdX = ((fwd * ayX)) >> 10;
					int fwdY = ((fwd * ayY)) >> 10;
					int fwdZ = ((fwd * ayZ)) >> 10;

					int latX = ((lat * axX)) >> 10;
					int latY = ((lat * axY)) >> 10;
					int latZ = ((lat * axZ)) >> 10;

					dx -= fwdX + latX;
					dy -= fwdY + latY;
					dz -= fwdZ + latZ;
				}
			}

			// clean up
			part[6] = 0;
			part[7] = 0;
			part[8] = 0;

			// The hand brake halves the horizontal movement of parts 2 and 3 after drag, leaving z
			// alone.
			if (handBraking && (partIndex == 3 || partIndex == 2))
			{
				dx >>= 1;
				dy >>= 1;
			}

			part[0] += dx;
			part[1] += dy;
			part[2] += dz;

			part[3] = oldX;
			part[4] = oldY;
			part[5] = oldZ;
		}
	}

	public final void updateCollisionData(int collisionFrame)
	{
		// Frame 0 always forces a recompute, even after a later frame was seen.
		if (collisionFrame == 0)
			this.collisionFrame = -1;

		// Several collision checks in the same frame share one computation.
		if (collisionFrame > this.collisionFrame)
		{
			this.collisionFrame = collisionFrame;

			// position
			int[] part0 = parts[0];
			int[] part1 = parts[1];

			// Shift binds looser than +, so the world position and both particles are summed
			// before >> 10.
			int cx0 = worldPositionX + part0[0] + part1[0] >> 10;
			int cy0 = worldPositionY + part0[1] + part1[1] >> 10;
			int cz0 = worldPositionZ + part0[2] + part1[2] >> 10;

			// 341 / 1024 is about a third, so the centre is the mean of the three points, back in
			// fixed point. Example: coordinates of 3072 each sum to 9216, >> 10 gives 9, times 341
			// gives 3069.
			int oneThird = 341;
			colCenter[0].set(cx0 * oneThird, cy0 * oneThird, cz0 * oneThird);

			int[] part3 = parts[3];
			int[] part2 = parts[2];

			int cx1 = worldPositionX + part3[0] + part2[0] >> 10;
			int cy1 = worldPositionY + part3[1] + part2[1] >> 10;
			int cz1 = worldPositionZ + part3[2] + part2[2] >> 10;

			colCenter[1].set(cx1 * oneThird, cy1 * oneThird, cz1 * oneThird);

			// The look-ahead grows with speed. Example: speed 1000 gives 25000, about 24 cells.
			whiskerDistance = 16000 + speed * 9;

			// Both whisker points start at the same spot ahead along ay.
			whiskerX = whiskerColX = worldPositionX + (((localRotation.ay.x * whiskerDistance)) >> 10);
			whiskerY = whiskerColY = worldPositionY + (((localRotation.ay.y * whiskerDistance)) >> 10);
		}
	}

	public final void postStep(int flags)
	{
		int[] part0 = parts[0];
		int[] part1 = parts[1];
		int[] part3 = parts[3];
		int[] part2 = parts[2];

		// update world position based on particle system
		worldPositionX = part0[0] + part1[0] + part3[0] + part2[0] >> 2;
		worldPositionY = part0[1] + part1[1] + part3[1] + part2[1] >> 2;
		worldPositionZ = part0[2] + part1[2] + part3[2] + part2[2] >> 2;

		worldPositionOldX = part0[3] + part1[3] + part3[3] + part2[3] >> 2;
		worldPositionOldY = part0[4] + part1[4] + part3[4] + part2[4] >> 2;
		worldPositionOldZ = part0[5] + part1[5] + part3[5] + part2[5] >> 2;

		// Only x and y count, so falling adds nothing to speed.
		int moveX = worldPositionX - worldPositionOldX;
		int moveY = worldPositionY - worldPositionOldY;

		// recover derived stuff
		speed = GCanvas.fastLength2D(moveX, moveY);

		// Must follow the position update; the new ay then feeds the rows of parts 2 and 3 and
		// velocity.
		updateLocalRotation();

		Point3D dir = localRotation.ay;

		// vehicle direction
		part3[9] = part2[9] = dir.x;
		part3[10] = part2[10] = dir.y;
		part3[11] = part2[11] = dir.z;

		// component that is in the direction of the heading
		// indicator of forward acceleration
		velocity = (moveX * dir.x + moveY * dir.y) >> 10;

		// worldBounds covers every particle's x and y, body included, and then becomes cells with
		// a 2-cell margin.
		RM.setRectEmpty(worldBounds);

		for (int partIndex = 0; partIndex < 5; partIndex++)
		{
			int[] part = parts[partIndex];
			// Effects come from parts 2 and 3 only with flag bit 0: the nitro effect while
			// boosting, otherwise dust when speed is between 1024 and 3000 or the part is more
			// than 1024 below the terrain.
			if ((flags & 1) == 1 && (partIndex == 3 || partIndex == 2))
			{
				if (nitro > 0)
					Game.spawnParticle(part[0], part[1], part[2], 6);
				else if (speed < 3000 && speed > 1024 || part[15] < -1024)
					Game.spawnParticle(part[0], part[1], part[2], Game.dustSprite);
			}

			RM.expandRect(worldBounds, part[0], part[1]);
		}

		RM.shiftRight(worldBounds, 10);
		RM.inflateRect(worldBounds, 2);

		// The estimate keeps x and projects y as half y minus the height cell, matching onDraw
		// without drawing.
		estimatedScreenBounds[0] = worldBounds[0];
		estimatedScreenBounds[2] = worldBounds[2];

		int zCell = worldPositionZ >> 10;

		// @see onDraw()
		estimatedScreenBounds[1] = (worldBounds[1] >> 1) - zCell;
		estimatedScreenBounds[3] = (worldBounds[3] >> 1) - zCell;

		RM.shiftRight(estimatedScreenBounds, 0);
	}

	private final void updateLocalRotation()
	{
		int[] part1 = parts[1];
		int[] part3 = parts[3];
		int[] part2 = parts[2];

		int ox = part2[0];
		int oy = part2[1];
		int oz = part2[2];

		// Edges are shifted right by 4 before squaring to keep the products within int range.
		int aX = part3[0] - ox >> 4;
		int aY = part3[1] - oy >> 4;
		int aZ = part3[2] - oz >> 4;

		int bX = part1[0] - ox >> 4;
		int bY = part1[1] - oy >> 4;
		int bZ = part1[2] - oz >> 4;

		// Each edge is scaled by 1024 * 1024 over GCanvas.sqrt of its scaled squared length, so
		// both axes end with a common length.
		int scaleA = 1024 * 1024 / GCanvas.sqrt((aX * aX + aY * aY + aZ * aZ) >> 10);
		int uaX = (aX * scaleA) >> 10;
		int uaY = (aY * scaleA) >> 10;
		int uaZ = (aZ * scaleA) >> 10;

		int scaleB = 1024 * 1024 / GCanvas.sqrt((bX * bX + bY * bY + bZ * bZ) >> 10);
		int ubX = (bX * scaleB) >> 10;
		int ubY = (bY * scaleB) >> 10;
		int ubZ = (bZ * scaleB) >> 10;

		// up vector
		int cX = (uaY * ubZ - uaZ * ubY) >> 10;
		int cY = (uaZ * ubX - uaX * ubZ) >> 10;
		int cZ = (uaX * ubY - uaY * ubX) >> 10;

		Point3D ax = localRotation.ax;
		Point3D ay = localRotation.ay;
		Point3D az = localRotation.az;

		// az is not normalized again, so it is unit only when the two edges are perpendicular.
		ax.x = uaX;
		ax.y = uaY;
		ax.z = uaZ;

		ay.x = ubX;
		ay.y = ubY;
		ay.z = ubZ;

		az.x = cX;
		az.y = cY;
		az.z = cZ;
	}

	public final void satisfy(boolean constrainWheelsToGround)
	{
		final int[][] parts = this.parts;

		int[] sticks = this.sticks;

		final int length = sticks.length;
		// One relaxation pass over all ten sticks; each stick moves both ends by the same amount
		// along itself.
		for (int s = 0; s < length; s += 3)
		{
			int ia = sticks[s];
			int ib = sticks[s + 1];
			int[] a = parts[ia];
			int[] b = parts[ib];
			long restLen = sticks[s + 2];

			long dx = b[0] - a[0];
			long dy = b[1] - a[1];
			long dz = b[2] - a[2];

			// k is 1024 * rest / (current + rest) - 512 on squared lengths: 0 at rest length,
			// positive when compressed so the ends move apart, negative when stretched. Example:
			// current at a quarter of rest gives 819 - 512 = 307.
			long k = (restLen << 10) / (((dx * dx + dy * dy + dz * dz) >> 10) + restLen) - 512;

			long sx = dx * k >> 10;
			long sy = dy * k >> 10;
			long sz = dz * k >> 10;

			a[0] -= sx;
			a[1] -= sy;
			a[2] -= sz;

			b[0] += sx;
			b[1] += sy;
			b[2] += sz;
		}

		// The frame is rebuilt after the sticks move, so the test below uses the corrected up
		// vector.
		updateLocalRotation();

		// vector that is up
		Point3D az = localRotation.az;

		int azX = az.x;
		int azY = az.y;
		int azZ = az.z;

		// car "height" from the ground, check if the body is below the wheels
		int[] body = parts[4];
		// The body's offset from the car centre along az, minus 512, which is half a cell.
		int depth = ((azX * (body[0] - worldPositionX) + azY * (body[1] - worldPositionY) + azZ * (body[2] - worldPositionZ)) >> 10) - 512;

		// negative means inside the ground
		if (depth < 0)
		{
			// lower the car by [az * depth]
			depth >>= 1;

			// Half the shortfall goes to each side. Example: a body level with the centre gives
			// -512, halved to -256; the wheels move 256 along -az and the body 256 along az,
			// separating them by 512.
			int shiftX = azX * depth >> 10;
			int shiftY = azY * depth >> 10;
			int shiftZ = azZ * depth >> 10;

			for (int j = 0; j < 4; j++)
			{
				int[] part = parts[j];
				part[0] += shiftX;
				part[1] += shiftY;
				part[2] += shiftZ;
			}

			int[] bodyPart = parts[4];
			bodyPart[0] -= shiftX;
			bodyPart[1] -= shiftY;
			bodyPart[2] -= shiftZ;
		}

		// check collisions with the terrain
		if (constrainWheelsToGround)
		{
			for (int j = 0; j < 5; j++)
			{
				int[] part = parts[j];

				int px = part[0];
				int py = part[1];
				int pz = part[2];

				final int x = px >> 10;
				final int y = py >> 10;
				// Heights are in cells; shifting to fixed point lets part[15] match the 32 and 128
				// thresholds used elsewhere.
				final int terrainHeight = Game.getTerrainHeight(x, y) << 10;
				final int heightOverTerrain = pz - terrainHeight;

				// distance from the ground
				part[15] = heightOverTerrain;

				if (heightOverTerrain < 0)
				{
					Point3D tmp0 = Point3D.tmp0;
					// The penetration depth is projected onto the unit terrain normal, so on a
					// slope the point is pushed out partly sideways.
					tmp0.set(0, 0, -heightOverTerrain);

					Point3D tmp1 = Point3D.tmp1;
					Game.getTerrainNormalAt(terrainHeight >> 10, x, y, tmp1);
					tmp1.unit();

					// project vector onto normal
					tmp1.scale(tmp1.dot(tmp0));

					part[0] += tmp1.x;
					part[1] += tmp1.y;
					part[2] += tmp1.z;
				}
			}

			// A body within 32 of the ground starts the countdown only if none is running; rising
			// above cancels it with -1.
			if (parts[4][15] < 32)
			{
				// wait for 8 frames here then respawn
				if (respawn < 0)
					respawn = 8;
			}
			else
			{
				respawn = -1;
			}
		}

		// constrain to map
		{
			int[] carBounds = Game.carBounds;
			int minX = carBounds[0];
			int maxX = carBounds[2];

			int minY = carBounds[1];
			int maxY = carBounds[3];

			for (int j = 0; j < 5; j++)
			{
				int[] part = parts[j];
				int px = part[0];
				int py = part[1];

				// Outside the bounds a particle is pulled back a quarter of its overshoot per
				// call. Example: 4096 past minX moves it 1024 back; previous positions stay, so
				// the pull also adds velocity.
				if (px < minX)
					px += minX - px >> 2;
				if (px > maxX)
					px += maxX - px >> 2;

				if (py < minY)
					py += minY - py >> 2;
				if (py > maxY)
					py += maxY - py >> 2;

				part[0] = px;
				part[1] = py;
			}
		}
	}

	/** returns the absolute mass of this car */
	public int getMass()
	{
		// Index 5 of the type's row; checkCollision weighs pushes by it.
		return physics[5];
	}

	@Override
	public int getColCenterX(int index)
	{
		return colCenter[index].x;
	}

	@Override
	public int getColCenterY(int index)
	{
		return colCenter[index].y;
	}

	@Override
	public int getColCenterZ(int index)
	{
		return colCenter[index].z;
	}

	@Override
	public int[] getPart(int index)
	{
		// Live particle row; checkCollision on another car writes into it.
		return parts[index];
	}

	/**
	 * A car never collides with itself; both cars' centres are refreshed for the same frame, so
	 * later pairings in that frame reuse them.
	 */
	public final boolean checkCollision(ICar car, int frame)
	{
		boolean hit = false;

		if (car != this)
		{
			updateCollisionData(frame);
			car.updateCollisionData(frame);

			final int myMass = physics[5];
			final int otherMass = car.getMass();

			final Point3D tmp0 = Point3D.tmp0;

			int centers = colCenter.length;
			for (int a = 0; a < centers; a++)
			{
				for (int b = 0; b < centers; b++)
				{
					tmp0.set(colCenter[a].x - car.getColCenterX(b), colCenter[a].y - car.getColCenterY(b), colCenter[a].z - car.getColCenterZ(b));

					// to get 400
					if (tmp0.checkDistance(400 << 10))
					{
						// checkDistance is a pre-test; the squared length must also be under 400
						// << 10 to count as contact.
						int sqrLength = tmp0.sqrLength();

						if (sqrLength < (400 << 10))
						{
							hit = true;
							// The factor ((400 << 20) / (sq + (400 << 10)) - 512) << 10 is divided
							// by the total mass: (512 << 10) / mass at zero distance, 0 at the
							// contact limit.
							tmp0.scale(((400 << 20) / (sqrLength + (400 << 10)) - 512 << 10) / (myMass + otherMass));

							int n = COLTABLE[a].length;
							for (int k = 0; k < n; k++)
							{
								// Each side moves by the other's mass, so the heavier car moves
								// less. Example: masses 3 here and 1 there move this car one share
								// and the other three.
								int[] mine = parts[COLTABLE[a][k]];
								int[] theirs = car.getPart(COLTABLE[b][k]);
								theirs[0] -= tmp0.x * myMass >> 10;
								theirs[1] -= tmp0.y * myMass >> 10;
								theirs[2] -= tmp0.z * myMass >> 10;

								mine[0] += tmp0.x * otherMass >> 10;
								mine[1] += tmp0.y * otherMass >> 10;
								mine[2] += tmp0.z * otherMass >> 10;
							}
						}
					}
				}
			}
		}

		return hit;
	}

	@Override
	public final boolean checkCollision(int targetX, int targetY, int radius, int frame)
	{
		boolean hit = false;

		updateCollisionData(frame);

		// The reach is 400 << 10 plus the target's squared radius in the same scale; only x and y
		// are compared.
		int limit = (400 << 10) + (radius * radius >> 10);

		for (int c = 0, centers = colCenter.length; c < centers; c++)
		{
			final int cx = colCenter[c].x;
			final int cy = colCenter[c].y;

			final long dx = cx - targetX;
			final long dy = cy - targetY;
			final long dist2 = dx * dx + dy * dy >> 10;

			// to get 400
			if (dist2 < limit)
			{
				hit = true;

				// Same falloff as the other pushes, 512 at the target and 0 at the limit; the two
				// parts move away from the target in x and y only.
				int push = (int) ((limit << 10) / (dist2 + limit) - 512);

				for (int k = 0, n = COLTABLE[c].length; k < n; k++)
				{
					int[] part = parts[COLTABLE[c][k]];
					part[0] += (int) (dx * push >> 10);
					part[1] += (int) (dy * push >> 10);
				}
			}
		}

		return hit;
	}

	/**
	 * whiskerX/Y is the probe point ahead of the car; whiskerColX/Y starts equal and is bent away
	 * by obstacles, which steer() detects.
	 */
	private int whiskerX, whiskerY;
	private int whiskerColX, whiskerColY;
	private int whiskerDistance;

	public final void checkWhiskerCollision(int targetX, int targetY, int radius, int frame)
	{
		updateCollisionData(frame);

		int limit = (400 << 10) + (radius * radius >> 10);

		final int cx = whiskerX;
		final int cy = whiskerY;

		final long dx = cx - targetX;
		final long dy = cy - targetY;
		final long dist2 = dx * dx + dy * dy >> 10;

		if (dist2 < limit)
		{
			// Twice the usual push bends the probe further; several obstacles in one frame add up.
			int push = (int) ((limit << 10) / (dist2 + limit) - 512) << 1;
			whiskerColX += (int) (dx * push >> 10);
			whiskerColY += (int) (dy * push >> 10);
		}
	}

	@Override
	public int getAiState()
	{
		return aiState;
	}

	@Override
	public void setAiState(int aiState)
	{
		// Read by the next AI steer() and by lookAtTarget on respawn.
		this.aiState = aiState;
	}

	@Override
	public int getCruiseInfo()
	{
		return cruiseInfo;
	}

	@Override
	public void setCruiseInfo(int cruiseInfo)
	{
		this.cruiseInfo = cruiseInfo;
	}

	@Override
	public int getCurrentCheckpoint()
	{
		return currentCheckpoint;
	}

	@Override
	public void setCurrentCheckpoint(int currentCheckpoint)
	{
		this.currentCheckpoint = currentCheckpoint;
	}

	@Override
	public int getCurrentLap()
	{
		return currentLap;
	}

	@Override
	public void setCurrentLap(int currentLap)
	{
		this.currentLap = currentLap;
	}

	public void setCurrentWaypoint(int currentWaypoint)
	{
		this.currentWaypoint = currentWaypoint;
	}

	/**
	 * Returns the live array that postStep rewrites.
	 */
	public int[] getEstimatedScreenBounds()
	{
		return estimatedScreenBounds;
	}

	@Override
	public boolean isFinished()
	{
		return finished;
	}

	@Override
	public void setFinished(boolean finished)
	{
		this.finished = finished;
	}

	@Override
	public boolean isFlagged()
	{
		return flagged;
	}

	@Override
	public void setFlagged(boolean flagged)
	{
		this.flagged = flagged;
	}

	@Override
	public void setHandyCap(int handyCap)
	{
		this.handyCap = handyCap;
	}

	@Override
	public int getNitro()
	{
		return nitro;
	}

	public int getNitros()
	{
		return nitros;
	}

	public void setNitros(int nitros)
	{
		this.nitros = nitros;
	}

	public int getObstacleCollisions()
	{
		return obstacleCollisions;
	}

	@Override
	public void setObstacleCollisions(int obstacleCollisions)
	{
		this.obstacleCollisions = obstacleCollisions;
	}

	@Override
	public int getPlayerCollisions()
	{
		return playerCollisions;
	}

	@Override
	public void setPlayerCollisions(int playerCollisions)
	{
		this.playerCollisions = playerCollisions;
	}

	@Override
	public int getRank()
	{
		return rank;
	}

	@Override
	public void setRank(int rank)
	{
		this.rank = rank;
	}

	@Override
	public int getScore()
	{
		return score;
	}

	@Override
	public void setScore(int score)
	{
		this.score = score;
	}

	@Override
	public int[] getScreenBounds()
	{
		return screenBounds;
	}

	public int getSpeed()
	{
		return speed;
	}

	public int getTime()
	{
		return time;
	}

	public void setTime(int time)
	{
		this.time = time;
	}

	@Override
	public int getType()
	{
		return type;
	}

	@Override
	public int getVelocity()
	{
		return velocity;
	}

	@Override
	public int getWorldPositionX()
	{
		return worldPositionX;
	}

	@Override
	public int getWorldPositionY()
	{
		return worldPositionY;
	}

	@Override
	public int getWorldPositionZ()
	{
		return worldPositionZ;
	}

	@Override
	public int getWorldPositionOldX()
	{
		return worldPositionOldX;
	}

	@Override
	public int getWorldPositionOldY()
	{
		return worldPositionOldY;
	}

	@Override
	public int getWorldPositionOldZ()
	{
		return worldPositionOldZ;
	}

	public void setRespawnX(int respawnX)
	{
		this.respawnX = respawnX;
	}

	public void setRespawnY(int respawnY)
	{
		this.respawnY = respawnY;
	}

	public int getCharacter()
	{
		return character;
	}

	public void setCharacter(int character)
	{
		this.character = character;
	}

	/**
	 * Returns the live frame, so changes by the caller reach physics and drawing.
	 */
	public Rotation getLocalRotation()
	{
		return localRotation;
	}

	public Rotation getWheelRotation()
	{
		return wheelRotation;
	}
}
