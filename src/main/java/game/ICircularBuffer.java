package game;

import javax.microedition.lcdui.Graphics;

public interface ICircularBuffer {
    public abstract void setLayer(int k, ILayer ilayer);

    public abstract void setMapPosition(int k, int l);

    public abstract void setViewWindow(int k, int l, int i1, int j1);

    public abstract void invalidate();

    public abstract void paint(Graphics g);

    public abstract void fillRect(int k, int l, int i1, int j1, int k1, int l1, int i2);

    public abstract boolean clipRect(int k, int l, int i1, int j1);

    public abstract void drawImage(int k, int l, int i1);
}
