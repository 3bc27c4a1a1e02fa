package game;

import javax.microedition.lcdui.Graphics;

import telvavio.GCanvas;
import telvavio.ISound;
import telvavio.Menu;
import telvavio.RM;
import telvavio.math3D.Point3D;
import telvavio.math3D.Rotation;
import telvavio.midp20.PolyMapper;

public class Game
{
    private static boolean autoAccelerate = false;

    // cars
    private static ICar carPool[];
    private static ICar cars[];
    private static ICar playerCar;
    private static ICar menuBuggy;
    private static int collisionsCar2Car[][] = new int[4][4];
    private static int collisionsCar2Obstacle[] = new int[4];
    private static int drawingOrder[];
    private static int carDistances[];

    // current 2d-coordinates of the map (in world-units)
    private static int currentViewX, currentViewY;
    private static int targetViewX, targetViewY;

    // bounds of the map (screen-units) and car (world-units)
    private static final int mapBounds[] = new int[4];
    public static final int carBounds[] = new int[4];

    // screen container
    private static int halfWidth, halfHeight;
    private static ICircularBuffer backbuffer;

    // scene
    private static RaycastTerrain terrain; // the terrain layer
    private static SpriteLayer sprites;    // the sprite layer

    // particles
    private static int particles[][];
    private static int nextParticle;

    // game messages
    private static int gameMessageSprite;
    private static int gameMessageText;
    private static int gameMessageTime;
    private static int gameMessageTargetY;
    private static int gameMessageY;
    private static boolean gameMessageWaitOneFrame = false;

    // game state
    private static int frameCount;
    private static boolean waitForPlayer = true;

    // 3D-rendering buffers
    private static final int transformedVerts[] = new int[32 * 3];
    private static final int us[] = new int[32];
    private static final int vs[] = new int[32];

    // 3D-rendering helpers
    private static Point3D cameraPosition = new Point3D(0, 1024, 512);
    private static Point3D virtualCamera = new Point3D();
    private static Point3D lightDirection = new Point3D(-1024, 1024, 1024);
    private static Point3D lightTransformed = new Point3D(-1024, 1024, 1024);

    // menu helpers (missions, highscores)
    private static boolean quickPlay;
    private static int quickPlayMissionsUsage;
    private static int numAvailQuickPlayMissions;
    private static int quickPlayMissionsMask;
    private static int defaultQuickPlayMissionsMask;
    private static int currentTrack;
    private static int currentMission;
    private static int preparedMission;
    public static int currentLocation;
    private static int checkpointChanges;
    private static int gameType;
    private static int timerTickAction;
    private static int eventType;
    private static int eventTime;
    private static int eventCountDown;
    private static int goalType;
    private static int checkpointAction;
    private static int lapAction;
    private static int playerCarType;
    private static boolean newHighscorePending;
    // resource IDs
    private static int spawnPointsID;
    private static int wayPointsID;
    private static int collectablesID;
    private static short collectables[];
    private static short spriteMap[];
    private static short spriteMapping[];
    private static int checkPointsID;
    // helpers
    private static int aiHandycap;
    private static final int waypoint[] = new int[2];
    private static int o3dVertices[][];
    private static int o3dNormals[][];
    private static int o3dFaces[][];
    private static int o3dColors[][], o3dColor[];
    private static int o3dUVs[][];
    private static int o3dNumVertices[];
    private static int o3dNumNormals[];
    private static int o3dTextures[];
    private static int o3dStrideVertices;
    private static int portraitEasePositionsX[];
    private static int portraitTargetPositionsY[];
    private static int portraitTargetPositionsX[];
    private static int currentRank;
    private static int currentCharacter;
    private static int gridClassifications[] = new int[4];
    private static int gridQueryResults[];
    private static int collisionGridStrideShift;
    private static short collisionGrid[][];
    private static int spriteGridWidth, spriteGridHeight;
    private static int spriteGridStrideShift;
    private static short spriteGrid[][];
    private static short projectedSpriteY[];
    private static short spriteIDCache[] = new short[32];
    private static final int hudCounterValuesNew[] = new int[7];
    private static final int hudCounterValues[] = new int[7];
    private static final int hudCounterFrames[] = new int[3*5];
    private static int hudRedrawInfo;
    private static int checkpointDistances[];
    private static int hudProgressFact;
    private static boolean setSoftkeysDelayed;
    private static boolean firstFrameDrawn;
    private static int currentBuggyAward;
    private static int gameStartCountdown;
    private static int gameFinishedCountdown;
    static int locationFriction;
    static int dustSprite;
    static boolean waypointsAvailable;
    static int dbgPosY = 128;
    static int dbgStep = 3;

    private Game()
    {
    }

    /*****************************************************************************
     * TIMER
     *****************************************************************************/

    /**
     * initializes the timer.
     */
    private static final void timerInit()
    {
        int timerInit = RM.getValue(39, gameType, 3);

        for (int i = 0, s = cars.length; i < s; i++) {
            ICar car = cars[i];

            // Only setup 2 presets a start time from the mission table; other setups leave the
            // time untouched.
            switch (timerInit) {
                case 2:
                    car.setTime(RM.getValue(231, currentMission, 4));
                    break;
            }
        }
    }

    /**
     * ticks a tick on the timer.
     */
    private static final void timerTick()
    {
        // time actions
        for (int i = 0, s = cars.length; i < s; i++) {
            ICar car = cars[i];

            if (car.isFinished() == true) {
                continue;
            }

            switch (timerTickAction) {
                case 4: // countup
                    car.setTime(car.getTime() + 1);
                    break;

                // Flagged mode adds a point to the flagged car and then falls through to the
                // countdown, so every car in mode 6 also loses time.
                case 6: // flagged
                    if (car.isFlagged() == true) {
                        car.setScore(car.getScore() + 1); // score-points
                    }

                case 5: // countdown
                    car.setTime(car.getTime() - 1);

                 // check for finished (timer ran out)
                 if (car.getTime() <= 0) {
                     // Only the player's finish ends the race; other cars just stop counting.
                     car.setFinished(true);
                     if (car == playerCar) playerFinished();
                 }
                 break;
                default:
                    break;
            }
        }

        // event actions
        if (eventType != 0) {
            // An event fires when the countdown drops below 0. Because restart sets it to 0, that
            // is on the first tick, and then every eventTime + 1 ticks.
            eventCountDown--;

            if (eventCountDown < 0) {
                eventCountDown = eventTime;

                switch (eventType) {
                    case 1: // changing checkpoint
                        // Moves the checkpoint for every car, not only the player.
                        getRandomCheckpoint(playerCar.getCurrentCheckpoint()); // update all cars at once
                        break;

                    default:
                        break;
                }
            }
        }

        updateAIState();
    }

    /**
     * returns the currently flagged buggy.
     *
     * @return the current flagged car
     */
    private static final ICar getFlagged()
    {
        // Returns the first flagged car in index order, or null.
        ICar flagged = null;

        for (int i = 0, s = cars.length; i < s; i++) {
            if (cars[i].isFlagged() == true) {
                flagged = cars[i];
                break;
            }
        }

        return flagged;
    }

    /**
     * updates the ai-state of all cars.
     */
    private static final void updateAIState()
    {
        // These states are used only in tag games: 1 when nobody is flagged, 3 for the flagged car
        // and 2 for the others.
        if (gameType == 5) {
            ICar flagged = getFlagged(); // may be "null"

            for (int i = 0, s = cars.length; i < s; i++) {
                if (flagged == null) {
                    cars[i].setAiState(1);
                } else if (cars[i] == flagged) {
                    cars[i].setAiState(3);
                } else {
                    cars[i].setAiState(2);
                }
            }
        }
    }

	/*****************************************************************************
	 * GAME LOGIC
	 *****************************************************************************/

    /**
     * this is the checkpoint-reached action.
     *
     * @param car the car that reached this point
     */
    private static final void onCheckPoint(ICar car)
    {
        // perform action
        switch (checkpointAction) {
            case 0: // standard: checkpoints have to be reached in correct order
            case 1: // reverse: checkpoints have to be reached in reverse order
                if (checkpointAction == 1) {
                    car.setCurrentCheckpoint(car.getCurrentCheckpoint() - 1);
                } else {
                    car.setCurrentCheckpoint(car.getCurrentCheckpoint() + 1);
                }

                // show message
                if (car == playerCar) {
                    Menu.playSound(54);
                    showGameMessage(-1, 144);
                }
                break;

            case 2: // score: reaching a checkpoint gains a point and moves the checkpoint
                car.setScore(car.getScore() + 1);
                // The new checkpoint applies to all cars.
                getRandomCheckpoint(car.getCurrentCheckpoint());
                break;

            case 3: // timer: reaching a checkpoint refills the timer
                int max = RM.getHeight(checkPointsID);

                // In finish-on-lap mode the last checkpoint gives no time bonus.
                if ((car.getCurrentCheckpoint() == max - 1) && (lapAction == 2)) {
                    // don't refill the timer at the finishing checkpoint
                } else {
                    car.setTime(car.getTime() + RM.getValue(231, currentMission, 5));
                }

                car.setCurrentCheckpoint(car.getCurrentCheckpoint() + 1);

                // show message
                if (car == playerCar) {
                    Menu.playSound(54);
                    showGameMessage(-1, 144);
                }
                break;

            case 4: // score-pickup: reaching a checkpoint increases the score
                car.setScore(car.getScore() + 1);
                break;

            case 5: // tag: the first to come will be "it"
                if (getFlagged() == null) {
                    car.setFlagged(true);
                }

                for (int i = 0, s = cars.length; i < s; i++) {
                    // Moving every car's checkpoint past the table makes the checkpoint query
                    // report none, so the tag checkpoint can be hit only once.
                    cars[i].setCurrentCheckpoint(RM.getHeight(checkPointsID)); // don't allow to hit checkpoints anymore
                }
                break;
        }
    }

    /**
     * this is the lap-reached action.
     *
     * @param car the car that is ready for a new lap
     */
    private static final void onLap(ICar car)
    {
        switch(lapAction) {
            case 1:
            case 3:
                car.setCurrentLap(car.getCurrentLap() + 1);
                // The next lap starts again from checkpoint and waypoint 0.
                car.setCurrentCheckpoint(0);
                car.setCurrentWaypoint(0);
                break;

            case 2: // mark as finished
                car.setFinished (true);

                if (car == playerCar) {
                    playerFinished();
                }
                break;

            default:
                break;
        }
    }

    /**
     * this is the pickup-event.
     *
     * @param car the car to pickup the collectable
     * @param collectable the collectable-picked-up
     * @return <code>true</code> if the collectable is allowed to disappear
     */
    private static final boolean onPickup(ICar car, int collectable)
    {
        boolean remove = true;

        switch (RM.getValue(119, collectable, 1)) {
            case 1: // nitro
                // just pick up if we need more nitros
                if (car.getNitros() < 4) {
                    // Nitros are capped at 4; a full car leaves the nitro on the map.
                    car.setNitros(car.getNitros() + 1);
                    setHudDirty(1<<6);
                } else {
                    remove = false;
                }
                break;

            case 2:
                Menu.setSelectedItem(0);
                Menu.showMessage(178, 179, 19, -1);
                break;

            case 3:
                Menu.setSelectedItem(0);
                Menu.showMessage(178, 180, 19, -1);
                break;

            case 4:
                Menu.setSelectedItem(0);
                Menu.showMessage(178, 181, 19, -1);
                break;

            case 5:
                Menu.setSelectedItem(0);
                Menu.showMessage(178, 182, 19, -1);
                break;
            default:
                break;
        }

        return remove;
    }

    /**
     * this is the collision-event to handle collisions of cars with another car.
     *
     * @param car1 the first car to collide with
     * @param car2 the second car to collide with
     */
    private static final void onCollision(ICar car1, ICar car2)
    {
        if ((car1 == playerCar) || (car2 == playerCar))
        {
            collisionFeedback(false);
        }

        switch (RM.getValue(39, gameType, 10)) {
            case 1: // counter
                if (car1 == playerCar) {
                    // Counts the bumps the player gave car2; for car pairs the player is always
                    // car1.
                    car2.setPlayerCollisions(car2.getPlayerCollisions() + 1);
                }
                break;

            case 3: // tag (swap flags)
                boolean tmp = car1.isFlagged();
                car1.setFlagged(car2.isFlagged());
                car2.setFlagged(tmp);
                break;
        }
    }

    /**
     * this is the collision-event to handle collisions of cars with static obstacles.
     *
     * @param car the car to hit the obstacle
     */
    private static final void onCollision(ICar car)
    {
        if (car == playerCar)
        {
            collisionFeedback(true);
        }

        switch (RM.getValue(39, gameType, 11)) {
            case 2: // counter
                if (car == playerCar) {
                    car.setObstacleCollisions(car.getObstacleCollisions() + 1);
                }
                break;

            default:
                break;
        }
    }

    /**
     * this is the common function to give some collision-feedback.
     *
     * @param obstacle set to <code>true</code> for collisions with obstacles
     */
    private static final void collisionFeedback(boolean obstacle)
    {
        Menu.playSound(53);
    }

    /**
     * this helper method moves all cars to a random checkpoint on the map.
     *
     * @param fromCheckpoint the (old) checkpoint to jump and search away
     */
    private static final void getRandomCheckpoint(int fromCheckpoint)
    {
        // are there checkpoint changes left?
        if ((timerTickAction != 5) &&
            (checkpointChanges >= RM.getValue(231, currentMission, 5)))
        {
            // Except in countdown mode, the number of checkpoint moves is limited by the mission's
            // column 5. Once they are used up, the race ends for the player.
            playerFinished();
        }
        else
        {
            // find a new random checkpoint
            int max = RM.getHeight(checkPointsID);

            int oldX = RM.getValue(checkPointsID, fromCheckpoint, 0);
            int oldY = RM.getValue(checkPointsID, fromCheckpoint, 1);

            int newCheckPoint = -1; // illegal value

            // Draws again until the checkpoint is at least one screen width away in map units.
            // This also rules out picking the same checkpoint.
            while (newCheckPoint < 0) {
                newCheckPoint = GCanvas.getRandom(0, max);

                int dis = GCanvas.fastLength2D(oldX - RM.getValue(checkPointsID, newCheckPoint, 0),
                                               oldY - RM.getValue(checkPointsID, newCheckPoint, 1)); // screen-units

                if (dis < GCanvas.getWidth()) {
                    newCheckPoint = -1; // again
                }
            }

            for (int i = 0, s = cars.length; i < s; i++) {
                cars[i].setCurrentCheckpoint(newCheckPoint);
            }
            checkpointChanges++;
        }
    }

    /*****************************************************************************
     * CAR INFORMATION QUERIES (for AI)
     *****************************************************************************/

    /**
     * query a waypoint for the given player.
     *
     * @param query the type of query
     * @param car the car to query for
     * @param currentWaypoint the current waypoint for the specified car
     * @return the waypoint
     */
    public static final int[] queryWaypoint(int query, ICar car, int currentWaypoint)
    {
        // Returns the shared static waypoint array, so callers must read it before the next query.
        // Integer.MIN_VALUE in slot 0 means there is no waypoint, and slot 1 is then stale.
        switch (query) {
            case 0: // follow nearest car
                ICar nearestCar = getNearest(car);
                if (nearestCar != null) {
                    // World units become map units by >> 10.
                    waypoint[0] = nearestCar.getWorldPositionX() >> 10;
                    waypoint[1] = nearestCar.getWorldPositionY() >> 10;
                } else {
                    waypoint[0] = Integer.MIN_VALUE;
                }
                break;

            case 1: // follow human car
                waypoint[0] = playerCar.getWorldPositionX() >> 10;
                waypoint[1] = playerCar.getWorldPositionY() >> 10;
                break;

            case 2: // next waypoint
                if ((RM.getHeight(wayPointsID) > currentWaypoint) && (currentWaypoint >= 0)) {
                    waypoint[0] = RM.getValue(wayPointsID, currentWaypoint, 0);
                    waypoint[1] = RM.getValue(wayPointsID, currentWaypoint, 1);
                } else {
                    waypoint[0] = Integer.MIN_VALUE;
                }
                break;

            case 3: // next checkpoint
                if ((RM.getHeight(checkPointsID) > currentWaypoint) && (currentWaypoint >= 0)) {
                    waypoint[0] = RM.getValue(checkPointsID, currentWaypoint, 0);
                    waypoint[1] = RM.getValue(checkPointsID, currentWaypoint, 1);
                } else {
                    waypoint[0] = Integer.MIN_VALUE;
                }
                break;

            case 5: // follow flagged car
                ICar flagged = getFlagged();

                if ((flagged != null) && (flagged != car)) {
                    waypoint[0] = flagged.getWorldPositionX() >> 10;
                    waypoint[1] = flagged.getWorldPositionY() >> 10;
                } else {
                    // With no flagged car, or when the flagged car itself asks, this falls back to
                    // checkpoint 0.
                    return queryWaypoint(3, car, 0); // no flag, or buggy himself
                }
                break;
			default:
                break;
        }

        return waypoint;
    }

