/*
 * Callback that redraws one rectangle of a back buffer for a given world position.
 */
package game;

public interface ILayer {
    public abstract void update(ICircularBuffer backBuffer, int left, int top, int worldX, int worldY, int width, int height);
}
