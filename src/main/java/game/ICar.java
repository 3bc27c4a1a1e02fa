/*
 * Declares the operations of a car in the race. These cover vehicle type and character, physics
 * stepping and steering, collision tests and data, AI, checkpoint, waypoint and lap progress, race
 * results, nitro, and screen bounds. Positions are read in three axes, both current and previous.
 * Collision queries take a frame number and can test against another car or against a circle given
 * by centre and radius.
 */
package game;

import javax.microedition.lcdui.Graphics;

public interface ICar {
    public abstract void setType(int type);

    public abstract int getType();

    public abstract void setCharacter(int character);

    public abstract int getCharacter();

    public abstract void setRespawnDirection(int x, int y, int z);

    public abstract void updatePhysicsParams();

    public abstract void reset();

    public abstract void initSystem();

    public abstract void onDraw(Graphics g);

    public abstract void steer();

    /**
     * Takes a steering value, an acceleration value, and flags for the handbrake and nitro. The
     * other overload takes no inputs.
     */
    public abstract void steer(int steerInput, int accelerating, boolean handBraking, boolean useNitro);

    public abstract void step();

    public abstract void updateCollisionData(int collisionFrame);

    public abstract void postStep(int flags);

    /**
     * The flag selects whether the wheels are held to the ground while constraints are applied.
     */
    public abstract void satisfy(boolean constrainWheelsToGround);

    public abstract boolean checkCollision(ICar car, int frame);

    public abstract boolean checkCollision(int targetX, int targetY, int radius, int frame);

    /**
     * Takes the same circle and frame as the circle form of checkCollision, but returns no result.
     */
    public abstract void checkWhiskerCollision(int targetX, int targetY, int radius, int frame);

    public abstract int getMass();

    /**
     * The collision centre is read per index and per axis through these three methods.
     */
    public abstract int getColCenterX(int index);

    public abstract int getColCenterY(int index);

    public abstract int getColCenterZ(int index);

    public abstract int[] getPart(int index);

    public abstract int getAiState();

    public abstract void setAiState(int aiState);

    public abstract int getCruiseInfo();

    public abstract void setCruiseInfo(int cruiseInfo);

    public abstract int getCurrentCheckpoint();

    public abstract void setCurrentCheckpoint(int currentCheckpoint);

    public abstract int getCurrentLap();

    public abstract void setCurrentLap(int currentLap);

    public abstract void setCurrentWaypoint(int currentWaypoint);

    public abstract int[] getEstimatedScreenBounds();

    public abstract boolean isFinished();

    public abstract void setFinished(boolean finished);

    public abstract boolean isFlagged();

    public abstract void setFlagged(boolean flagged);

    public abstract void setHandyCap(int handyCap);

    public abstract int getNitro();

    public abstract int getNitros();

    public abstract void setNitros(int nitros);

    public abstract int getObstacleCollisions();

    public abstract void setObstacleCollisions(int obstacleCollisions);

    public abstract int getPlayerCollisions();

    public abstract void setPlayerCollisions(int playerCollisions);

    public abstract int getRank();

    public abstract void setRank(int rank);

    public abstract int getScore();

    public abstract void setScore(int score);

    public abstract int[] getScreenBounds();

    public abstract int getSpeed();

    public abstract int getTime();

    public abstract void setTime(int time);

    public abstract int getVelocity();

    /**
     * The current position in three axes, with the previous position read through the Old getters
     * below.
     */
    public abstract int getWorldPositionX();

    public abstract int getWorldPositionY();

    public abstract int getWorldPositionZ();

    public abstract int getWorldPositionOldX();

    public abstract int getWorldPositionOldY();

    public abstract int getWorldPositionOldZ();

    public abstract void setRespawnX(int respawnX);

    public abstract void setRespawnY(int respawnY);
}