    /**
     * returns the nearest other car.
     *
     * @param car the car to search from
     * @return the nearest car
     */
    private static final ICar getNearest(ICar car)
    {
        int minimumDistance = Integer.MAX_VALUE;
        ICar nearestCar = null;

        for (int i = 0, s = cars.length; i < s; i++) {
            if (cars[i] == car) continue;

            int dis = sqDistance(car, cars[i]);

            if (dis < minimumDistance) {
                minimumDistance = dis;
                nearestCar = cars[i];
            }
        }

        return nearestCar;
    }

    /*****************************************************************************
     * ACCESS TO TERRAIN / OBSTACLES
     *****************************************************************************/

    /**
     * returns the terrain height at the given position.
     *
     * @param x the x-position on the map
     * @param z the z-position on the map
     * @return the height (screen units)
     */
    protected static final int getTerrainHeight(int x, int z)
    {
        return terrain.getHeight(x, z); // screen units
    }

    /**
     * returns the normal to the terrain for a given x and y position.
     *
     * @param x the x-position on the map
     * @param z the z-position on the map
     * @param shift the shift to scale the normal
     * @param normal the destination of the normal
     */
    public static final void getTerrainNormalAt(int x, int z, int shift, Point3D normal)
    {
        terrain.getNormalAt(x, z, shift, normal);
    }

    /*****************************************************************************
     * ACCESS TO THE GAME STATE
     *****************************************************************************/

    /**
     * returns whether we are currently allowed for user input.
     *
     * @return <code>true</code> if yes, <code>false</code> if NOT
     */
    public static final boolean isInGame()
    {
        return !waitForPlayer;
    }

    /**
     * returns whether we are currently in quickplay.
     *
     * @return <code>true</code> if yes, <code>false</code> if NOT
     */
    public static final boolean isInQuickplay()
    {
        return quickPlay;
    }

    /*****************************************************************************
     * CAMERA TRANSFORMATION
     *****************************************************************************/

    /**
     * lerps the view,
     * depending on the given target-position,
     * and depending on the velocity of the player.
     *
     * @param player the player-car to lerp the view to
     * @param smooth <code>true</code> to move the view smoothly
     */
    private static final void calculateView(ICar player, boolean smooth)
    {
        // check bounds
        int right = halfWidth << 10;
        int bottom = halfHeight << 10;

        // The look-ahead can shift the view by at most a quarter of half the play area. For a
        // 240-pixel wide screen that is 30720 world units.
        int maxXOffset = right >> 2;
        int maxYOffset = bottom >> 2;

        int oX = player.getWorldPositionOldX(); // current position
        // Old and new positions use the screen projection (y halved, minus height), so the
        // look-ahead follows the car as drawn rather than its ground position.
        int oY = (player.getWorldPositionOldY() >> 1) - player.getWorldPositionOldZ();

        int nX = player.getWorldPositionX(); // target position (player)
        int nY = (player.getWorldPositionY() >> 1) - player.getWorldPositionZ();

        // shift view a bit into the driving direction
        int directionX = ((nX - oX) << 10) / 341;
        // Multiplying by 1024/341 is about x3, and the shift below makes it about x12. A car that
        // moved 1024 units this frame asks for about 12300 units of look-ahead before clamping.
        int directionY = ((nY - oY) << 10) / 341;

        directionX = directionX << 2; // more look-ahead
        directionY = directionY << 2;

        targetViewX = nX - right; // center camera on car
        targetViewY = nY - bottom;

        directionX = GCanvas.clamp(directionX, -maxXOffset, maxXOffset);
        directionY = GCanvas.clamp(directionY, -maxYOffset, maxYOffset);

        targetViewX += directionX;
        targetViewY += directionY;

        int dx = targetViewX - currentViewX;
        int dy = targetViewY - currentViewY;

        // Smooth mode closes about a third of the gap per frame (341/1024); a 3072 gap moves 1023.
        // Restart uses the direct jump, so a new race does not pan in from the old view.
        if (smooth)
        {
            currentViewX += (dx * 341) >> 10;
            currentViewY += (dy * 341) >> 10;
        }
        else
        {
            currentViewX += dx;
            currentViewY += dy;
        }
    }

    /*****************************************************************************
     * RANKING
     *****************************************************************************/

    /**
     * updates the rankings of all cars,
     * according to the mission type.
     */
    private static final void updateRanks()
    {
        // Every unordered pair of cars is compared once per call.
        for (int i = 0, s = cars.length; i < s - 1; i++) {
            for (int j = i + 1; j < s; j++) {
                updateRank(cars[i], cars[j]);
            }
        }
    }

    /**
     * internal wrapper function for <code>updateRanks()</code>.
     *
     * @param car1 the first car for ranking check
     * @param car2 the second car for ranking check
     */
    private static final void updateRank(ICar car1, ICar car2)
    {
        int v1 = 0;
        int v2 = 0;

        switch (goalType) {
            // v1 and v2 are chosen so that the larger value always belongs to the better car for
            // this goal type.
            case 0:
            case 2:
            case 5:
                // check value
                if (car1.getCurrentLap() != car2.getCurrentLap()) {
                    // More laps wins outright; checkpoints are only compared when the laps are
                    // equal.
                    v1 = car1.getCurrentLap() - car2.getCurrentLap(); // the one with the higher
                    v2 = car2.getCurrentLap() - car1.getCurrentLap(); // laps is one before the other
               } else {
                   // Same lap and checkpoint falls back to the distance to the checkpoint. The
                   // distances are crossed over so that the closer car gets the larger value.
                   if (car1.getCurrentCheckpoint() != car2.getCurrentCheckpoint()) {
                       v1 = car1.getCurrentCheckpoint() - car2.getCurrentCheckpoint();
                       v2 = car2.getCurrentCheckpoint() - car1.getCurrentCheckpoint();
                   } else {
                       // check distance to next checkpoint
                       v1 = sqDistanceCheckpoint(car2);
                       v2 = sqDistanceCheckpoint(car1);
                   }
               }
               break;

            case 1:
                // For goal 1 a larger time ranks higher.
                v1 = car1.getTime();
                v2 = car2.getTime();
                break;

            // The scores are negated, so the car with the lower score ranks higher.
            case 3:
                // if points are higher than the other player
                v1 = -car1.getScore();
                v2 = -car2.getScore();
                break;

            case 4:
                v1 = car1.getScore();
                v2 = car2.getScore();
                break;
			default:
                break;
        }

        // check if we have to change the ranks
        if (((v1 > v2) && (car1.getRank() > car2.getRank()))
            || ((v1 < v2) && (car1.getRank() < car2.getRank())))
        {
            // Ranks are swapped only when their order contradicts the values; equal values leave
            // them as they are. A swap keeps the ranks a permutation of 1..n.
            int t = car2.getRank();
            car2.setRank(car1.getRank());
            car1.setRank(t);
        }
    }

    /**
     * returns the squared distance to the next checkpoint for a car.
     *
     * @param car the car to compute the distance for
     * @return the squared distance to the next checkpoint
     */
    private static final int sqDistanceCheckpoint(ICar car)
    {
        int[] waypoint = queryWaypoint(3, car, car.getCurrentCheckpoint());

        if (waypoint[0] == Integer.MIN_VALUE) {
            // A car without a checkpoint counts as already standing on it.
            return 0; // return a dummy value
        }

        int currentX, currentY;
        int diffX, diffY;

        currentX = car.getWorldPositionX();
        currentX = currentX >> 10;

        currentY = car.getWorldPositionY();
        currentY = currentY >> 10;

        diffX = waypoint[0] - currentX; // in map-units
        diffY = waypoint[1] - currentY;

        return (diffX * diffX) + (diffY * diffY);
    }

    /**
     * returns the squared distance between two cars on the map.
     *
     * @param car1 the first car to get distance from
     * @param car2 the second car
     * @return the squared distance
     */
    private static final int sqDistance(ICar car1, ICar car2)
    {
        int x1, y1;
        int x2, y2;
        int dx, dy;

        // position of first player
        x1 = car1.getWorldPositionX();
        x1 = x1 >> 10;

        y1 = car1.getWorldPositionY();
        y1 = y1 >> 10;

        // position of second player
        x2 = car2.getWorldPositionX();
        x2 = x2 >> 10;

        y2 = car2.getWorldPositionY();
        y2 = y2 >> 10;

        dx = x2 - x1;
        dy = y2 - y1;

        return (dx * dx) + (dy * dy); // no need to return a real-world distance
    }

    /*****************************************************************************
     * 3-D DRAWING
     *****************************************************************************/

    /**
     * draws the given object to the position and angle.
     *
     * @param g the Graphics instance
     * @param objectID the id of the 3d-object
     * @param at the rotation to apply
     * @param move the point to move the instance to
     * @param bounds the rect to adjust
     */
    public static final void drawObject(Graphics g, int objectID, Rotation at, Point3D move, int bounds[])
    {
        int numPoints = o3dNumVertices[objectID];
        int vertices[] = o3dVertices[objectID];
        int stride = o3dStrideVertices;
        int transformed[] = transformedVerts;

        // Vertices are rotated into transformedVerts, which holds 96 ints. A model's vertex count
        // times the shared stride must fit in it.
        at.transform(vertices, 0, transformed, 0, numPoints, stride);

        int v = 0;

        int mx = move.x;
        int my = move.y;
        int mz = move.z;

        for (int i = 0; i < numPoints; i++)
        {
            int x = transformed[v];
            int y = transformed[v + 1];
            int z = transformed[v + 2];

            x += mx;
            y += my;
            z += mz;

            // Same projection as the map: screen y is half the ground y minus the height. For
            // example, y 4096 and z 1024 give 1024. Only x and y are written back; the z slot
            // keeps its rotated value.
            y = (y >> 1) - z;

            transformed[v] = x;
            transformed[v + 1] = y;

            if (bounds != null)
            {
                RM.expandRect(bounds, x, y);
            }

            v += stride;
        }

        int xPoints[] = GCanvas.xPoints;
        int yPoints[] = GCanvas.yPoints;

        // Objects without a face list are drawn as one flat polygon through all vertices in order,
        // in the single colour o3dColor. They get no culling or lighting.
        if (o3dFaces[objectID] == null)
        {
            int p = 0;

            for (int i = 0; i < numPoints; i++)
            {
                xPoints[i] = transformed[p];
                yPoints[i] = transformed[p + 1];

                p += stride;
            }

            GCanvas.fillPolygon(xPoints, 0, yPoints, 0, numPoints, o3dColor[objectID]);
        }
        else
        {
            int faceCounter = 0;
            int normalCounter = 0;

            int normals[] = o3dNormals[objectID];
            int faces[] = o3dFaces[objectID];
            int colors[] = o3dColors[objectID];
            int texture = o3dTextures[objectID];
            int uvCounter = 0;

            // Face data starts with the face count. Each face is then its point count followed by
            // that many vertex indices. Normals hold three ints per face and UVs two per point,
            // and all three are walked in step.
            int numFaces = faces[faceCounter++];
			int nx, ny, nz, dp, xIndex;
            int color = 0;

            // transform camera and light into object space
            virtualCamera.set(cameraPosition);
            // The camera and the light are brought into object space with the inverse rotation, so
            // the stored face normals can be used unrotated.
            at.invTransform(virtualCamera);

            lightTransformed.set(lightDirection);
            at.invTransform(lightTransformed);

            int camx = virtualCamera.x;
            int camy = virtualCamera.y;
            int camz = virtualCamera.z;

            int lightx = lightTransformed.x;
            int lighty = lightTransformed.y;
            int lightz = lightTransformed.z;

            for (int i = 0; i < numFaces; i++)
            {
                int numPointsInPoly = faces[faceCounter++];

                nx = normals[normalCounter++];
                ny = normals[normalCounter++];
                nz = normals[normalCounter++];

                // A positive dot product with the camera vector keeps the face; faces turned away
                // are skipped.
                dp = camx * nx + camy * ny + camz * nz;

                // backface culling
                if (dp > 0)
                {
                    // The light dot product is scaled down by 2^13 and added to 100. With light
                    // (-1024,1024,1024) and normal (0,0,1024) it gives 1048576 >> 13 = 128, so dp
                    // is 228.
                    dp = lightx * nx + lighty * ny + lightz * nz;
                    dp = dp >> 10;

                    dp = dp >> 3; // darken
                    dp = 100 + dp;

                    // Faces turned from the light stay at the base value 100, so lighting only
                    // ever brightens.
                    if (dp < 100)
                    {
                        dp = 100;
                    }

                    int uvs[] = null;
                    if (texture > 0)
                    {
						uvs = o3dUVs[objectID];
                    }
                    else
                    {
                        color = GCanvas.getLitColor(colors[i], dp);
                    }

                    for (int f = 0; f < numPointsInPoly; f++)
                    {
                        xIndex = faces[faceCounter++];
                        xIndex *= stride;

                        xPoints[f] = transformed[xIndex];
                        yPoints[f] = transformed[xIndex + 1];

                        if (texture > 0)
                        {
                            us[f] = uvs[uvCounter++];
                            vs[f] = uvs[uvCounter++];
                        }
                    }

                    if (texture > 0)
                    {
                        PolyMapper.fillPolygon(g, xPoints, yPoints, us, vs, texture, numPointsInPoly, dp);
                    }
                    else
                    {
                        GCanvas.fillPolygon(xPoints, 0, yPoints, 0, numPointsInPoly, color);
                    }
                }
                else
                {
                    // Culled faces still advance the index and UV cursors, so later faces read
                    // their own data. For untextured objects the UV cursor is never read.
                    faceCounter += numPointsInPoly;

                    uvCounter += numPointsInPoly * 2;
                }
            }
        }
    }

    /*****************************************************************************
     * DRAWING
     *****************************************************************************/

