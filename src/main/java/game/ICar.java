package game;

import javax.microedition.lcdui.Graphics;

public interface ICar {
    public abstract void setType(int i);

    public abstract int getType();

    public abstract void setCharacter(int i);

    public abstract int getCharacter();

    public abstract void setRespawnDirection(int i, int j, int k);

    public abstract void updatePhysicsParams();

    public abstract void reset();

    public abstract void initSystem();

    public abstract void onDraw(Graphics g);

    public abstract void steer();

    public abstract void steer(int i, int j, boolean flag, boolean flag1);

    public abstract void step();

    public abstract void updateCollisionData(int k);

    public abstract void postStep(int k);

    public abstract void satisfy(boolean flag);

    public abstract boolean checkCollision(ICar car, int k);

    public abstract boolean checkCollision(int k, int l, int i1, int j1);

    public abstract void checkWhiskerCollision(int k, int l, int i1, int j1);

    public abstract int getMass();

    public abstract int getColCenterX(int k);

    public abstract int getColCenterY(int k);

    public abstract int getColCenterZ(int k);

    public abstract int[] getPart(int k);

    public abstract int getAiState();

    public abstract void setAiState(int k);

    public abstract int getCruiseInfo();

    public abstract void setCruiseInfo(int k);

    public abstract int getCurrentCheckpoint();

    public abstract void setCurrentCheckpoint(int k);

    public abstract int getCurrentLap();

    public abstract void setCurrentLap(int k);

    public abstract void setCurrentWaypoint(int k);

    public abstract int[] getEstimatedScreenBounds();

    public abstract boolean isFinished();

    public abstract void setFinished(boolean flag);

    public abstract boolean isFlagged();

    public abstract void setFlagged(boolean flag);

    public abstract void setHandyCap(int i);

    public abstract int getNitro();

    public abstract int getNitros();

    public abstract void setNitros(int k);

    public abstract int getObstacleCollisions();

    public abstract void setObstacleCollisions(int k);

    public abstract int getPlayerCollisions();

    public abstract void setPlayerCollisions(int k);

    public abstract int getRank();

    public abstract void setRank(int k);

    public abstract int getScore();

    public abstract void setScore(int k);

    public abstract int[] getScreenBounds();

    public abstract int getSpeed();

    public abstract int getTime();

    public abstract void setTime(int k);

    public abstract int getVelocity();

    public abstract int getWorldPositionX();

    public abstract int getWorldPositionY();

    public abstract int getWorldPositionZ();

    public abstract int getWorldPositionOldX();

    public abstract int getWorldPositionOldY();

    public abstract int getWorldPositionOldZ();

    public abstract void setRespawnX(int k);

    public abstract void setRespawnY(int k);
}
