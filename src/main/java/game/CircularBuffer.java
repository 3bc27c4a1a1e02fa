package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import telvavio.GCanvas;
import telvavio.RM;
import telvavio.midp20.MIDP20Proxy;

public class CircularBuffer implements ICircularBuffer
{

    private int bufferWidth;
    private int bufferHeight;
    private int bufferGridWidth;
    private int bufferGridHeight;
    private int worldGridX;
    private int worldGridY;
    private int pixelOffsetX;
    private int pixelOffsetY;
    private Image backbuffer;
    private Graphics og;
    private int backgroundColor;
    private int worldX;
    private int worldY;
    private ILayer layers[];
    private final int viewRect[] = new int[4];
    private int rgbBufferHorizontal[];
    private int rgbBufferVertical[];
    private int clipLeft;
    private int clipTop;
    private int clipRight;
    private int clipBottom;
    

    public CircularBuffer()
    {
        layers = new ILayer[4];
        stride = new int[1];
    }

    public void setLayer(int i, ILayer layer)
    {
        layers[i] = layer;
        invalidate();
    }

    public void setMapPosition(int x, int y)
    {
        worldX = x;
        worldY = y;
    }

    public void setViewWindow(int i, int j, int k, int l)
    {
        RM.setRect(viewRect, i, j, k, l);
        bufferGridWidth = (k + 15 >> 4) + 1;
        bufferGridHeight = (l + 15 >> 4) + 1;
        int i1 = bufferGridWidth << 4;
        int j1 = bufferGridHeight << 4;
        if(og == null || i1 != bufferWidth || j1 != bufferHeight) {
            bufferWidth = i1;
            bufferHeight = j1;
            backbuffer = RM.createImage(bufferWidth, bufferHeight);
            og = backbuffer.getGraphics();
            rgbBufferHorizontal = new int[bufferWidth << 4];
            rgbBufferVertical = new int[bufferHeight << 4];
        }
        invalidate();
    }

    public void invalidate()
    {
        // far-away grid position forces a full redraw on the next paint
        worldGridX = 0xc0000000;
        worldGridY = 0xc0000000;
    }

    public void paint(Graphics g)
    {
        int i = worldX;
        int j = worldY;
        int k = i >> 4;
        int l = j >> 4;
        int i1 = i % 16;
        if(i1 < 0)
            i1 += 16;
        int j1 = j % 16;
        if(j1 < 0)
            j1 += 16;
        pixelOffsetX = i1;
        pixelOffsetY = j1;
        if(k != worldGridX || l != worldGridY) {
            if(Math.abs(k - worldGridX) > bufferGridWidth)
                worldGridX = k - bufferGridWidth;
            if(Math.abs(l - worldGridY) > bufferGridHeight)
                worldGridY = l - bufferGridHeight;
            int k1 = worldGridX % bufferGridWidth;
            if(k1 < 0)
                k1 += bufferGridWidth;
            int l1 = worldGridY % bufferGridHeight;
            if(l1 < 0)
                l1 += bufferGridHeight;
            if(worldGridX < k)
                k1 = updateRight(k, k1, l1);
            else
            if(worldGridX > k)
                k1 = updateLeft(k, k1, l1);
            if(worldGridY < l)
                updateBottom(l, k1, l1);
            else
            if(worldGridY > l)
                updateTop(l, k1, l1);
        }
        displayBuffer(g);
    }

    private int updateLeft(int i, int j, int k)
    {
        for(int l = worldGridX - i; l > 0;) {
            int i1 = j != 0 ? j : 1;
            int j1 = l < i1 ? l : i1;
            j -= j1;
            if(j < 0)
                j += bufferGridWidth;
            worldGridX -= j1;
            l -= j1;
            int k1 = bufferGridHeight - k;
            updateGrid(j, k, worldGridX, worldGridY, j1, k1);
            if(k1 < bufferGridHeight)
                updateGrid(j, 0, worldGridX, worldGridY + k1, j1, k);
        }

        return j;
    }

    private int updateRight(int i, int j, int k)
    {
        for(int l = i - worldGridX; l > 0;) {
            int i1 = bufferGridWidth - j;
            int j1 = l < i1 ? l : i1;
            int k1 = bufferGridHeight - k;
            updateGrid(j, k, worldGridX + bufferGridWidth, worldGridY, j1, k1);
            if(k1 < bufferGridHeight)
                updateGrid(j, 0, worldGridX + bufferGridWidth, worldGridY + k1, j1, k);
            j += j1;
            if(j >= bufferGridWidth)
                j -= bufferGridWidth;
            l -= j1;
            worldGridX += j1;
        }

        return j;
    }

    private void updateTop(int i, int j, int k)
    {
        for(int l = worldGridY - i; l > 0;) {
            int i1 = k != 0 ? k : 1;
            int j1 = l < i1 ? l : i1;
            k -= j1;
            if(k < 0)
                k += bufferGridHeight;
            worldGridY -= j1;
            l -= j1;
            int k1 = bufferGridWidth - j;
            updateGrid(j, k, worldGridX, worldGridY, k1, j1);
            if(k1 < bufferGridWidth)
                updateGrid(0, k, worldGridX + k1, worldGridY, j, j1);
        }

    }