    /**
     * Game:onDraw. Canvas:paint calls this every frame.
     *
     * @param g the Graphics instance
     */
    public static final void onDraw(Graphics g)
    {
        int clipW = GCanvas.getWidth();
        // The bottom 70 pixels are left to the HUD.
        int clipH = GCanvas.getHeight() - 70;
        g.setClip(0, 0, clipW, clipH);

        // compute map rendering position
        int outerX = currentViewX >> 10;
        int outerY = currentViewY >> 10;

        // clip it to the map boundaries
        if (outerX < mapBounds[0])
        {
            outerX = mapBounds[0];
        }

        // The right and bottom limits are applied after the left and top ones, so they win when
        // the map is smaller than the play area.
        if ((outerX + clipW) > mapBounds[2])
        {
            outerX = mapBounds[2] - clipW;
        }

        if (outerY < mapBounds[1])
        {
            outerY = mapBounds[1];
        }

        if ((outerY + clipH) > mapBounds[3])
        {
            outerY = mapBounds[3] - clipH;
        }

        // render background using the circularbuffer
        backbuffer.setMapPosition(outerX, outerY);
        backbuffer.paint(g);

        // translate graphics's origin
        g.translate(-outerX, -outerY);
		
		 // draw the active checkpoint
		drawCheckpoints(g);

        // draw checkpoint arrow
		drawCheckpointArrow(g);

        // draw collectables
		drawCollectables();

        // draw particles
        drawParticles();

        // draw all buggies sorted
		ICar car;
		int step = 0, carIndex = 0;
        for (int i = 0, s = cars.length; i < s; i++) {
            carIndex = drawingOrder[i];
            car = cars[carIndex];

            // Cars outside the screen are not drawn, but they still take part in sorting and
            // updates.
            if (RM.intersects(car.getEstimatedScreenBounds(), outerX, outerY, GCanvas.getWidth(), GCanvas.getHeight()) == false) {
                continue;
            }

            car.onDraw(g);

			// Rank markers show only while racing, with more than one car, and not in tag mode;
			// the sprite frame is rank - 1.
			if ((waitForPlayer == false) && (s > 1) && (gameType != 5)) {
                int[] rc = car.getScreenBounds();
                GCanvas.drawSprite(17, rc[0] + ((rc[2] - rc[0]) >> 1), rc[1], car.getRank() - 1);
            }

            // draw tag-indication
			if (gameType == 5 && car.isFlagged()) {
                int[] rc = car.getScreenBounds();
                GCanvas.drawSprite(10, rc[0] + ((rc[2] - rc[0]) >> 1), rc[1], (frameCount >> 1) % GCanvas.getSpriteFrames(10));
            }

            // merge sprite into background
            int[] carBoundsRect = car.getScreenBounds();
            sprites.updateConditional(g, carBoundsRect);
        }

        // draw direction
        drawDirectionArrow(g);

        // the camera position, again
        g.translate(outerX, outerY);

		// draw game messages ("Go", "Finish" etc.)
		if ((--gameMessageTime) > 0) {
            // The message moves a quarter of the remaining distance per frame.
            step = (gameMessageTargetY - gameMessageY) >> 2;
            gameMessageY += step;

            // In the last 30 frames the target moves above the screen, so the message slides out.
            if (gameMessageTime <= 30 && gameMessageTargetY > 0) {
                gameMessageTargetY = -(GCanvas.FONT_SMALL_HEIGHT << 1);
			}

            Menu.drawMenuItem(g, GCanvas.FONT_SMALL, -6226166, RM.t(gameMessageText), halfWidth, gameMessageY, Graphics.TOP | Graphics.HCENTER);
        }

	    // draw the mission briefing
		if (waitForPlayer) {
            // Portraits show opponents only, cars[1..]. Each moves a quarter of the way to its
            // target per frame.
            for (int i = 0, si = cars.length - 1; i < si; i++) {
                ICar c = cars[i + 1];

                int rcx = portraitEasePositionsX[i];
                int rcy = portraitTargetPositionsY[i];

                int dialogSprite = RM.getValue(41, c.getCharacter(), 0);

                GCanvas.drawImage(dialogSprite, rcx, rcy, Graphics.TOP | Graphics.LEFT);
                GCanvas.drawSprite(17, rcx, rcy + RM.getHeight(dialogSprite), c.getRank() - 1);

                // move it to the left
				int dis = rcx - portraitTargetPositionsX[i];

                step = dis >> 2;
                rcx -= step;
                portraitEasePositionsX[i] = rcx;
            }
        }

        // draw countdown
        if (gameStartCountdown > 0) {
            // Countdown values 60-41 show frame 0, 40-21 frame 1 and 20-1 frame 2.
            int imageID = (60 - gameStartCountdown) / 20;
            int rcx = GCanvas.getWidth() >> 1;
            int rcy = GCanvas.getHeight() >> 2;

            // With opponents, the countdown moves to the top-right corner to leave room for the
            // portraits.
            if (cars.length > 1)
            {
                rcx = GCanvas.getWidth() - (GCanvas.getSpriteWidth(9) >> 1) - 10;
                rcy = (GCanvas.getSpriteHeight(9) >> 1) + 10;
            }

            GCanvas.drawSprite(9, rcx, rcy, imageID);
        }

        // hud
        g.setClip(0, 0, GCanvas.getWidth(), GCanvas.getHeight());
        // The clip is widened again so the HUD can draw into the bottom strip.
        drawHud(g, playerCar);

        if (GCanvas.cheatEnabled(9)) {
            int px = playerCar.getWorldPositionX() >> 10;
            int py = playerCar.getWorldPositionY() >> 10;

            String out = px + ", " + py;
            int w = RM.getStringWidth(out, GCanvas.FONT_SMALL) + 2;
            g.setFont(GCanvas.FONT_SMALL);
            g.setColor(0);
            g.fillRect(0, 0, w, GCanvas.FONT_SMALL_HEIGHT);
            g.setColor(-1);
            g.drawString(out, 1, 0, 0);
        }

        // onInput waits for this flag before setting the soft keys.
        firstFrameDrawn = true;
    }

    /**
     * draws an arrow, pointing to the checkpoint after the current one.
     *
     * @param g the Graphics instance
     */
    private static final void drawCheckpointArrow(Graphics g)
    {
    	int baseZ = 2048;
		int SIZE = 49152;

		ICar playerCar = Game.playerCar;
        int posX = playerCar.getWorldPositionX();
        int posY = playerCar.getWorldPositionY();
        int posZ = playerCar.getWorldPositionZ();

        // The current checkpoint is read before the second query reuses the same array.
        int[] waypoint = queryWaypoint(3, playerCar, playerCar.getCurrentCheckpoint());
        int toX = waypoint[0];
        int toY = waypoint[1];

        // draw arrow
        waypoint = queryWaypoint(3, playerCar, playerCar.getCurrentCheckpoint() + 1);

        if (waypoint[0] != Integer.MIN_VALUE)
        {
            // check whether to draw the arrows
            int dx = (posX >> 10) - toX;
            int dy = (posY >> 10) - toY;
            int d = (dx * dx) + (dy * dy);

            if (waypointsAvailable) // draw arrow only if the car is near enough to the current checkpoint
            {
                dx = toX - waypoint[0];
                dy = toY - waypoint[1];

                // The arrow to the following checkpoint shows only when the squared distance to
                // the current one is below half the squared gap between the two, i.e. within about
                // 0.71 of the gap. For a gap of 200 that is about 141. The shadow is drawn first,
                // 2048 units lower, so the arrow covers it.
                if (d < (dx * dx + dy * dy) >> 1)
                {
                    // draw shadow
                    drawArrow(g, 10, -16119286, posX, posY, posZ - baseZ, waypoint[0], waypoint[1], SIZE);

                    // draw standard
                    drawArrow(g, 10, -65536, posX, posY, posZ, waypoint[0], waypoint[1], SIZE);
                }
            }
        }
    }

    /**
     * draws an arrow from <code>from</code> to <code>to</code>.
     *
     * @param g the Graphics instance
     * @param objectID the ID of the 3D-object (arrow-model)
     * @param color the color of the object
     * @param fromX the x-position to draw from (world units)
     * @param fromY the y-position to draw from (world units)
     * @param fromZ the z-position to draw from (world units)
     * @param toX the x-position to draw to (on the map)
     * @param toY the y-position to draw to (on the map)
     * @param shift the distance of the arrow in front of the start position
     */
    private static final void drawArrow(Graphics g, int objectID, int color, int fromX, int fromY, int fromZ, int toX, int toY, int shift)
    {
        // where to position the arrow
        int dx = toX - (fromX >> 10);
        int dy = toY - (fromY >> 10);

        // The direction is scaled up before normalising to keep precision in unit().
        int dirX = (dx << 5);
        int dirY = (dy << 5);

        Rotation at = Rotation.tmp0;
        Point3D move = Point3D.tmp0;
        Point3D ax = at.ax;
        Point3D ay = at.ay;
        Point3D az = at.az;

        // Builds a local frame: az points up, ay along the direction, and ax = ay x az completes
        // it, so the model's y axis points at the target.
        az.set(Point3D.Z);
        ay.set(dirX, dirY, 0);

        ay.unit();
        ax.cross(ay, az);
        ax.unit();

        // The arrow sits shift units ahead along the direction and 7168 units up. The offset is
        // rotated into place, then moved to the car.
        move.set(0, shift, 7168);
        at.transform(move);
        move.add(fromX, fromY, fromZ);

        // Arrow models are single-colour polygons, so the colour is set on the model before
        // drawing.
        o3dColor[objectID] = color;

        drawObject(g, objectID, at, move, null);
    }

    /**
     * draws an arrow, representing the direction from
     * the player to the current checkpoint or to the flagged car.
     *
     * @param g the Graphics instance
     */
    private static final void drawDirectionArrow(Graphics g)
    {
        ICar player = playerCar;
        int query = 3;
        int waypoint = player.getCurrentCheckpoint();

        // AI state 2, the chaser in tag, points at the flagged car. State 3, the flagged car
        // itself, draws no arrow.
        switch (player.getAiState()) {
            case 2:
                query = 5;
                waypoint = -1;
                break;

            case 3:
                return;

			default:
                break;
        }

        int posX = player.getWorldPositionX();
        int posY = player.getWorldPositionY();
        int posZ = player.getWorldPositionZ();

        int[] wp = queryWaypoint(query, player, waypoint);
        int toX = wp[0];
        int toY = wp[1];

        final int baseZ = 2048;
        final int SIZE = 36864;

        if (toX != Integer.MIN_VALUE) {
            drawArrow(g, 9, -16119286, posX, posY, posZ - baseZ, toX, toY, SIZE);
            drawArrow(g, 9, -16711936, posX, posY, posZ, toX, toY, SIZE);
        }
    }

	/*****************************************************************************
	 * HUD
	 *****************************************************************************/

    /**
     * sets the hud-dirty.
     *
     * @param flags the flags of the area which has to be redrawn
     */
    private static final void setHudDirty(int flags)
    {
        hudRedrawInfo |= flags;
    }

    /**
     * draws the hud.
     *
     * @param g the Graphics instance
     * @param car the car to show the speed of
     */
    private static final void drawHud(Graphics g, ICar car)
    {
        int w, y;
        int rcx, rcy;

        // hud image
        int iw = RM.getWidth(8);
        int ih = RM.getHeight(8);

        int screenW = GCanvas.getWidth();
        int screenH = GCanvas.getHeight();

        // The shift binds looser than the minus, so this is (screenW - iw) / 2, which centres the
        // HUD image. It is negative when the image is wider than the screen.
        int ix = screenW - iw >> 1;
        int iy = screenH - ih;

        // draw full rectangle on initialization
        boolean initHud = (hudRedrawInfo & 0xffff) == 65535;
        // 65535 in the low 16 bits is the full-redraw request set by restart and notify.
        if (initHud) {
            // clear screen
            if (screenW > iw) {
                g.setColor(0);
                g.fillRect(0, iy, screenW, 70);
            }

            // draw HUD background
            GCanvas.drawSprite(12, ix, iy, 0);

            // draw icons
            boolean usePdaLayout = GCanvas.getSwapSoftkeys(true);
            int iconon = (usePdaLayout == true ? 16 : 15);
            int iconoff = (usePdaLayout == true ? 15 : 16);

            int xoleft = ix + 13;
            int xoright = ix + iw - 22;

            // When the HUD image is wider than the screen, both key icons are pulled inwards by
            // the overhang so they stay visible.
            if (ix < 0) {
                xoleft -= ix;
                xoright += ix;
            }

            // Quick play shows only one soft-key icon, on the side that matches the layout.
            if (quickPlay) { // only draw one key
                if (usePdaLayout == true) {
                    GCanvas.drawSprite(iconoff, xoright, iy + 39, 0);
                } else {
                    GCanvas.drawSprite(iconon, xoleft, iy + 39, 0);
                }
            } else {
                GCanvas.drawSprite(iconon, xoleft, iy + 39, 0);
                GCanvas.drawSprite(iconoff, xoright, iy + 39, 0);
            }
        }

        // the flashing
        if ((frameCount & 0x03) == 0) {
            // Every fourth frame the counters carrying flag 128 are redrawn.
            setHudDirty(128);
        }

        updateHudCounter(playerCar); // always

        // the status bar coloring
        GCanvas.pushClip(g);
        int BAR_TOP = 6;
        int BAR_LEFT = 44;

        rcx = ix + BAR_LEFT;
        rcy = iy + BAR_TOP;

        // The progress strip is 264 by 5 pixels. The HUD background is redrawn inside it to erase
        // last frame's markers.
        GCanvas.clipRect(rcx, rcy, 264, 5);

        // draw again
        GCanvas.drawSprite(12, ix, iy, 0);

        // Markers are drawn from the last car down to index 0, so the player's marker ends up on
        // top.
        for (int i = cars.length - 1; i >= 0; i--) {
            int dis = updateHudProgress(cars[i]);

            g.setColor((i == 0) ? -16711936 : -65536);
            g.fillRect(rcx + dis, rcy, 5, 5);
        }

        GCanvas.popClip(g);

        // draw counters
        w = GCanvas.getSpriteWidth(14) + 1;
        int counters = RM.getHeight(35); // number of counters

        for (int i = 0; i < counters; i++) {
            // Counter 3 (score) shows only for goal types 3 and 4. Counters 5 and 6 (checkpoint
            // total and current checkpoint) show only in checkpoint-based missions.
            if (((i != 3) || (goalType == 4) || (goalType == 3))
                && (((i != 5) && (i != 6)) || (isCheckpointBased() == true)))
            {
                y = RM.getValue(35, i, 2);

                // Only counters whose flag bit, from column 2 of the counter table, is set this
                // frame are redrawn.
                if ((hudRedrawInfo & y) != 0) {
                    // calculate draw position
                    rcx = ix + RM.getValue(35, i, 0);
                    rcy = iy + RM.getValue(35, i, 1);

                    // get first frame and digit-count
                    y = RM.getValue(35, i, 3);
                    // y now holds the counter's first slot in hudCounterFrames (column 3); column
                    // 4 is its digit count.
                    int digits = RM.getValue(35, i, 4);

                    for (int d = 0; d < digits; d++) {
                        GCanvas.drawSprite(14, rcx, rcy, hudCounterFrames[y++]);
                        rcx += w;
                    }
                }
            }
        }

		// compute speed
        int speed = car.getSpeed();

        // calculate rotation angle
        int rotationFact = RM.getWidth(100);
        // Table 100 wraps by masking with width - 1, so its width must be a power of two. The
        // needle starts a sixth of the table back and can advance at most half plus a ninth of it.
        int offset = -(rotationFact / 6); // lowest possible angle
        int angle = GCanvas.div(speed >> 5, 3072);
        int max = (rotationFact >> 1) + rotationFact / 9;

        if (angle > max) {
            angle = max;
        }

        angle += offset;

        // & binds looser than - and +, so these are angle & (width - 1) and (angle + width/4) &
        // (width - 1). The quarter-table offset gives the second component of the direction.
        int cx = RM.getValue(100, angle & rotationFact - 1);
        int sx = RM.getValue(100, angle + (rotationFact >> 2) & rotationFact - 1);

        int rad = 25; // radius in pixels
        // Both table values are 1024-scaled, hence the shift by 10. Combining them as difference
        // and sum gives a vector about 1.41 times the 25-pixel radius.
        int xe1 = (((rad * cx) - (rad * sx)) >> 10);
        int ye1 = ((-(rad * cx) - (rad * sx)) >> 10);

        // draw at center
        int centerX = 191 + ix;
        int centerY = 59 + iy;

        int xPoint = xe1 + centerX;
        int yPoint = ye1 + centerY;

        // Outside a full redraw, the old needle is erased by redrawing the 81 by 50 background
        // region around the dial.
        if (initHud == false) {
            int x1 = ix + 151;
            int y1 = iy + 20;

            // redraw only the part where the needle was before
            GCanvas.pushClip();
            GCanvas.clipRect(x1, y1, 81, 50);

            GCanvas.drawSprite(12, ix, iy, 0);

            GCanvas.popClip();
        }

        // The auto-accelerate icon lies inside that region (x 170 is within 151-231, y 38 within
        // 20-69), so it must be drawn again after the erase.
        if (autoAccelerate) {
            GCanvas.drawSprite(13, ix + 170, iy + 38, 0);
        }

        // draw the needle
        g.setColor(-1372401);
        g.drawLine(centerX, centerY, xPoint, yPoint);

        // for auto accelerate on/off
        if ((hudRedrawInfo & 0x100) != 0) {
            int iconx = ix + 170;
            int icony = iy + 38;

            if (autoAccelerate) {
                GCanvas.drawSprite(13, iconx, icony, 0);
            } else {
                if (initHud == false) {
                    int iconWidth = GCanvas.getSpriteWidth(13);
                    int iconHeight = GCanvas.getSpriteHeight(13);

                    GCanvas.pushClip();
                    GCanvas.clipRect(iconx, icony, iconWidth, iconHeight);

                    // draw HUD background
                    GCanvas.drawSprite(12, ix, iy, 0);

                    GCanvas.popClip();
                }
            }
        }

        // All dirty flags are consumed here; flags set later in the frame are drawn next frame.
        hudRedrawInfo = 0;
    }

