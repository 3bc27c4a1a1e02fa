/*
 * Declares a scrolling tile cache. The caller sets layers, the view window and the map position,
 * then calls paint. Layers draw into the cache through fillRect, clipRect and drawImage.
 */
package game;

import javax.microedition.lcdui.Graphics;

public interface ICircularBuffer {
    public abstract void setLayer(int index, ILayer layer);

    public abstract void setMapPosition(int x, int y);

    public abstract void setViewWindow(int x, int y, int width, int height);

    public abstract void invalidate();

    public abstract void paint(Graphics g);

    /**
     * The colour is passed as separate red, green and blue components ahead of the rectangle.
     */
    public abstract void fillRect(int red, int green, int blue, int left, int top, int width, int height);

    public abstract boolean clipRect(int x, int y, int width, int height);

    public abstract void drawImage(int imageId, int x, int y);
}