    private void updateBottom(int i, int j, int k)
    {
        for(int l = i - worldGridY; l > 0;) {
            int i1 = bufferGridHeight - k;
            int j1 = l < i1 ? l : i1;
            int k1 = bufferGridWidth - j;
            updateGrid(j, k, worldGridX, worldGridY + bufferGridHeight, k1, j1);
            if(k1 < bufferGridWidth)
                updateGrid(0, k, worldGridX + k1, worldGridY + bufferGridHeight, j, j1);
            k += j1;
            if(k >= bufferGridHeight)
                k -= bufferGridHeight;
            l -= j1;
            worldGridY += j1;
        }

    }

    private void updateGrid(int i, int j, int k, int l, int i1, int j1)
    {
        update(i << 4, j << 4, k << 4, l << 4, i1 << 4, j1 << 4);
    }

    public void fillRect(int i, int j, int k, int l, int i1, int j1, int k1)
    {
        int rgb[];
        if((rgb = getRGBStrip(stride)) != null) {
            int stride = this.stride[ 0 ];

            if (l < clipRight && i1 < clipBottom) {
                if (l < clipLeft) {
                    j1 += l - clipLeft;
                    l = clipLeft;
                }

                if (i1 < clipTop) {
                    k1 += i1 - clipTop;
                    i1 = clipTop;
                }

                if (l + j1 >= clipRight) {
                    j1 = clipRight - l;
                }

                if (i1 + k1 >= clipBottom) {
                    k1 = clipBottom - i1;
                }

                if (j1 > 0 && k1 > 0) {
                    int color = 0xff000000 | (i << 16) | (j << 8) | (k);
                    int row = (i1 - clipTop) * stride + (l - clipLeft);

                    for (int y = 0; y < k1; y++) {
                        for (int x = 0, col = row; x < j1; x++, col++) {
                            rgb[ col ] = color;
                        }

                        row += stride;
                    }
                }
            }
        } else {
            og.setColor(i, j, k);
            og.fillRect(l, i1, j1, k1);
        }
    }

    public boolean clipRect(int i, int j, int k, int l)
    {
        return GCanvas.clipRect(og, i, j, k, l);
    }

    public void drawImage(int i, int j, int k)
    {
        og.drawImage(RM.getImage(i), j, k, 20);
    }

    private void update(int i, int j, int k, int l, int i1, int j1)
    {
        if(backgroundColor != 0) {
            og.setColor(backgroundColor);
            og.fillRect(i, j, i1, j1);
        }
        clipLeft = i;
        clipTop = j;
        clipRight = i + i1;
        clipBottom = j + j1;
        GCanvas.pushClip(og);
        if(GCanvas.clipRect(og, i, j, i1, j1)) {
            int k1 = layers.length;
            for(int l1 = 0; l1 < k1; l1++) {
                ILayer layer = layers[l1];
                if(layer != null) {
                    layer.update(this, i, j, k, l, i1, j1);
                    if(l1 == 0) {
                        int ai[];
                        if((ai = getRGBStrip(stride)) != null)
                            MIDP20Proxy.drawImage(og, ai, i, j, 0, 0, i1, j1, stride[0], false);
                    }
                }
            }

        }
        GCanvas.popClip(og);
    }

    private int[] getRGBStrip(int ai[])
    {
        int i = clipRight - clipLeft;
        int j = clipBottom - clipTop;
        if(i <= 16 && j <= bufferHeight) {
            ai[0] = 16;
            return rgbBufferVertical;
        }
        if(j <= 16 && i <= bufferWidth)
        {
            ai[0] = bufferWidth;
            return rgbBufferHorizontal;
        } else
        {
            return null;
        }
    }

    private void displayBuffer(Graphics g)
    {
        int i = worldGridX % bufferGridWidth;
        if(i < 0)
            i += bufferGridWidth;
        int j = bufferGridWidth - i;
        int k = worldGridY % bufferGridHeight;
        if(k < 0)
            k += bufferGridHeight;
        int l = bufferGridHeight - k;
        og.setColor(-1);
        GCanvas.pushClip(g);
        if(GCanvas.clipRect(g, viewRect)) {
            GCanvas.pushClip(g);
        blit(g, i, k, 0, 0, j, l);
        blit(g, i, 0, 0, l, j, k);
        blit(g, 0, 0, j, l, i, k);
        blit(g, 0, k, j, 0, i, l);
            GCanvas.popClip(g);
        }
        GCanvas.popClip(g);
    }
    private int[] stride;

    private void blit(Graphics g, int i, int j, int k, int l, int i1, int j1)
    {
        if(i1 == 0 || j1 == 0)
            return;
        else
        {
            int k1 = (k << 4) - pixelOffsetX + viewRect[0];
            int l1 = (l << 4) - pixelOffsetY + viewRect[1];
            int i2 = i1 << 4;
            int j2 = j1 << 4;
            int k2 = i << 4;
            int l2 = j << 4;
            if(GCanvas.clipRect(k1, l1, i2, j2))
                g.drawImage(backbuffer, k1 - k2, l1 - l2, 20);
            return;
        }
    }
}