    /**
     * returns whether this mission is checkpoint-based (show progress).
     *
     * @return <code>true</code> if races are checkpoint-based
     */
    private static final boolean isCheckpointBased()
    {
        return (checkpointAction == 0) || (checkpointAction == 3);
    }

	/*****************************************************************************
	 * DRAW WORLD
	 *****************************************************************************/

    /**
     * draws the particles (smoke/dust).
     *
     */
    private static final void drawParticles()
    {
        int[][] particles = Game.particles;

        for (int i = 0; i < 32; i++) {
            int[] particle = particles[i];

            if (particle[3] > 0) {
                // Life is counted down before drawing. The frame life/2 runs from the last sprite
                // frame down to 0.
                particle[3]--;

                int x = particle[0] >> 10;
                int y = particle[1] >> 10;

                GCanvas.drawSprite(particle[2], x, y, particle[3] >> 1);
            }
        }
    }

    /**
     * draws collectables.
     *
     */
    private static final void drawCollectables()
    {
        int stride = RM.getHeight(collectablesID);
        short list[] = collectables;
        int s = list.length;

        short values[] = RM.getShorts(119);

        for (int i = 0; i < s; i += stride) {
            // Table 119 holds two shorts per collectable, the type first.
            int type = values[list[i] << 1];

            if (type != 0) { // picked up collectables have no type
                GCanvas.drawSprite(type, list[i + 1], list[i + 2], (frameCount >> 1) % GCanvas.getSpriteFrames(type));
            }
        }
    }

 	/**
     * draws the checkpoints to reach.
     *
     * @param g the Graphics instance
     */
    private static final void drawCheckpoints(Graphics g)
    {
    	ICar  player        = playerCar;
        int   checkpoint    = player.getCurrentCheckpoint();
		int waypoint[]      = queryWaypoint(3, player, checkpoint);
        int x = waypoint[0];
        int z = waypoint[1];

        if (x != Integer.MIN_VALUE) {
            int terrainHeight = Game.getTerrainHeight(x, z);
            int sx = x;
            int sy = (z >> 1) - terrainHeight;

            int icon = 10;
            // In finish mode the last checkpoint uses a different sprite.
            if ((lapAction == 2) && (checkpoint >= RM.getHeight(checkPointsID) - 1))
            {
                icon = 11; // the last checkpoint
            }

            GCanvas.drawSprite(icon, sx, sy, (frameCount >> 1) % GCanvas.getSpriteFrames(10));
        }
    }

    /**
     * spawns a particle at the given location.
     *
     * @param x the x-position of the particle
     * @param y the y-position of the particle
     * @param terrainHeight the terrain-height (where to spawn the particle)
     * @param particleImageID the image-id of the particle to spawn
     */
    public static final void spawnParticle(int x, int y, int terrainHeight, int particleImageID)
    {
        // Particles are stored already projected, as y/2 minus height.
        y = (y >> 1) - terrainHeight;

        int particle[] = particles[nextParticle++];
        // A 32-slot ring buffer; the oldest particle is overwritten when all slots are in use.
        nextParticle &= 0x1f;

        particle[0] = x;
        particle[1] = y;
        particle[2] = particleImageID;
        // Life is twice the frame count, so each frame shows for two draws.
        particle[3] = GCanvas.getSpriteFrames(particleImageID) << 1;
    }

	/*****************************************************************************
	 * MAIN-LOOP
	 *****************************************************************************/

    /**
     * Game:doStart. this is delayed, because its shown after a countdown.
     *
     */
    private static final void doStart()
    {
        waitForPlayer = false; // now we can allow user-input (start driving)
        Menu.playSound(52);
        showGameMessage(-1, 142);
    }

    /**
     * Game:onInput. Canvas:update calls this every frame.
     *
     */
    public static final void onInput()
    {
        // check whether its possible to switch menu
        if (gameFinishedCountdown >= 0) { // -1 is ignored
            // While the finish countdown runs, input and game logic stop. After 31 calls it
            // reaches 0, the result menu opens, and the counter rests at -1.
            if (gameFinishedCountdown == 0) {
                onGameFinish();
            }

            gameFinishedCountdown--;
            return;
        }

        // The soft keys are set only after the first frame has been drawn.
        if ((setSoftkeysDelayed == true) && (firstFrameDrawn == true)) {
            setSoftkeysDelayed = false;

            if (quickPlay == true) {
                GCanvas.setSoftButton(6, -1);
            } else {
                GCanvas.setSoftButton(6, 16);
            }
        }

        // handle game-countdown
        if (gameStartCountdown >= 0) { // -1 is ignored
            // doStart runs 61 calls after restart sets the countdown to 60. onDraw shows the
            // countdown sprite while the value is above 0.
            if (gameStartCountdown == 0) {
                doStart();
            }

            gameStartCountdown--;
        }

        // no input before the start
        if (waitForPlayer == true) {
            return;
        }

        // in-game cheats
        if ((GCanvas.cheatEnabled(4)) || (GCanvas.cheatEnabled(7))) {
            playerFinished(); // cheat: mission complete
            return;
        }

        // frameCount advances only while racing, so collision cooldowns and animations driven by
        // it pause before the start.
        frameCount++;

        int x = 0, y = 0;
        boolean gasApplied = false;
        ICar player = playerCar;

        // process player buggy
        if (player.isFinished() == false) {
            // accept buttons
            if (GCanvas.consumeKey(32)) {
                autoAccelerate = !autoAccelerate;
                setHudDirty(256);
            }

            // y is -1 for forward and 1 for down. Pressing both cancels to 0 but still counts as
            // gas.
            if (GCanvas.isUP()) {
                y--;
                gasApplied = true;
            }
            if (GCanvas.isDOWN()) {
                y++;
                gasApplied = true;
            }
            if (GCanvas.isLEFT()) {
                x--;
            }
            if (GCanvas.isRIGHT()) {
                x++;
            }

            // Auto-accelerate holds full forward unless down is pressed, and an active nitro
            // always forces forward. With no key and no auto mode, the car steers its velocity
            // toward the stored cruise value.
            if (((autoAccelerate == true) && (y != 1)) || (player.getNitro() > 0)) {
                y = -1;
            } else if (y == 0) {
                // keep the cruise velocity
                if (player.getCruiseInfo() != player.getVelocity()) {
                    y = player.getCruiseInfo() - player.getVelocity() > 0 ? -1 : 1;
                }
            }

            // also check for fire-button for using nitro
            boolean nitro = false;

            if (GCanvas.consumeFIRE()) {
                nitro = true;
                setHudDirty(64);

                // Cheat 6 grants one nitro when the car has none, before the fire press is passed
                // on.
                if (GCanvas.cheatEnabled(6) == true) {
                    if (playerCar.getNitros() == 0) {
                        playerCar.setNitros(1);
                    }
                }
            }

            player.steer(x, y, false, nitro);
        }

        // update all buggies (position, physics, AI, etc.) and gamelogic (collisions, targets, etc.)
        doGameLogic();

        // reset cruiser
        if (autoAccelerate == false) {
            // In manual mode, the velocity reached with gas becomes the new cruise target.
            if (gasApplied == true) {
                player.setCruiseInfo(player.getVelocity());
            }
        }
    }

    /**
     * calculates gamelogic for all cars.
     *
     */
    private static final void doGameLogic()
    {
        int cx = 0, cy = 0, cr = 0;
        ICar car, player, other;
		int tx, ty, dx, dy;

        // handle buggy movement and collisions
        for (int i = 0, si = cars.length; i < si; i++) {
            car = cars[i];

            // AI cars steer themselves
            if (car != playerCar) {
                car.steer();
            }

            // update physics of the vehicle
            car.step();

            // check collisions between buggies
            car.satisfy(false);

            // Each pair is checked once with j > i. Since the player is cars[0], it is always car1
            // in onCollision.
            for (int j = i + 1; j < si; j++) {
                if (car.checkCollision(cars[j], frameCount)) {
                    // An event fires only when the pair was not in contact for more than 20
                    // frames. The timestamp is refreshed on every contact frame, so one long
                    // scrape triggers once.
                    if ((frameCount - collisionsCar2Car[i][j]) > 20) {
                        onCollision(car, cars[j]);
                    }

                    collisionsCar2Car[i][j] = frameCount;
                }
            }

            // check collision with terrain objects (world units)
			int objects[];
            cx = car.getWorldPositionX();
            cy = car.getWorldPositionY();

            int ob = queryObstacleCollisions(cx, cy);

            if (ob > 0) {
                int z = 0;
                objects = getCollisionQuery();

                for (; ob > 0; ob--) {
                    cx = objects[z + 0];
                    cy = objects[z + 1];
                    cr = objects[z + 2];

                    if (car.checkCollision(cx, cy, cr, frameCount)) {
                        if ((frameCount - collisionsCar2Obstacle[i]) > 20) {
                            onCollision(car);
                        }

                        collisionsCar2Obstacle[i] = frameCount;
                    }

                    // Whisker checks run for every nearby obstacle, whether it was hit or not.
                    car.checkWhiskerCollision(cx, cy, cr, frameCount);

                    z += 3;
                }
            }

            // check collision with pickables (screen units)
            if (car == playerCar) {
				int stride = RM.getHeight(collectablesID);
				short list[] = collectables;
				int sl = list.length;
				
				// The car's own screen rectangle is grown by 24 pixels for the pickup test and
				// shrunk back below. The two calls must stay paired, because the rectangle itself
				// is changed.
				RM.inflateRect(car.getScreenBounds(), 24);

                short collectable;
				short collectableX;
				short collectableY;

                for (int l = 0; l < sl; l += stride) {
                    collectable = list[l];

                    if (collectable == 0) {
                        continue;
                    }

                    collectableX = list[l + 1];
                    collectableY = list[l + 2];

                    if (RM.rectContains(car.getScreenBounds(), collectableX, collectableY)) {
                        if (onPickup(car, collectable)) {
                            // Zeroing the id removes the collectable for the rest of the race;
                            // restart copies the list again.
                            list[l] = 0; // remove
                        }
                    }
                }

                RM.inflateRect(car.getScreenBounds(), -24);
			}

            car.satisfy(true);

            car.postStep(frameCount);

            // calculate drawing order
            drawingOrder[i] = i;
            carDistances[i] = car.getWorldPositionY();

            // check checkpoints
            int[] wp = queryWaypoint(3, car, car.getCurrentCheckpoint());
            tx = wp[0];
            ty = wp[1];

            if (tx != Integer.MIN_VALUE) {
                // check distance to next checkpoint
                dx = tx - (car.getWorldPositionX() >> 10);
                dy = ty - (car.getWorldPositionY() >> 10);

				// A checkpoint counts as reached within 70 map units, since 70^2 = 4900.
				if (((dx * dx) + (dy * dy)) < 4900) {
                    onCheckPoint(car);
                }
            } else {
                // No further checkpoint counts as a finished lap. That covers an index past the
                // table, including one set there by the tag rule.
                if (car.isFinished() == false) {
                    onLap(car);
                }
            }
        }

        // update ranks
        updateRanks();

        // "rubberband" for AI-cars
        int diff, factor, playerCheckpoint;

        player = playerCar;
        playerCheckpoint = player.getCurrentCheckpoint();
        // The player always drives at the neutral factor 1024.
        player.setHandyCap(1024);

        for (int i = 0, si = cars.length; i < si; i++) {
            other = cars[i];

            if (other != playerCar) {
                // calculate checkpoint difference
                diff  = other.getCurrentCheckpoint();
                diff -= playerCheckpoint;
                factor = 1024;

                // The factor is applied diff + 1 times. An AI car level with the player is scaled
                // once and one checkpoint ahead twice, while cars behind keep 1024. With
                // aiHandycap 922 and one checkpoint ahead the factor goes 1024, 922, 830.
                while (diff >= 0)
                {
                    factor = (factor * aiHandycap) >> 10;
                    diff--;
                }

                other.setHandyCap(factor);
            }
        }

        // sort cars for drawing
        GCanvas.selectionSort(carDistances, drawingOrder);

        // lerp the view
        calculateView(playerCar, true);

        // timer
        timerTick();
    }

    /**
     * fills the static collision-buffer with the obstacles near the specified coordinate.
     *
     * @param cx x-position in world-units
     * @param cy y-position in world-units
     *
     * @return the number of elements returned (3 values each)
     */
    public static final int queryObstacleCollisions(int cx, int cy)
    {
        // World units are turned into map units here, then into 128-unit cells below.
        cx = cx >> 10;
        cy = cy >> 10;

        short[] spritemap = spriteMap;
        short[] spritemapping = spriteMapping;
		int[] data = gridQueryResults;
        int index = 0;
	    int sx, sy, sr;
		int id;

        short list[];
        int i, s;

        // Only the car's own cell is searched; obstacles near a border are already listed in the
        // neighbouring cells.
        id = (cx >> 7) + ((cy >> 7) << collisionGridStrideShift);

        // Positions past the last cell report no obstacles.
        if (id >= collisionGrid.length) {
            return 0;
        }

        list = collisionGrid[id];

        if (list == null) {
            return 0;
        }

        // add all obstacles of the gridcell to the data array
        s = list.length;

        for (i = 0; i < s; i++) {
            // The sprite map holds three shorts per sprite: mapping index, x and y. The mapping
            // holds three per entry: tile, movable and layout.
            int offset = list[i] * 3;

            int sprite     = spritemap[offset + 0];
            int x          = spritemap[offset + 1];
            int y          = spritemap[offset + 2];

            int tile       = spritemapping[(sprite * 3) + 0];
            int movable    = spritemapping[(sprite * 3) + 1];
            int layout     = spritemapping[(sprite * 3) + 2];

            int radius = (movable == 1) ? 24 : 24;

            int textureY = y - radius;
            // Layout 1 moves the collision centre up by half the tile height.
            if (layout == 1) {
                textureY -= (RM.getHeight(tile) >> 1);
            }

			sx = x << 10;
			sy = textureY << 10;
			sr = radius << 10;

            // Results go out in world units, three ints per obstacle, into the shared buffer that
            // getCollisionQuery returns. The next query overwrites it.
            data[index++] = sx;
            data[index++] = sy;
            data[index++] = sr;
        }

        // The count is the number of obstacles, not the number of ints written.
        return s;
    }

	/**
     * returns the sprites to draw to the given region.
     *
     * @param rect the rectangle representing the drawregion
     * @return the number of sprites written to the query results (5 values each)
     */
    public static final int querySprites(int rect[])
    {
        // The rectangle is in projected screen pixels. It is turned into 128-pixel cell indices
        // clamped to the grid.
        int elementCount = 0;

        short spritemap[] = spriteMap;
        short spritemapping[] = spriteMapping;
		int data[] = gridQueryResults;
        int index = 0;
	    int sx, sz, sy;
		int sprite;

        // now collect all sprites in the lists
        int gx0 = rect[0] >> 7;
        int gx1 = rect[2] >> 7;
        int gy0 = rect[1] >> 7;
        int gy1 = rect[3] >> 7;

        int gxmax = spriteGridWidth - 1;
        int gymax = spriteGridHeight - 1;

        if (gx0 < 0) {
            gx0 = 0;
        }
        if (gx0 > gxmax) {
            gx0 = gxmax;
        }

        if (gx1 < 0) {
            gx1 = 0;
        }
        if (gx1 > gxmax) {
            gx1 = gxmax;
        }

        if (gy0 < 0) {
            gy0 = 0;
        }
        if (gy0 > gymax) {
            gy0 = gymax;
        }

        if (gy1 < 0) {
            gy1 = 0;
        }
        if (gy1 > gymax) {
            gy1 = gymax;
        }

        short list[];
        int id;
		int i, j, s;

        // loop this through all grid cells that lie inside the desired rectangle
		int iz, c;
		int width, height;
		short[] IDCache = spriteIDCache;
		int IDCacheP = 0;
        boolean uniqueID;

        for (iz = gy0; iz <= gy1; iz++) {
            for (c = gx0; c <= gx1; c++) {
                id = c + (iz << spriteGridStrideShift);
                list = spriteGrid[id];

                // no sprites in this cell
                if (list == null) {
                    continue;
                }

                s = list.length;

                // A sprite listed in several cells is reported once. The cache holds the ids
                // already listed during this call.
                for (j = 0; j < s; j++) {
                    // make sure, that this sprite was not already encountered
                    uniqueID = true;

					id = list[j];

					for (i = 0; i < IDCacheP; i++) {
                        if (IDCache[i] == id) {
                            uniqueID = false;
                            break; // this sprite was already listed
                        }
                    }
                    if (uniqueID == false) {
                        continue;
                    }

                    IDCache[IDCacheP++] = (short) id;

                    // the spritemap has 3 elements per id
                    i = id * 3;

                    sprite  = spritemap[i + 0];
					sx      = spritemap[i + 1];
					// The stored projected base is used, not the map y.
					sz      = projectedSpriteY[id];

					sprite  = spritemapping[(sprite * 3) + 0];

                    width = RM.getWidth(sprite);
                    height = RM.getHeight(sprite);

                    sx = sx - (width >> 1);
                    sy = sz - height;

                    if (RM.intersects(rect, sx, sy, width, height) == false) {
                        continue;
                    }

                    // Each result has five ints: left, top, right, base y and tile.
                    data[index + 0] = sx;
                    data[index + 1] = sy;
                    data[index + 2] = sx + width;
                    data[index + 3] = sz;
                    data[index + 4] = sprite;
                    index += 5;

                    elementCount++;
                }
            }
        }

        return elementCount;
    }

    /**
     * returns the results of the last grid query.
     *
     * @return the query result buffer
     */
    public static final int[] getCollisionQuery()
    {
        return gridQueryResults;
    }

    /**
     * prepares the game-over logic.
     *
     */
    private static final void playerFinished()
    {
        // The game ends 30 frames after this call; calling it again restarts the countdown.
        gameFinishedCountdown = 30;
        showGameMessage(-1, 143);
    }

    /**
     * this gets called after the game ended.
     *
     */
    private static final void onGameFinish()
    {
        // Races with opponents go to the character message; solo missions evaluate their stats.
        if (cars.length > 1) {
            // MULTIPLAYER RACE
            prepareCharacterMessage();
            Menu.changeMenu(13, false);
        } else { // SINGLEPLAYER
            boolean newHighscore = prepareStats();

            if (quickPlay) {
                quickPlay = false;
                Menu.changeMenu(16, false);
            } else if (newHighscore) {
                Menu.changeMenu(15, false);
            } else {
                Menu.changeMenu(14, false);
            }
        }
    }

    /**
     * prepares the stats for this mission and returns
     * <code>true</code> if a title was achieved.
     *
     * @return <code>true</code> if a title was achieved
     */
    private static final boolean prepareStats()
    {
        // sc1, sc2 and sc3 are the thresholds for titles 3, 2 and 1, with 1 the best. Scores are
        // compared after multiplying by timeAscending, so a negative factor makes lower scores
        // qualify.
        int sc1 = RM.getValue(231, currentMission, 7);
        int sc2 = RM.getValue(231, currentMission, 8);
        int sc3 = RM.getValue(231, currentMission, 9);

        int thresholdFormat = RM.getValue(38, goalType, 2);
        int scoreFormat = RM.getValue(38, goalType, 0);
        int timeAscending = RM.getValue(38, goalType, 1);
        int labelID = RM.getValue(38, goalType, 3);

        int newScore, displayScore;

        switch (goalType) {
            case 2:
                displayScore = playerCar.getTime();
                newScore = playerCar.getRank();
                break;

            case 3:
            case 4:
                displayScore = playerCar.getScore();
                newScore = displayScore;
                break;

            case 5:
                displayScore = getHeadStart();
                newScore = displayScore;
                break;

            default:
                newScore = playerCar.getTime();
                displayScore = playerCar.getTime();
                break;
        }

        // get new score according to mission
        if ((GCanvas.cheatEnabled(4)) || (GCanvas.cheatEnabled(7))) { // cheat detected
            // Cheats 4 and 7 give the sc3 score, the best title; cheat 7 is switched off here
            // after one use.
            if (GCanvas.cheatEnabled(7)) {
                GCanvas.toggleCheat(7);
            }

            newScore = sc3;
        }

        // get according title
        int title = 0;

        // timeAscending is used as a factor here to flip the comparison
        if (newScore * timeAscending >= sc1 * timeAscending) {
            title = 3;

            if (newScore * timeAscending >= sc2 * timeAscending) {
                title = 2;

                if (newScore * timeAscending >= sc3 * timeAscending) {
                    title = 1;
                }
            }
        }

        String display = getFormattedScore(displayScore, scoreFormat);

        RM.prepareVarText(6, RM.t(labelID), display);

        // Quick play shows the result text but records no rank or highscore.
        if (quickPlay) { // quick play
            return false;
        }

        newHighscorePending = false;

        if (title == 0) { // no title achieved, no highscore created
            RM.prepareVarText(5, getFormattedScore(sc1, thresholdFormat));

            Menu.setDefaultSelection(6, Menu.findMenuItem(6, 136));
            return false;
        }

        // title achieved
        String titleString = RM.t(RM.getValue(36, title, 0));
        RM.prepareVarText(7, titleString);
        setMissionRank(currentMission, title);

        currentRank = title;

        newHighscorePending = Menu.prepareHighscoreEntry(currentMission, displayScore, null, timeAscending);
        if (newHighscorePending == true) {
            RM.prepareVarText(17, titleString, display);
        }

        Menu.setDefaultSelection(6, Menu.findMenuItem(6, 137));

        return true;
    }

    /**
     * returns the distance between the first and the second car,
     * negative if the player is not leading.
     *
     * @return the headstart
     */
    private static final int getHeadStart()
    {
        int dis = 0;
        ICar player1 = null, player2 = null;

        for (int i = 0, s = cars.length; i < s; i++) {
            ICar c = cars[i];

            if (c.getRank() == 1) {
                player1 = c;
            }

            if (c.getRank() == 2) {
                player2 = c;
            }
        }

        // Needs cars with ranks 1 and 2, so it applies only with at least two cars. The distance
        // is in map units, then divided by 8.
        dis = GCanvas.fastLength2D(player1.getWorldPositionX() - player2.getWorldPositionX(),
                                   player1.getWorldPositionY() - player2.getWorldPositionY()) >> 10;

        if (player1 != playerCar) {
            dis *= -1;
        }

        return (dis >> 3);
    }

    /**
     * returns a random string from the puffs-list.
     *
     * @param character the id of the character who needs a message
     * @param puffKind the kind of message to get
     *
     * @return a random puff-message
     */
    private static final int getRandomMessage(int character, int puffKind)
    {
        int strIDs = RM.getValue(41, character, puffKind);
        return RM.getValue(40, strIDs, GCanvas.getRandom(0, RM.getWidth(40)));
    }

    /**
     * returns a random car, except the player-buggy.
     *
     * @return a random car index
     */
    private static final int getRandomCar()
    {
        // Starts at 1 to leave out the player at index 0.
        return GCanvas.getRandom(1, cars.length);
    }

    /**
     * gets the message-caption for the first player.
     *
     */
    private static final void prepareCharacterMessage()
    {
        int carIndex, mostCollisions, s = cars.length;
        int character = -1;
        int puffID = -1;
        int nameID = -1;

        // A winning player hears from the runner-up. Otherwise the message comes from the car that
        // bumped the player most, if it did so more often than the player hit obstacles, and else
        // from a random opponent.
        if (playerCar.getRank() == 1) { // first rank
            for (int i = 0; i < s; i++) {
                if (cars[i].getRank() == 2) {
                    character = cars[i].getCharacter();
                    puffID = 4;
                }
            }
        } else {
            carIndex = 0;
            mostCollisions = 0;
            // check who gave most collision-bumps
            for (int i = 0; i < s; i++) {
                if ((cars[i] == playerCar) == false) {
                    if (cars[i].getPlayerCollisions() > mostCollisions) {
                        carIndex = i;
                        mostCollisions = cars[i].getPlayerCollisions();
                    }
                }
            }

            if (mostCollisions > playerCar.getObstacleCollisions()) {
                character = cars[carIndex].getCharacter();
                puffID = 2;
            } else {
                if (playerCar.getObstacleCollisions() > 0) {
                    carIndex = getRandomCar();
                    character = cars[carIndex].getCharacter();
                    puffID = 3;
                } else { // just use a random buggy
                    carIndex = getRandomCar();
                    character = cars[carIndex].getCharacter();
                    puffID = 5;
                }
            }
        }

        nameID = RM.getValue(41, character, 1);
        puffID = getRandomMessage(character, puffID);

        currentCharacter = character;

        RM.prepareVarText(18, RM.t(nameID));
        RM.prepareVarText(19, RM.t(puffID));
    }

    /**
     * returns the current mission ID.
     *
     * @return the missionID that's currently active.
     */
    public static final int getCurrentMission()
    {
        return currentMission;
    }

    /**
     * displays a game message at the top of the screen (go, finish).
     *
     * @param sprite the sprite to display
     * @param string the text to show
     */
    private static final void showGameMessage(int sprite, int string)
    {
        gameMessageText = string;
        gameMessageSprite = sprite;
        gameMessageTime = 30;
        // The target y is a quarter of the play area height, e.g. 50 for halfHeight 100.
        gameMessageTargetY = halfHeight - (halfHeight >> 1);
        // The message lasts 60 frames in all: it slides in, then slides out during the last 30.
        gameMessageTime = gameMessageTime << 1;
        gameMessageY = -(GCanvas.FONT_SMALL_HEIGHT << 1);
    }

    /**
     * restarts the game, does a full reset.
     *
     */
    public static final void restart(boolean progressbar)
    {
        if (progressbar) Menu.startLoading(105);

        // 60 frames of countdown pass before doStart allows input.
        gameStartCountdown = 60;
        gameFinishedCountdown = -1;
        waitForPlayer = true;
        gameMessageTime = -1;
        checkpointChanges = 0;
        eventCountDown = 0;
        currentRank = 0;
        currentBuggyAward = -1;

        int buggys = RM.getValue(231, currentMission, 2);
        int characters = RM.getValue(231, currentMission, 3);
        int carCount;

        // allocate cars
        carCount = Math.min(4, GCanvas.ones(buggys));
        // There is one car per set bit of the mission's buggy mask, at most 4 (the pool size) and
        // at least 1.
        if (carCount == 0) carCount = 1;

        if (carCount > 1) {
            int portraitWidth = RM.getWidth(31);
            int portraitHeight = RM.getHeight(31);
            // Opponent portraits are spread over the play area height. halfHeight 100, portrait
            // height 50 and 3 cars give a gap of 75.
            int gap = ((halfHeight << 1) - portraitHeight) / (carCount - 1);

            int targetPositionsX = halfWidth - (((carCount - 1) * (portraitWidth >> 1)) >> 1) - (portraitWidth >> 2);
            int targetPositionsY = gap >> 1;

            for (int i = 0, si = carCount - 1; i < si; i++) {
                // Each portrait starts off-screen to the right, staggered by twice the gap, and
                // eases in during the briefing.
                portraitEasePositionsX[i] = GCanvas.getWidth() + (i * (gap << 1)); // starts outside the screen
                portraitTargetPositionsX[i] = targetPositionsX;
                portraitTargetPositionsY[i] = targetPositionsY;

                targetPositionsX += portraitWidth >> 1;
                targetPositionsY += gap;
            }
        }

        cars = new ICar[carCount];
        carDistances = new int[carCount];
        drawingOrder = new int[carCount];

        // collision-flags
        for (int i = 0; i < 4; i++) {
            // Collision timestamps are frame numbers, so they are cleared along with frameCount.
            collisionsCar2Obstacle[i] = 0;

            for (int c = 0; c < 4; c++) {
                collisionsCar2Car[i][c] = 0;
            }
        }

        // The player is always cars[0]; pair ordering, getRandomCar and the portraits rely on
        // this.
        playerCar = carPool[0];
        playerCar.setType(playerCarType);
        cars[0] = playerCar;
        autoAccelerate = true;

        int cc = 0;

        // set the buggy-type
        for (int i = 1; i < carCount; i++) {
            ICar c = carPool[i];
            cars[i] = c;
            drawingOrder[i] = i;

            // Opponents take the mask's buggy types in ascending order, skipping the player's type
            // and using each type once. If the mask runs out, a car keeps its previous type.
            for (int iz = cc; iz < 8; iz++) {
                if ((iz != playerCarType) && (((buggys >> iz) & 1) != 0)) {
                    c.setType(iz);
                    cc = iz + 1;
                    break;
                }
            }
        }

        // preset character
        cc = 0;

        for (int i = 1; i < carCount; i++) {
            ICar c = cars[i];

            // Characters come from the low four bits of the mission's character mask, in order.
            for (int iz = cc; iz < 4; iz++) {
                if (((characters & (1 << iz)) != 0)) {
                    c.setCharacter(iz);
                    cc = iz + 1;
                    break;
                }
            }
        }

        // particle-stream
        particles = new int[32][4];

        // collectables are copied, since picked up ones get removed
        short clonedCollectables[] = RM.getShorts(collectablesID);
        // The resource list is copied because pickups zero its entries and projection rewrites its
        // positions.
        collectables = new short[clonedCollectables.length];
        System.arraycopy(clonedCollectables, 0, collectables, 0, clonedCollectables.length);
        projectCollectables();

        // set all positions etc.
        int x = 0;
        int y = 0;

        for (int i = 0, c = carCount; i < c; i++) {
            // Car i starts at spawn point i, converted from map units to world units.
            ICar car = cars[i];

            // set starting position
            x = RM.getValue(spawnPointsID, i, 0) << 10;
            y = RM.getValue(spawnPointsID, i, 1) << 10;

            car.setRespawnX(x);
            car.setRespawnY(y);

            // set initial direction
            car.setRespawnDirection(0, 1024, 0);

            car.reset();

            // Initial ranks follow the spawn order.
            car.setRank(i + 1); // 1, 2, 3, ...

            car.initSystem();
        }

        // lerp the view, but do no transition
        calculateView(playerCar, false);

        // view has changed
        backbuffer.invalidate();

        // reset frame counter
        frameCount = 0;

        firstFrameDrawn = false;

        // start the timer
        timerInit();

        // Finally set ranks
        updateRanks();

        // reset the hud
        int s = hudCounterValues.length;
        for (int i = 0; i < s; i++) {
            // -1 never matches a real value, so every counter is rebuilt on the next HUD draw.
            hudCounterValues[i] = -1; // invalid
        }

        // Requests a full HUD redraw.
        setHudDirty(65535);

        if (progressbar) Menu.stopLoading();
    }

    /**
     * pre-calculates the 2D-coords of the collectables.
     *
     */
    private static final void projectCollectables()
    {
        int stride = RM.getHeight(collectablesID);
        short list[] = collectables;
        int s = list.length;

        short values[] = RM.getShorts(119);

        for (int i = 0; i < s; i += stride) {
            // Positions of collectables that have a sprite are converted in place to screen
            // coordinates. This must run once per fresh copy of the list.
            if (values[list[i] << 1] > 0) { // only collectables with a sprite
                int x = list[i + 1];
                int z = list[i + 2];
                int proH = getTerrainHeight(x, z);

                int sx = x;
                int sy = z >> 1;
                sy -= proH;

                list[i + 1] = (short) sx;
                list[i + 2] = (short) sy;
            }
        }
    }

    /**
     * prepares the fast lookup-grid for sprites.
     *
     */
    private static final void prepareSpriteGrid()
    {
        // store 2d position of all sprites
        int worldWidth = terrain.getWidth();
        int worldHeight = terrain.getHeight();

        spriteGridWidth = (worldWidth >> 7);
        // The sprite grid covers projected screen coordinates, where y is halved. It therefore has
        // half as many 128-pixel rows as the world height would give: a 2048-high world gives 8
        // rows.
        spriteGridHeight = (worldHeight >> 8);
        // Rows are addressed by shifting with log2 of the width, so the layout assumes the grid
        // width is a power of two.
        spriteGridStrideShift = GCanvas.log2(spriteGridWidth);

        int gridListSize = spriteGridWidth * spriteGridHeight;

        // The grid is built in two passes. The first only counts entries per cell so each cell
        // list can be allocated at its exact size; the second fills the lists.
        short counts[] = new short[gridListSize];
        int id;

        // read all sprites in and categorize them
		int spriteCount = spriteMap.length / 3;

        projectedSpriteY = new short[spriteCount];

        int i, si, c, s, j, st;

        int rcw, rch, rcx, rcy;
		int spriteX, spriteY, spriteProH;
        int sprite;
        int tile;

        for (si = 0; si < spriteCount; si++) {
            st = si * 3;

            sprite = spriteMap[st + 0];
            tile = spriteMapping[(sprite * 3) + 0];

            // Mappings with a negative tile are not drawn and get no grid entry. The second pass
            // must skip exactly the same sprites, or the lists overflow.
            if (tile < 0) {
                continue;
            }

            spriteX = spriteMap[st + 1];
            spriteY = spriteMap[st + 2];

            rcw = RM.getWidth(tile);
            rch = RM.getHeight(tile);

            // The sprite is projected to screen as half its ground y minus the terrain height, the
            // same as cars and collectables.
            spriteProH = getTerrainHeight(spriteX, spriteY);

            // project to screen
			spriteY = (spriteY >> 1) - spriteProH;

            rcx = spriteX - (rcw >> 1);
            rcy = spriteY - rch;

            // The screen rectangle spans from the sprite's top to its base at spriteY.
            c = classifySprites(gridClassifications, rcx, rcy, rcx + rcw, spriteY, spriteGridWidth - 1, spriteGridHeight - 1, 7, spriteGridStrideShift);

			// add to grid
			for (j = 0; j < c; j++) {
                id = gridClassifications[j];
				counts[id]++; // just count
			}
        }

        // now allocate the lists of all
        // sprites that are inside the spritegrid
        spriteGrid = new short[gridListSize][];

        for (i = 0; i < gridListSize; i++) {
            s = counts[i];
            // The counts are reset so the second pass can reuse them as per-cell write positions.
            counts[i] = 0;

            if (s > 0) { // list would be empty otherwise
                spriteGrid[i] = new short[s];
            }
        }

        // again: read all sprites in and categorize them. This time also put them into the grid
        for (si = 0; si < spriteCount; si++) {
            st = si * 3;

            sprite = spriteMap[st + 0];
            tile = spriteMapping[(sprite * 3) + 0];

            if (tile < 0) {
                continue;
            }

            spriteX = spriteMap[st + 1];
            spriteY = spriteMap[st + 2];

            rcw = RM.getWidth(tile);
            rch = RM.getHeight(tile);

            spriteProH = getTerrainHeight(spriteX, spriteY);

            // project to screen
            spriteY = (spriteY >> 1) - spriteProH;

            rcx = spriteX - (rcw >> 1);
            rcy = spriteY - rch;

            // The projected base y is kept per sprite for querySprites.
            projectedSpriteY[si] = (short) spriteY;

            c = classifySprites(gridClassifications, rcx, rcy, rcx + rcw, spriteY, spriteGridWidth - 1, spriteGridHeight - 1, 7, spriteGridStrideShift);

            for (j = 0; j < c; j++) {
                id = gridClassifications[j];
                spriteGrid[id][counts[id]++] = (short) si;
            }
        }
    }

    /**
     * calculates the tiles this sprite lies in (1 tile or up to four tiles).
     *
     * @param data the array to put the tile ids to
     * @param x1 the left border of the sprite
     * @param y1 the top border of the sprite
     * @param x2 the right border of the sprite
     * @param y2 the bottom border of the sprite
     * @param gxmax the maximum allowed gridcell in x-direction
     * @param gymax the maximum allowed gridcell in y-direction
     * @param shift the number of bits to shift the coordinates to match the gridcoordinates
     * @param strideShift the shift for the number of gridcells in a row
     *
     * @return the number of classifications done
     */
    private static final int classifySprites(int[] data,
                                          	 int x1, int y1,
                                             int x2, int y2,
                                             int gxmax, int gymax,
                                             int shift, int strideShift)
    {
        // Coordinates outside the grid are clamped to the border cells.
        int gx1 = x1 >> shift;
        int gx2 = x2 >> shift;
        int gy1 = y1 >> shift;
        int gy2 = y2 >> shift;

        if (gx1 < 0) {
            gx1 = 0;
        }
        if (gx1 > gxmax) {
            gx1 = gxmax;
        }

        if (gx2 < 0) {
            gx2 = 0;
        }
        if (gx2 > gxmax) {
            gx2 = gxmax;
        }

        if (gy1 < 0) {
            gy1 = 0;
        }
        if (gy1 > gymax) {
            gy1 = gymax;
        }

        if (gy2 < 0) {
            gy2 = 0;
        }
        if (gy2 > gymax) {
            gy2 = gymax;
        }

        // Only corner cells are recorded, so a rectangle must span at most two cells along each
        // axis to appear in every cell it touches. data receives 1, 2 or 4 ids.
        int elementCount = 0;

        data[elementCount++] = gx1 + (gy1 << strideShift); // top left always

        if (gx1 == gx2) { // case 1: rect lies on only one column
            if (gy1 != gy2) {
                data[elementCount++] = gx1 + (gy2 << strideShift);
            }
        } else { // case 2: rect lies in up to 4 corners
            data[elementCount++] = gx2 + (gy1 << strideShift);

            if (gy1 != gy2) {
                data[elementCount++] = gx1 + (gy2 << strideShift);
                data[elementCount++] = gx2 + (gy2 << strideShift);
            }
        }

        return elementCount;
    }

    /**
     * prepares the fast lookup-grid for collisions.
     *
     */
    private static final void prepareCollisionGrid()
    {
        int worldWidth = terrain.getWidth();
        int worldHeight = terrain.getHeight();

        worldWidth = (worldWidth >> 7);
        worldHeight = (worldHeight >> 7);
        collisionGridStrideShift = GCanvas.log2(worldWidth);

        int gridListSize = worldWidth * worldHeight;

        // The collision grid uses 128-unit cells over unprojected map coordinates.
        byte counts[] = new byte[gridListSize];

        // read all sprites in and categorize them
		int spriteCount = spriteMap.length / 3;

        int i, si, c, s, j, st;

		int rcx, rcy;
        int sprite, movable;
        int id;

        for (si = 0; si < spriteCount; si++) {
            st = si * 3;
            sprite = spriteMap[st + 0];
            if (spriteMapping[(sprite * 3) + 0] < 0) {
                continue; // sprite is not drawn
            }

            movable = spriteMapping[(sprite * 3) + 1];

            // Mappings with movable 0 take no part in collisions.
            if (movable == 0) {
                continue;    // sprite is not-collidable
            }

            rcx = spriteMap[st + 1];
            rcy = spriteMap[st + 2];
            // The collision centre sits 24 units above the sprite's base position, as in
            // queryObstacleCollisions. Each obstacle is entered in every cell its 32-unit
            // surroundings touch, so a car searching its own cell also finds obstacles just across
            // a border.
            rcy -= (movable == 1 ? 24 : 24);

            // classify sprite
            c = classifyCollisions(gridClassifications, rcx, rcy, worldWidth - 1, worldHeight - 1, 7, 32, collisionGridStrideShift);

            // add to grid
            for (j = 0; j < c; j++) {
                id = gridClassifications[j];
                counts[id]++;
            }
        }

        // now allocate the lists of all
        // sprites that are collidable
        collisionGrid = new short[gridListSize][];

        for (i = 0; i < gridListSize; i++) {
            s = counts[i];
            counts[i] = 0;

            if (s > 0) { // list would be empty otherwise
                collisionGrid[i] = new short[s];
            }
        }

        // again: read all sprites in and categorize them. This time also put them into the grid
        for (si = 0; si < spriteCount; si++) {
            st = si * 3;
            sprite = spriteMap[st + 0];
            if (spriteMapping[(sprite * 3) + 0] < 0) {
                continue; // sprite is not drawn
            }

            movable = spriteMapping[(sprite * 3) + 1];

            if (movable == 0) {
                continue;    // sprite is not-collidable
            }

            rcx = spriteMap[st + 1];
            rcy = spriteMap[st + 2];
            rcy -= (movable == 1 ? 24 : 24);

            // classify sprite
            c = classifyCollisions(gridClassifications, rcx, rcy, worldWidth - 1, worldHeight - 1, 7, 32, collisionGridStrideShift);

            for (j = 0; j < c; j++) {
                id = gridClassifications[j];
                collisionGrid[id][counts[id]++] = (short) si;
            }
        }
    }

    /**
     * shortcut-classifier algorithm for collision-grid.
     *
     * @param data the array to put the tile ids to
     * @param x the x position to check
     * @param y the y position to check
     * @param worldWidthGRID the maximum gridcell in x-direction
     * @param worldHeightGRID the maximum gridcell in y-direction
     * @param shift the number of bits to shift the coordinates to match the gridcoordinates
     * @param radius the radius to look around
     * @param strideShift the shift for the number of gridcells in a row
     *
     * @return the number of classifications done
     */
    private static final int classifyCollisions(int[] data,
			                                    int x, int y,
			                                    int worldWidthGRID,
			                                    int worldHeightGRID,
			                                    int shift, int radius,
			                                    int strideShift)
    {
        // The square of the given radius around the point decides which cells are used, 1, 2 or 4
        // of them.
        int gx1 = (x - radius) >> shift;
        int gx2 = (x + radius) >> shift;
        int gy1 = (y - radius) >> shift;
        int gy2 = (y + radius) >> shift;
        int elementCount = 0;

        if (gx1 < 0) {
            gx1 = 0;
        }
	    if (gx1 > worldWidthGRID) {
            gx1 = worldWidthGRID;
        }

        if (gx2 < 0) {
            gx2 = 0;
        }
	    if (gx2 > worldWidthGRID) {
            gx2 = worldWidthGRID;
        }

        if (gy1 < 0) {
            gy1 = 0;
        }
	    if (gy1 > worldHeightGRID) {
            gy1 = worldHeightGRID;
        }

        if (gy2 < 0) {
            gy2 = 0;
        }
	    if (gy2 > worldHeightGRID) {
            gy2 = worldHeightGRID;
        }

        data[elementCount++] = gx1 + (gy1 << strideShift);

        if (gx1 == gx2) {
            if (gy1 != gy2) {
                data[elementCount++] = gx1 + (gy2 << strideShift);
            }
        } else {
            data[elementCount++] = gx2 + (gy1 << strideShift);
            if (gy1 != gy2) {
                data[elementCount++] = gx1 + (gy2 << strideShift);
                data[elementCount++] = gx2 + (gy2 << strideShift);
            }
        }
        return elementCount;
    }

    /*****************************************************************************
     * MENU HANDLING
     *****************************************************************************/

    /**
     * this gets called from the menu, the whole hud gets redrawn.
     *
     */
    public static final void notify(boolean unpause)
    {
        setHudDirty(65535);
    }

    /**
     * sets default game options.
     *
     */
    public static final void setOptionDefaults()
    {
        Menu.setOption(12, 7);
        Menu.setOption(15, 1);
        playerCarType = 0;
    }

    /**
     * method to handle all menu actions the game has to react to.
     *
     * @param action the action to perform
     * @param param the parameter of the action
     */
    public static final void performMenuAction(int action, int param)
    {
        int menu;

        switch (action) {
            case 9: // after mission selection
                if (preparedMission != currentMission) {
                    prepareMission(currentMission);
                }

                // fall through
            case 8:
                // With more than one buggy available the car menu opens; otherwise the default car
                // is used.
                if (Menu.evaluateCondition(11, -1)) {
                    Menu.performMenuAction(5, 7);
                } else {
                    playerCarType = 0;
                    Menu.performMenuAction(7);
                }
                break;

            case 10: // car selected
                playerCarType = param;
                Menu.performMenuAction(7);
                break;

            case 11: // awards
            {
                // Each assigned award opens the award menu and ends this call, so the later checks
                // wait for another call.
                if (assignAward(RM.getValue(231, currentMission, 10))
                    || assignAward(RM.getValue(231, currentMission, 11))) {
                    break;
                }

                // check whether all missions of a team are won well enough
                int teamAwards = RM.getHeight(234);
                for (int i = 0; i < teamAwards; i++) {
                    int teamMissions = RM.getValue(234, i, 0);
                    int worstRank = RM.getValue(234, i, 1);
				    boolean ok = true;

                    for (int c = 0, s = RM.getHeight(231); c < s; c++) {
                        if ((teamMissions & (1 << c)) != 0) {
                            // get rank of this mission
                            int misRank = getMissionRank(c);

                            // A team award needs every mission in its mask won with a rank no
                            // worse than worstRank; 0 (not won) and 4 both fail.
                            if ((misRank == 0) || (misRank == 4) || (misRank > worstRank)) {
			                    ok = false;
			                    break;
                            }
                        }
                    }
				
				    if (ok) {
                        if (assignAward(RM.getValue(234, i, 2))) return;
                        if (assignAward(RM.getValue(234, i, 3))) return;
				    }
                }

                // enter a highscore?
                if (newHighscorePending) {
                    newHighscorePending = false;

                    Menu.performMenuAction(5, 18);
                    Menu.addLocalHighscoreCandidate();
                    break;
                }

                // Option 16 records that the all-missions message was shown once.
                if (Menu.getOption(16) == 0) {
                    int missions = RM.getHeight(231);
                    int wonMissions = 0;

                    for (int i = 0; i < missions; i++) {
                        int r = getMissionRank(i);

                        if ((r > 0) && (r < 4)) {
                            wonMissions++;
                        }
                    }

                    if (wonMissions == missions) { // all missions have been won
		                Menu.setOption(16, 1);
		                RM.setString(199, RM.t(186));
		                Menu.performMenuAction(5, 17);
		                break;
                    }
                }

                Menu.saveOptions();

                if (getMissionRank(currentMission) != 0) {
                    Menu.performMenuAction(6, 6);
                }
                break;
            }

            case 14: // next mission
                performMenuAction(42, currentMission + 1);
                break;

            case 41: // show stage
                quickPlay = false;
                prepareStageMenu(param);
                Menu.performMenuAction(5, param);
                break;

            case 42: // select mission
                prepareMission(param);
                Menu.setMenuCaller(14, Menu.getCurrentMenu());
                Menu.performMenuAction(5, 9);
                break;

            case 44: // from result menu
            {
			    boolean newHighscore = prepareStats();

                if (quickPlay) {
                    quickPlay = false;
                    Menu.performMenuAction(5, 16);
                } else if (newHighscore) {
                    Menu.performMenuAction(6, 15);
                } else {
                    Menu.performMenuAction(6, 14);
                }
                break;
            }

            case 47: // quickplay
            {
                quickPlay = true;

                int quickPlayMission = getQuickPlayMission();
                prepareMission(quickPlayMission);
                playerCarType = getQuickPlayCar(quickPlayMission);

                Menu.performMenuAction(7);
                break;
            }

            case 48: // back to the stage of the current mission
            {
                menu = getMissionStage(getCurrentMission());
                int itemCount = Menu.getMenuItemCount(menu);

                for (int i = 0; i < itemCount; i++) {
                    if (Menu.getMenuItemTarget(menu, i) == getCurrentMission()) {
                        Menu.setDefaultSelection(menu, i);
                        break;
                    }
                }

                prepareStageMenu(menu);
                Menu.performMenuAction(6, menu);
                break;
            }

			default:
                // Actions 38 to 40 refresh the car physics parameters, the location friction and
                // the AI handicap.
                if (action == 38) {
                    for (int i = 0; cars != null && i < cars.length; i++) { // no cars before the first race
                        cars[i].updatePhysicsParams();
                    }
                    return;
                }

                if (action == 39) {
                    locationFriction = RM.getValue(227, RM.getValue(228, currentTrack, 0), 2);
                    return;
                }

                if (action == 40) {
                    aiHandycap = RM.getValue(231, currentMission, 6);
                    return;
                }
                break;
        }
    }

    /**
     * event for changing a menu.
     *
     * @param menu the menu-ID of the menu to switch to
     * @param source the menu-ID to switch from
     */
    public static final void onPrepareMenuChange(int menu, int source)
    {
        int targetID;

        // car selection: set captions of the available cars
        if (menu == 7) {
            int carSelection = playerCarType;
            int items = Menu.getMenuItemCount(menu);

            for (int i = 0; i < items; i++) {
                targetID = Menu.getMenuItemTarget(menu, i);

                // Targets of -1 are not cars; disabled cars show a placeholder caption.
                if (targetID != -1) {
                    if (Menu.getMenuItemEnabled(menu, i)) {
                        Menu.setMenuItemCaption(menu, i, RM.getValue(230, targetID, 0));

                        if (targetID == carSelection) {
                            Menu.setDefaultSelection(menu, i);
                        }
                    } else {
						Menu.setMenuItemCaption(menu, i, 118);
                    }
                }
            }
        }

        // show the character image
        if (((menu == 13) || (menu == 9)) && (currentCharacter >= 0)) {
            int icon = RM.getValue(41, currentCharacter, 0);
            if (icon > 0) {
                Menu.setMenuCaptionImage(icon);
            }
        }

        // make room for the buggy
		if ((menu == 7)
             || ((menu == 17) && (currentBuggyAward >= 0)))
        {
            Menu.setMenuCaptionOffset(60);
        }

        // if a new mission has to be prepared
        if ((menu == 6)
			&& (source == 9))
        {
            if (preparedMission != currentMission) {
                prepareMission(currentMission);
                Menu.evaluateMenuConditions(menu);
            }
        }
    }

    /**
     * prepares a menu for a given stage.
     *
     * @param stage the stage to prepare
     */
    private static final void prepareStageMenu(int stage)
    {
        // The last menu item is left out.
        int menuItems = Menu.getMenuItemCount(stage) - 1;

        for (int i = 0; i < menuItems; i++) {
            int caption = Menu.getMenuItemCaption(stage, i);

            if (RM.isVarText(caption)) {
                setMissionName(caption, Menu.getMenuItemTarget(stage, i));
            }
        }
    }

    /**
     * returns the stage menu the given mission is in.
     * 
     * @param mission the mission-ID to look up
     *
     * @return the stage the mission is in
     */
    private static final int getMissionStage(int mission)
    {
        if (checkMissionStage(mission, 2)) {
            return 2;
        }

        if (checkMissionStage(mission, 3)) {
            return 3;
        }

        if (checkMissionStage(mission, 4)) {
            return 4;
        }

        if (checkMissionStage(mission, 5)) {
            return 5;
        }

        // Missions not found in stages 2 to 5 belong to stage 1.
        return 1;
    }

    /**
     * checks whether the given mission is inside this mission-stage.
     *
     * @param mission the mission-ID to search for
     * @param menu the menu-ID to search in
     *
     * @return <code>true</code> if yes
     */
    private static final boolean checkMissionStage(int mission, int menu)
    {
        int menuItems = Menu.getMenuItemCount(menu);

        for (int i = 0, s = menuItems - 1; i < s; i++) {
            if (Menu.getMenuItemTarget(menu, i) == mission) {
                return true;
            }
        }

        return false;
    }

    /**
     * assigns the given award, if not already assigned, and shows it.
     *
     * @param award the award-id to assign
     *
     * @return <code>true</code> if something was assigned
     *         and <code>false</code> otherwise
     */
    private static final boolean assignAward(int award)
    {
        // Award 0 means none. Each award is given only once, tracked as a bit in option 14.
        if ((award != 0) && (Menu.isOptionBitSet(14, award) == false)) {
            Menu.setOptionBit(14, award);
            prepareAward(award);
            Menu.performMenuAction(5, 17);
            return true;
        }

        return false;
    }

    /**
     * sets the mission name in the given var-text to the mission name of the given mission.
     *
     * @param textID the text-id to set
     * @param misID the mission-id to get the name from
     */
    private static final void setMissionName(int textID, int misID)
    {
        RM.prepareVarText(textID, RM.t(RM.getValue(39, RM.getValue(231, misID, 1), 0)));
    }

    /**
     * prepares the award message and also reveals the part in the options.
     *
     */
    private static final void prepareAward(int award)
    {
        // get type and string
        int type = RM.getValue(232, award, 1);
        int varText = RM.getValue(232, award, 0);
        int string = RM.getValue(37, type, 0);

        // check whether to unlock something in the options
        switch (type) {
            // Type 1 sets a bit in option 12, the mission unlocks; type 2 sets a bit in option 15,
            // the buggy unlocks.
            case 1:
                Menu.setOptionBit(12, RM.getValue(232, award, 2));
                break;

            case 2:
				currentBuggyAward = RM.getValue(232, award, 2);
                Menu.setOptionBit(15, currentBuggyAward);
                break;
			
			default:
                break;
        }

        // apply to description
        if (RM.isVarText(string)){
            RM.prepareVarText(string, RM.t(varText));
        }

        // apply to the award view
        RM.setString(199, RM.t(string));
    }

    /**
     * prepares the texts for the given mission.
     *
     * @param mis the mission to prepare
     */
	private static final void prepareMission(int mis)
    {
		preparedMission = mis;

        int missionType = RM.getValue(231, mis, 1);

        int sc1 = RM.getValue(231, mis, 7);
        int sc2 = RM.getValue(231, mis, 8);
        int sc3 = RM.getValue(231, mis, 9);
        int award1 = RM.getValue(231, mis, 10);
        int award2 = RM.getValue(231, mis, 11);

		int gameSetup = RM.getValue(39, missionType, 2);
        int scoreFormat = RM.getValue(38, gameSetup, 0);
        int thresholdFormat = RM.getValue(38, gameSetup, 2);

        // set name
		RM.setString(197, RM.t(RM.getValue(39, missionType, 1)));

        // set medals
		String[] vt = new String[3];
        vt[0] = getFormattedScore(sc1, thresholdFormat);
        vt[1] = getFormattedScore(sc2, thresholdFormat);
        vt[2] = getFormattedScore(sc3, thresholdFormat);

        RM.prepareVarText(4, vt);

        // set gift
        int gift = RM.getValue(37, RM.getValue(232, award1, 1), 1);
        // Falls back to the second award when the first has no gift text.
        if (gift == -1) {
            gift = RM.getValue(37, RM.getValue(232, award2, 1), 1);
        }

        RM.setString(198, gift != -1 ? RM.t(gift) : "");

        // set the best result so far
        if (evaluateCondition(8, mis)) {
            int prevScore = Menu.getHighscoreScore(mis, 0);

            RM.prepareVarText(17, RM.t(RM.getValue(36, getMissionRank(mis), 0)), getFormattedScore(prevScore, scoreFormat));
        } else {
            RM.prepareVarText(17, RM.t(90), RM.t(206));
        }

        // set playdescription (characters)
        int characters = RM.getValue(231, mis, 3);

        currentCharacter = -1;

        if (characters == 0) {
            RM.setString(149, "");
        } else {    // pick a random character for preview
			// r picks one of the first, at most three, set bits. For characters 0b1010 and r = 1
			// the loop ends with currentCharacter 3.
			int r = GCanvas.getRandom(0, Math.min(GCanvas.ones(characters), 3));

            while (r >= 0) {
	            if (((characters) & 1) == 1) r--;
                characters = characters >>> 1;
                currentCharacter++;
            }

            int remarkText = RM.getValue(40, RM.getValue(41, currentCharacter, 6), GCanvas.getRandom(0, 4)); // get random puff-string
            RM.prepareVarText(20, RM.getValue(41, currentCharacter, 1), remarkText);

            RM.setString(149, RM.t(20));
        }
    }

    /**
     * prepares the variables for the quickplay.
     *
     */
    private static final void initQuickRaceData()
    {
        // get quickplay-missions
        for (int i = 0; i < 29; i++)
        {
            int missionType = RM.getValue(231, i, 1);

            if (isQuickPlayEnabled(missionType))
            {
                // Marks missions 0-28 whose type allows quick play.
                quickPlayMissionsMask |= (1 << i);
            }
        }

        // get default quickplay-missions
        for (int i = 0; i < 4; i++)
        {
            int mission = RM.getValue(233, i, 1);
            // Column 1 of table 233 lists missions that are always available in quick play.
            defaultQuickPlayMissionsMask |= (1 << mission);
        }

        // reset random usage
        quickPlayMissionsUsage = 0x0;
	}

    /**
     * returns whether the given mission type might appear in quickplay.
     *
     * @param missionType the type of the mission
     * @return <code>true</code> if quickplay is possible for this mission-type
     */
    private static final boolean isQuickPlayEnabled(int missionType)
    {
        return missionType == 0 || missionType == 6;
    }

    /**
     * returns the car to drive in the quickrace.
     *
     * @param mission the quickrace mission
     * @return the car to assign to the upcoming quickrace
     */
    private static final int getQuickPlayCar(int mission)
    {
        int carID = 0;

        for (int i = 0; i < 4; i++)
        {
            // The first row of table 233 whose mission mask contains the mission decides the car;
            // the result is 0 if none does.
            if (((1 << mission) & RM.getValue(233, i, 0)) != 0)
            {
                carID = RM.getValue(233, i, 2);
                break;
            }
        }

        return carID;
    }

    /**
     * picks a random unlocked quickplay mission, preferring ones not used yet.
     *
     * @return a mission-ID.
     */
    private static final int getQuickPlayMission()
    {
        // create the bitmask of all currently unlocked missions
        int unlockMaskTotal = (Menu.getOption(12) & quickPlayMissionsMask) | defaultQuickPlayMissionsMask;

		// if cheat-mode is enabled, add all quickplay missions
        if (GCanvas.cheatEnabled(1)) {
            for (int i = 0; i < 29; i++) {
                if (isQuickPlayEnabled(RM.getValue(231, i, 1))) {
                    unlockMaskTotal |= (1 << i);
                }
            }
        }

        // check for 1s
        int possibleRaces = GCanvas.ones(unlockMaskTotal);
        int possibleRacesUsage;

        // A changed number of available missions resets the usage record.
        if (possibleRaces != numAvailQuickPlayMissions) {
            numAvailQuickPlayMissions = possibleRaces;
            quickPlayMissionsUsage = 0;
        }

        // start over when all missions were used
        possibleRacesUsage = quickPlayMissionsUsage;

        // Once every available mission has been used, a new round starts.
        if ((possibleRacesUsage ^ unlockMaskTotal) == 0) {
            possibleRacesUsage = 0;
            quickPlayMissionsUsage = 0;
        }

        int index = GCanvas.getRandom(0, possibleRaces);

        int mission = getSetBitNumber(unlockMaskTotal, index);

        // If the random pick was already used, the next unused mission is taken in bit order,
        // wrapping around. With bits {2, 5, 9} and index 0 on a used mission 2, index 1 gives
        // mission 5.
        if ((possibleRacesUsage & (1 << mission)) != 0) {
            // the mission was already used, so we have to search for the next available one
            for (int i = 0, s = possibleRaces; i < s; i++) {
                index++;
                index = index % possibleRaces;

                mission = getSetBitNumber(unlockMaskTotal, index);

                if ((possibleRacesUsage & (1 << mission)) == 0) {
                    possibleRacesUsage |= (1 << mission);
                    quickPlayMissionsUsage = possibleRacesUsage; // store for later usage
                    return mission;
                }
            }
        } else {
            possibleRacesUsage |= (1 << mission);
        }

        quickPlayMissionsUsage = possibleRacesUsage; // store for later usage

        return mission;
    }

    /**
     * returns the bit-number of the given set.
     *
     * @param unlockMaskTotal the bitmask to search the element in
     * @param index the index of the set bit we are looking for
     *
     * @return the number of the i-th bit that is set, or -1
     */
    private static final int getSetBitNumber(int unlockMaskTotal, int index)
    {
        int i = 0;
        int c = 0;

        // Bits are counted from 0 upwards: mask 0b10110 with index 1 gives 2. The result is -1
        // when the mask has fewer set bits.
        for (; i < 32; i++) {
            if ((unlockMaskTotal & (1 << i)) != 0) {
                if (c == index) {
                    return i;
                }

                c++;
            }
        }

        return -1;
    }

    /*****************************************************************************
     * HELPERS
     *****************************************************************************/

    /**
     * returns the given score formatted for display.
     *
     * @param score the score to format
     * @param format the format (0: time, 1: number, 2: rank)
     *
     * @return the formatted score
     */
    public static final String getFormattedScore(int score, int format)
    {
        String s = null;

        switch (format) {
            case 0:
                // Negative times show placeholder text. Unknown formats or ranks return null.
                if (score < 0) {
                    s = RM.t(206);
                } else {
                    s = RM.timeToString(score * 60);
                }
                break;

            case 1:
                s = String.valueOf(score);
                break;

            case 2:
                switch (score) {
                    case 1:
                        s = RM.t(89);
                        break;

                    case 2:
                        s = RM.t(88);
                        break;

                    case 3:
                        s = RM.t(87);
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }

        return s;
    }

    /**
     * evaluates a menu condition.
     *
     * @param condition the condition to evaluate
     * @param param the parameter of the condition
     *
     * @return <code>true</code> if the condition is met
     */
    public static final boolean evaluateCondition(int condition, int param)
    {
        switch (condition) {
            case 5: // any mission of the menu available
            {
                int menuItems = Menu.getMenuItemCount(param);

                for (int i = 0; i < menuItems; i++) {
                    if (evaluateCondition(6, Menu.getMenuItemTarget(param, i))) {
                        return true;
                    }
                }

                return false;
            }

            case 6: // mission unlocked
                // Only mission ids below 29 exist.
                return (param < 29) && (GCanvas.cheatEnabled(1) || Menu.isOptionBitSet(12, param));

            case 7: // next mission unlocked
                return evaluateCondition(6, currentMission + 1);

            case 8: // prepared mission already won
                return getMissionRank(preparedMission) != 0;

            case 10: // buggy unlocked
                return GCanvas.cheatEnabled(2) || Menu.isOptionBitSet(15, param);

            case 11: // more than one buggy available
            {
                int option = Menu.getOption(15);
                return GCanvas.cheatEnabled(2) || (GCanvas.ones(option) > 1);
            }

            case 12:
                return isInGame();

            case 13:
                return true;

            default:
                return true;
        }
    }

    /**
     * gets called when the language changed.
     *
     */
    public static final void onLanguageChanged()
    {
    }

    /**
     * draws the game specific parts of the menu background.
     *
     * @param menu the current menu
     * @param item the selected item
     * @param x the x-position to draw at
     * @param y the y-position to draw at
     */
    public static final void drawCustomMenuBackground(int menu, int item, int x, int y)
    {
        int image = -1;

        if (isMissionsMenu(menu)) {
            image = RM.getValue(36, getMissionRank(Menu.getMenuItemTarget(menu, item)), 1);
        } else if (menu == 15) {
            image = RM.getValue(36, currentRank, 1);
        }

        if (image >= 0) {
            GCanvas.drawImage(image, GCanvas.getWidth() - 10, Menu.MENU_SEPERATOR_TOP, Graphics.TOP | Graphics.RIGHT);
        }

        // Only the first eight car items, excluding those with action 3, show the buggy preview.
        if ((menu == 7) && (item >= 0) && (item < 8) && (Menu.getMenuItemAction(menu, item) != 3)) {
            int targetID = Menu.getMenuItemTarget(menu, item);
            drawMenuBuggy(x, Menu.getMenuCaptionBottom(), targetID);
        }

        if ((menu == 17) && (currentBuggyAward >= 0)) {
            drawMenuBuggy(x, Menu.getMenuCaptionBottom(), currentBuggyAward);
        }
    }

    /**
     * draws the rotating buggy and its stats in the menu.
     *
     * @param x the x-position of the stats
     * @param y the top of the area
     * @param type the buggy type
     */
    private static final void drawMenuBuggy(int x, int y, int type)
    {
        int labelWidth = GCanvas.getSpriteWidth(18) + 1;
        int barHeight = GCanvas.getSpriteHeight(18) + 1;
        int size = 60;
        int posX = GCanvas.getWidth() - (size >> 1) - 16;
        int posY = size;

        Car buggy = (Car) menuBuggy;

        if (buggy.getType() != type) {
            buggy.setType(type);
            buggy.initSystem();
        }

        Rotation localRotation = buggy.getLocalRotation();
        Rotation wheelRotation = buggy.getWheelRotation();

        // rotate the buggy
        localRotation.setIdentity();
        int length = RM.getLength(103);
        int frame = GCanvas.getGlobalFrameCount() % length;
        // The rotation table is read at the frame and a quarter period later, giving the two
        // components of the z rotation.
        localRotation.setRotationZ(RM.getValue(103, frame), RM.getValue(103, (frame + (length >> 2)) % length));
        localRotation.setScale(1536);

        buggy.initParticles();
        // y is passed doubled because the projection halves it.
        buggy.move(posX << 10, posY << 11, 1024);
        buggy.postStep(0);

        localRotation.setScale(1536);
        wheelRotation.set(localRotation);

        buggy.onDraw(GCanvas.getTargetGraphics());

        // draw the stats bars
        int barY = y + ((60 - barHeight * 3) >> 1);
        int stats = RM.getValue(230, type, 3);
        int barWidth = 50 << 1;

        for (int i = 0; i < 3; i++) {
            GCanvas.drawSprite(18, x, barY, i);

            Graphics g = GCanvas.getTargetGraphics();
            g.setColor(-13883095);
            g.drawRect(x + labelWidth, barY, barWidth, barHeight - 1);
            // Each bar uses one full colour channel, shifted by 16, then 8, then 0.
            g.setColor(0xff000000 | 255 << (2 - i) * 8);
            // Stats are percentages of a 100-pixel bar.
            g.fillRect(x + labelWidth + 1, barY + 1, RM.getValue(229, stats, i) * barWidth / 100 - 1, barHeight - 2);

            barY += barHeight;
        }
    }

    /**
     * returns whether the given menu is a missions menu.
     *
     * @param menu the menu to check
     *
     * @return <code>true</code> if yes
     */
    public static final boolean isMissionsMenu(int menu)
    {
        return Menu.getMenuCaption(menu) == 134;
    }

    /**
     * prepares the game sounds.
     *
     * @param sound the sound instance
     */
    public static final void prepareSounds(ISound sound)
    {
        sound.prepare(52, false);
        sound.prepare(53, false);
        sound.prepare(54, false);
    }

    /**
     * sets the given rank for the mission, if it is better than the old one.
     *
     * @param missionID the mission to set the rank to
     * @param rank the rank to set
     */
    private static final void setMissionRank(int missionID, int rank)
    {
        int oldScore = getMissionRank(missionID);

        if (rank != 0) {
	        // Lower rank numbers are better. A rank is stored only when it beats the stored one or
	        // none exists; getMissionRank reports the best bit set.
	        if ((rank < oldScore) || (oldScore == 0)) {
                switch (rank) {
                    case 1:
                        Menu.setOptionBit(10, missionID);
                        break;

                    case 2:
                        Menu.setOptionBit(8, missionID);
                        break;

                    case 3:
                        Menu.setOptionBit(6, missionID);
                        break;
					default:
                        break;
                }
            }
        }
    }

    /**
     * returns the rank of this mission.
     *
     * @param missionID the missionID of the rank to retrieve
     *
     * @return the highest rank
     */
    public static final int getMissionRank(int missionID)
    {
        if (Menu.isOptionBitSet(10, missionID)) {
            return 1;
        }

        if (Menu.isOptionBitSet(8, missionID)) {
            return 2;
        }

        if (Menu.isOptionBitSet(6, missionID)) {
            return 3;
        }

        return 0;
    }

    /**
     * updates the current hud-counter.
     *
     * @param player the player to update the counters for
     */
    private static final void updateHudCounter(ICar player)
    {
        // store current values
		int data;

		// Counter slots are: 0-2 time as minutes, seconds and hundredths; 3 score; 4 nitros; 5
		// checkpoint count; 6 current checkpoint. Time is scaled by 60, the same way as in
		// getFormattedScore.
		data = player.getTime() * 60;

        hudCounterValuesNew[0] = GCanvas.getMinute(data);
		hudCounterValuesNew[1] = GCanvas.getSecond(data);
		hudCounterValuesNew[2] = GCanvas.getHundredths(data);

        hudCounterValuesNew[4] = player.getNitros();
        hudCounterValuesNew[3] = player.getScore();
        hudCounterValuesNew[5] = RM.getHeight(checkPointsID);
        hudCounterValuesNew[6] = player.getCurrentCheckpoint();

        // check all values, if something has to be drawn
		int digits, number, divider, totalLimit, limit, frameOffset;
	    frameOffset = 0;
		for (int i = 0; i < hudCounterValues.length; i++)
	    {
	        digits = RM.getValue(35, i, 4);

		    number = hudCounterValuesNew[i];

		    // check change
		    if (number != hudCounterValues[i])
		    {
		        // Digits are rebuilt only when a value changed. Restart sets the stored values to
		        // -1, so every counter is rebuilt once.
		        hudCounterValues[i] = number;

		        // every counter has its own hud-redraw-flag
	            setHudDirty(RM.getValue(35, i, 2));

		        // restrict to the maximum value
		        totalLimit = RM.getValue(35, i, 5);
		        // Values above the counter's limit are shown as the limit.
		        limit = number < totalLimit ? number : totalLimit;

		        // store digits in frame-map
		        divider = (totalLimit + 1) / 10;
		        // Digits are taken from the most significant down. For a limit of 99 the divider
		        // starts at 10, so 57 becomes 5 and then 7.
		        int k = frameOffset;
				for (int z = 0; z < digits; z++)
	            {
				    data = limit / divider;
		            limit -= data * divider;
		            divider /= 10;

		            hudCounterFrames[k++] = data;
	            }
		    }

		    // The slot offset advances even for unchanged counters, so each counter keeps fixed
		    // slots. The digit counts of all counters must total at most 15.
		    frameOffset += digits;
	    }
    }

    /**
     * updates the current hud-progress.
     *
     * @param player the player to update the progress for
     *
     * @return the progress to draw with the ribbon
     */
    private static final int updateHudProgress(ICar player)
    {
        int result = 0;

        if (isCheckpointBased() == true) {
            int checkPoint = player.getCurrentCheckpoint();
            // The distance table has one entry more than there are checkpoints, so an index equal
            // to the count is still in range.
            if (checkPoint < checkpointDistances.length) {
                int longLength = checkpointDistances[checkPoint];
                int dis = longLength;

                int waypoint[];
				int x, z;

                waypoint = queryWaypoint(3, player, checkPoint);
				if (waypoint[0] != Integer.MIN_VALUE) {
                    // subtract the distance to the next checkpoint
					int shortLength = checkpointDistances[checkPoint];
                    x = player.getWorldPositionX() >> 10;
                    z = player.getWorldPositionY() >> 10;

                    // Both lengths come from the same entry. The result is the cumulative track
                    // length up to the current checkpoint minus the straight-line distance still
                    // left to it.
                    dis += shortLength - longLength - GCanvas.fastLength2D(waypoint[0] - x, waypoint[1] - z);
                }

                // hudProgressFact maps the full track length to 259. Together with the 5-pixel
                // marker, that fills the 264-pixel bar exactly.
                result = GCanvas.clamp((dis * hudProgressFact) >> 10, 0, 259);
            } else {
                // Past the last checkpoint the marker sits at the end of the bar.
                result = 259;
            }
        }

        return result;
    }

    /*****************************************************************************
     * INITIALIZATION
     *****************************************************************************/

    /**
     * initializes the game.
     *
     */
    public static final void init()
    {
        // create the circular-buffer
        initBackbuffer(GCanvas.getWidth(), GCanvas.getHeight());

        // create the terrain
        terrain = new RaycastTerrain();
        backbuffer.setLayer(0, terrain);

        // create the sprite layer
        sprites = new SpriteLayer();
        backbuffer.setLayer(1, sprites);

        // start-ease arrays
        portraitEasePositionsX = new int[3];
        portraitTargetPositionsX = new int[3];
        portraitTargetPositionsY = new int[3];

        // ready player car
        carPool = new ICar[4];
        
        // A fixed pool of four cars is reused by every race; restart picks from it.
        for (int i = 0; i < 4; i++) {
            carPool[i] = new Car();
        }

        // A separate car is used only for the menu preview; it makes no terrain height queries.
        menuBuggy = new Car();
        ((Car) menuBuggy).noHeightQueries = true;

        // 3d model data
        int numObjects = RM.getHeight(97);
        o3dVertices = new int[numObjects][];
        o3dNormals = new int[numObjects][];
        o3dFaces = new int[numObjects][];
        o3dColors = new int[numObjects][];
        o3dColor = new int[numObjects];
		o3dNumVertices = new int[numObjects];
		o3dNumNormals = new int[numObjects];
		o3dTextures = new int[numObjects];
        o3dUVs = new int[numObjects][];

		int vertex, normal, color, index, texture, uv;

		for (int i = 0; i < numObjects; i++) {
            vertex = RM.getValue(97, i, 0);
            index = RM.getValue(97, i, 2);
            normal = RM.getValue(97, i, 1);
            color = RM.getValue(97, i, 3);
            texture = RM.getValue(97, i, 5);
            uv = RM.getValue(97, i, 6);

            o3dNumVertices[i] = RM.getHeight(vertex);
			o3dVertices[i] = RM.getInts(vertex);

			if (index >= 0) { // convex polygons have no index-IDs
                o3dFaces[i] = RM.getInts(index);
            }

            if (normal >= 0) {
                o3dNumNormals[i] = RM.getHeight(normal);
                o3dNormals[i] = RM.getInts(normal);
            }

            o3dColor[i] = RM.getValue(97, i, 4);

            if (color >= 0) {
                o3dColors[i] = RM.getInts(color);
            }

            if (uv >= 0) {
                o3dUVs[i] = RM.getInts(uv);
            }

            if (texture >= 0) {
                o3dTextures[i] = texture;
            }

			// Every model overwrites the one shared vertex stride, so all vertex tables must have
			// the same width. drawObject uses this value for every model.
			o3dStrideVertices = RM.getWidth(vertex);
        }

		// buffers
        gridQueryResults = new int[512];

        // prepare quickplay-tables
        initQuickRaceData();
    }

    /**
     * updates the view window after the screen size changed.
     *
     */
    public static final void screenSizeChanged()
    {
        if (backbuffer != null) {
            backbuffer.setViewWindow(0, 0, GCanvas.getWidth(), GCanvas.getHeight() - 70);
        }

        // store screen-size
        halfWidth = GCanvas.getWidth() >> 1;
        // 70 pixels at the bottom are kept for the HUD; the halves describe the play area only.
        halfHeight = (GCanvas.getHeight() - 70) >> 1;
    }

    /**
     * initGame() loads the track of the prepared mission
     * and resets the game.
     * 
     */
    public static final void initGame(boolean progressbar)
    {
        if (progressbar) Menu.startLoading(105);

        currentMission = preparedMission; // init with menu-selection

        currentTrack = RM.getValue(231, currentMission, 0);
        gameType = RM.getValue(231, currentMission, 1);
        aiHandycap = RM.getValue(231, currentMission, 6);

        // set the current track structure
        currentLocation = RM.getValue(228, currentTrack, 0);
        int hmap = RM.getValue(228, currentTrack, 1);
        int decalmap = RM.getValue(228, currentTrack, 3);
        int spriteMapID = RM.getValue(228, currentTrack, 5);

        spawnPointsID = RM.getValue(228, currentTrack, 4);
        wayPointsID = RM.getValue(228, currentTrack, 6);
        checkPointsID = RM.getValue(228, currentTrack, 7);
        collectablesID = RM.getValue(228, currentTrack, 8);

        // mission-type game types
        goalType = RM.getValue(39, gameType, 2);
        eventType = RM.getValue(39, gameType, 7);
        eventTime = RM.getValue(39, gameType, 8);
        timerTickAction = RM.getValue(39, gameType, 4);
        checkpointAction = RM.getValue(39, gameType, 5);
        lapAction = RM.getValue(39, gameType, 6);

        // location data
        int textureID = RM.getValue(227, currentLocation, 0);
        int spriteMappingID = RM.getValue(227, currentLocation, 1);
        dustSprite = RM.getValue(227, currentLocation, 3);
        locationFriction = RM.getValue(227, currentLocation, 2);

        // resolve the current selections
        int objectCount = RM.getHeight(235);
        int entry;
        for (int i = 0; i < objectCount; i++) {
            entry = RM.getValue(235, i, 7);

            // Entries tagged 38, 39 and 40 get the chosen car type, location and mission written
            // into column 2.
            if (entry == 38) {
                RM.setValue(235, i, 2, playerCarType);
            }

            if (entry == 39) {
                RM.setValue(235, i, 2, currentLocation);
            }

            if (entry == 40) {
                RM.setValue(235, i, 2, currentMission);
            }
        }

        terrain.cleanUp();
        terrain.setHeightMap(hmap);

        // The height map resource is released once the terrain has taken it.
        RM.forget(hmap);

        terrain.setTexture(decalmap, textureID);
        terrain.setScaling();

        // draw the checkpoint decals according to action
        switch (checkpointAction) {
            case 2:
            case 5:
                // Score and tag missions draw no checkpoint decals.
                terrain.setDecals(-1, -1);
                break;

            default:
                terrain.setDecals(checkPointsID, 46);
                break;
        }

        sprites.setSize(terrain.getWidth(), terrain.getHeight());

        // carBounds first takes the terrain extent in world units. After the grids are built it is
        // narrowed by 20000 units at the sides and 40000 at top and bottom.
        int bounds[] = carBounds;
        int height = terrain.getMinWorldY();
        int maxHeight = terrain.getMaxWorldY();
        // The shift binds looser than the minus, so this is (width - 32) << 10.
        int width = terrain.getWidth() - 32 << 10;

        RM.setRect(bounds, 0, height, width, maxHeight);

        int miny = terrain.getMinScreenY();
        int maxy = terrain.getMaxScreenY();
        RM.setRect(mapBounds, 0, miny, width >> 10, maxy - miny);

        // check whether to show waypoints
		waypointsAvailable = (wayPointsID > 0) && (RM.getValue(39, gameType, 9) != 0);

		// The old sprite map is dropped and collected before the new one loads, so both are never
		// held at once.
		spriteMap = null; // remove old sprite-map
        System.gc();
		Thread.yield();

        spriteMap = RM.getShorts(spriteMapID);
        // One slot per sprite, so querySprites can list every sprite once.
        spriteIDCache = new short[spriteMap.length / 3]; // a slot for each sprite, so none is listed twice
        spriteMapping = RM.getShorts(spriteMappingID);

        // create the fast proximity-lookup grids
        prepareCollisionGrid();
        prepareSpriteGrid();

        // keep the cars away from the map borders
        bounds[0] += 20000;
        bounds[2] -= 20000;
        bounds[1] += 40000;
        bounds[3] -= 40000;

        // now, preset the checkpoint distances
		int previousX, previousY, dis;

        checkpointDistances = null;

        if (isCheckpointBased()) {
            int checkCount = RM.getHeight(checkPointsID);
            // The extra last slot repeats the total.
            checkpointDistances = new int[checkCount + 1];
            int preset = 0;

            for (int i = 0; i < checkCount; i++) {
                // get the distance from the checkpoint to the last one
                if (i == 0) {
                    // The first segment is measured from the first spawn point, so progress is
                    // zero at the start.
                    previousX = RM.getValue(spawnPointsID, 0, 0); // the start
                    previousY = RM.getValue(spawnPointsID, 0, 1);
                } else {
                    previousX = RM.getValue(checkPointsID, i-1, 0);
                    previousY = RM.getValue(checkPointsID, i-1, 1);
                }

                dis = GCanvas.fastLength2D(RM.getValue(checkPointsID, i, 0) - previousX,
                                           RM.getValue(checkPointsID, i, 1) - previousY); // screen units
                preset += dis;

                checkpointDistances[i] = preset;
            }

            checkpointDistances[checkCount] = preset;

            // 265216 is 259 << 10, the last marker position in fixed point. A total of 1036 gives
            // 256, and 1036 * 256 >> 10 = 259.
            hudProgressFact = 265216 / preset;
        }

        // reset all states
        restart(false);

        if (progressbar) Menu.stopLoading();
    }

    /**
     * creates the backbuffer if needed and updates the view window.
     *
     */
    public static final void initBackbuffer(int screenWidth, int screenHeight)
    {
        // set backbuffer
        if (backbuffer == null) {
            backbuffer = createBackbuffer();
        }

        screenSizeChanged();
    }

    /**
     * returns an instance of a backbuffer.
     *
     * @return the custom backbuffer
     */
    private static final ICircularBuffer createBackbuffer()
    {
        return new CircularBuffer();
    }
}
