/*
 * Caches a scrolling tile map in an off-screen image whose sides are one 16-pixel tile longer than
 * the view, and treats that image as a wrap-around grid. setViewWindow sizes the image and
 * setMapPosition records the world pixel position. On each paint, only the tile columns and rows
 * that scrolled in are redrawn, and the cache is then copied to the screen in up to four pieces
 * split at the wrap seams. Redrawing passes each rectangle to every registered ILayer, which draws
 * back through fillRect, clipRect and drawImage.
 */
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
    /**
     * Buffer size counted in 16-pixel tiles. A world tile is always stored at the slot given by
     * its coordinate modulo these sizes.
     */
    private int bufferGridWidth;
    private int bufferGridHeight;
    /**
     * World tile coordinates of the top-left tile held in the cache.
     */
    private int worldGridX;
    private int worldGridY;
    /**
     * Position inside that top-left tile, from 0 to 15, used to shift the cache when it is blitted
     * to the screen.
     */
    private int pixelOffsetX;
    private int pixelOffsetY;
    private Image backbuffer;
    private Graphics og;
    private int backgroundColor;
    private int worldX;
    private int worldY;
    private ILayer layers[];
    /**
     * Screen rectangle of the view as x, y, width, height, used to place and clip the blit.
     */
    private final int viewRect[] = new int[4];
    /**
     * Int pixel strips, one tile high across the buffer and one tile wide down it, used instead of
     * Graphics calls when a redrawn rectangle is that thin.
     */
    private int rgbBufferHorizontal[];
    private int rgbBufferVertical[];
    /**
     * Rectangle in buffer pixels currently being redrawn by update. getRGBStrip and fillRect use
     * it to choose a strip and to clip.
     */
    private int clipLeft;
    private int clipTop;
    private int clipRight;
    private int clipBottom;
    

    public CircularBuffer()
    {
        layers = new ILayer[4];
        // One-element out parameter through which getRGBStrip returns the row stride of the strip
        // it picks.
        stride = new int[1];
    }

    public void setLayer(int index, ILayer layer)
    {
        // Up to four layers, drawn in index order over each redrawn rectangle. The cache is
        // invalidated so the new layer shows in full.
        layers[index] = layer;
        invalidate();
    }

    public void setMapPosition(int x, int y)
    {
        worldX = x;
        worldY = y;
    }

    public void setViewWindow(int x, int y, int width, int height)
    {
        RM.setRect(viewRect, x, y, width, height);
        // For example, a width of 176 rounds up to 11 tiles and gets one spare tile, so the grid
        // is 12 tiles (192 pixels). The spare tile covers the partly visible tile at each edge
        // while the view sits between tile boundaries.
        bufferGridWidth = (width + 15 >> 4) + 1;
        bufferGridHeight = (height + 15 >> 4) + 1;
        int newWidth = bufferGridWidth << 4;
        int newHeight = bufferGridHeight << 4;
        // The image and strips are only reallocated when the rounded size changes, so moving the
        // window without resizing it reuses them.
        if(og == null || newWidth != bufferWidth || newHeight != bufferHeight) {
            bufferWidth = newWidth;
            bufferHeight = newHeight;
            backbuffer = RM.createImage(bufferWidth, bufferHeight);
            og = backbuffer.getGraphics();
            // Each strip holds 16 rows (or columns) of full buffer length.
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
        int x = worldX;
        int y = worldY;
        int gridX = x >> 4;
        int gridY = y >> 4;
        // x >> 4 rounds toward negative infinity but % keeps the sign of x. For x = -5 this gives
        // tile -1 and a raw remainder of -5, which is corrected to 11, and -16 + 11 = -5.
        int offsetX = x % 16;
        if(offsetX < 0)
            offsetX += 16;
        int offsetY = y % 16;
        if(offsetY < 0)
            offsetY += 16;
        pixelOffsetX = offsetX;
        pixelOffsetY = offsetY;
        if(gridX != worldGridX || gridY != worldGridY) {
            // A jump longer than the buffer pulls the cached position back exactly one buffer
            // length, so the update loops below redraw every slot once instead of looping over the
            // whole distance. After invalidate the difference is always this large.
            if(Math.abs(gridX - worldGridX) > bufferGridWidth)
                worldGridX = gridX - bufferGridWidth;
            if(Math.abs(gridY - worldGridY) > bufferGridHeight)
                worldGridY = gridY - bufferGridHeight;
            // Buffer slot holding world tile worldGridX, normalised to be non-negative.
            int column = worldGridX % bufferGridWidth;
            if(column < 0)
                column += bufferGridWidth;
            int row = worldGridY % bufferGridHeight;
            if(row < 0)
                row += bufferGridHeight;
            // Columns are updated first and the resulting slot is passed on, so the row pass runs
            // against the already updated worldGridX.
            if(worldGridX < gridX)
                column = updateRight(gridX, column, row);
            else
            if(worldGridX > gridX)
                column = updateLeft(gridX, column, row);
            if(worldGridY < gridY)
                updateBottom(gridY, column, row);
            else
            if(worldGridY > gridY)
                updateTop(gridY, column, row);
        }
        displayBuffer(g);
    }

    private int updateLeft(int gridX, int column, int row)
    {
        for(int remaining = worldGridX - gridX; remaining > 0;) {
            // With the slot at 0, a step of one wraps it to the last slot. Otherwise it can move
            // left to slot 0 without wrapping. With 12 slots, starting at slot 3 and scrolling 5
            // tiles, this draws slots 0 to 2, then 11, then 10.
            int available = column != 0 ? column : 1;
            int step = remaining < available ? remaining : available;
            column -= step;
            if(column < 0)
                column += bufferGridWidth;
            worldGridX -= step;
            remaining -= step;
            // The columns are redrawn from the current row slot to the bottom edge, then from the
            // top edge for the remaining rows. In world terms these continue at worldGridY +
            // rowsToEdge.
            int rowsToEdge = bufferGridHeight - row;
            updateGrid(column, row, worldGridX, worldGridY, step, rowsToEdge);
            if(rowsToEdge < bufferGridHeight)
                updateGrid(column, 0, worldGridX, worldGridY + rowsToEdge, step, row);
        }

        return column;
    }

    private int updateRight(int gridX, int column, int row)
    {
        for(int remaining = gridX - worldGridX; remaining > 0;) {
            // Steps never cross the right edge of the buffer, so each updateGrid call writes one
            // contiguous block.
            int available = bufferGridWidth - column;
            int step = remaining < available ? remaining : available;
            int rowsToEdge = bufferGridHeight - row;
            // The world column that enters on the right is worldGridX + bufferGridWidth. It maps
            // to the same slot as the column leaving on the left, so it overwrites that column.
            updateGrid(column, row, worldGridX + bufferGridWidth, worldGridY, step, rowsToEdge);
            if(rowsToEdge < bufferGridHeight)
                updateGrid(column, 0, worldGridX + bufferGridWidth, worldGridY + rowsToEdge, step, row);
            column += step;
            if(column >= bufferGridWidth)
                column -= bufferGridWidth;
            remaining -= step;
            worldGridX += step;
        }

        return column;
    }

    private void updateTop(int gridY, int column, int row)
    {
        for(int remaining = worldGridY - gridY; remaining > 0;) {
            // Same as in updateLeft, but for rows, split at the column seam.
            int available = row != 0 ? row : 1;
            int step = remaining < available ? remaining : available;
            row -= step;
            if(row < 0)
                row += bufferGridHeight;
            worldGridY -= step;
            remaining -= step;
            // The rows are split at the column wrap seam: first from the current slot to the right
            // edge, then from slot 0 for the remaining column count.
            int columnsToEdge = bufferGridWidth - column;
            updateGrid(column, row, worldGridX, worldGridY, columnsToEdge, step);
            if(columnsToEdge < bufferGridWidth)
                updateGrid(0, row, worldGridX + columnsToEdge, worldGridY, column, step);
        }

    }

    private void updateBottom(int gridY, int column, int row)
    {
        for(int remaining = gridY - worldGridY; remaining > 0;) {
            int available = bufferGridHeight - row;
            int step = remaining < available ? remaining : available;
            int columnsToEdge = bufferGridWidth - column;
            updateGrid(column, row, worldGridX, worldGridY + bufferGridHeight, columnsToEdge, step);
            if(columnsToEdge < bufferGridWidth)
                updateGrid(0, row, worldGridX + columnsToEdge, worldGridY + bufferGridHeight, column, step);
            row += step;
            if(row >= bufferGridHeight)
                row -= bufferGridHeight;
            remaining -= step;
            worldGridY += step;
        }

    }

    /**
     * Converts slot and world tile units into pixels by shifting by 4 (multiplying by 16).
     */
    private void updateGrid(int column, int row, int gridX, int gridY, int columns, int rows)
    {
        update(column << 4, row << 4, gridX << 4, gridY << 4, columns << 4, rows << 4);
    }

    public void fillRect(int red, int green, int blue, int left, int top, int width, int height)
    {
        int rgb[];
        // While update is redrawing a strip one tile thin, the pixels are written into the int
        // array, which update later draws in one call. Otherwise they go straight to the buffer
        // Graphics.
        if((rgb = getRGBStrip(stride)) != null) {
            int stride = this.stride[ 0 ];

            // The rectangle is clamped to the clip rectangle of the current update, so writes stay
            // inside the strip.
            if (left < clipRight && top < clipBottom) {
                if (left < clipLeft) {
                    width += left - clipLeft;
                    left = clipLeft;
                }

                if (top < clipTop) {
                    height += top - clipTop;
                    top = clipTop;
                }

                if (left + width >= clipRight) {
                    width = clipRight - left;
                }

                if (top + height >= clipBottom) {
                    height = clipBottom - top;
                }

                if (width > 0 && height > 0) {
                    // Alpha is forced to opaque, and each component is expected to fit in 8 bits,
                    // since nothing masks it.
                    int color = 0xff000000 | (red << 16) | (green << 8) | (blue);
                    // The array is indexed relative to the clip origin. In the vertical strip
                    // (stride 16), buffer pixel (clipLeft + 3, clipTop + 2) is element 2 * 16 + 3
                    // = 35.
                    int row = (top - clipTop) * stride + (left - clipLeft);

                    for (int y = 0; y < height; y++) {
                        for (int x = 0, col = row; x < width; x++, col++) {
                            rgb[ col ] = color;
                        }

                        row += stride;
                    }
                }
            }
        } else {
            // This path is not clipped here, so it relies on the Graphics clip set by update.
            og.setColor(red, green, blue);
            og.fillRect(left, top, width, height);
        }
    }

    public boolean clipRect(int x, int y, int width, int height)
    {
        return GCanvas.clipRect(og, x, y, width, height);
    }

    public void drawImage(int imageId, int x, int y)
    {
        og.drawImage(RM.getImage(imageId), x, y, Graphics.TOP | Graphics.LEFT);
    }

    private void update(int left, int top, int worldX, int worldY, int width, int height)
    {
        // The area is only pre-filled when backgroundColor is non-zero. Otherwise the layers must
        // cover it.
        if(backgroundColor != 0) {
            og.setColor(backgroundColor);
            og.fillRect(left, top, width, height);
        }
        // These fields must be set before the layers run, because fillRect and getRGBStrip read
        // them during layer.update.
        clipLeft = left;
        clipTop = top;
        clipRight = left + width;
        clipBottom = top + height;
        GCanvas.pushClip(og);
        // pushClip/popClip bracket the call, so the clip set for this rectangle does not carry
        // over to later updates.
        if(GCanvas.clipRect(og, left, top, width, height)) {
            int count = layers.length;
            for(int i = 0; i < count; i++) {
                ILayer layer = layers[i];
                if(layer != null) {
                    layer.update(this, left, top, worldX, worldY, width, height);
                    // Right after layer 0, whatever it wrote into a strip is drawn into the
                    // buffer, so layers 1 to 3 draw on top of it through the Graphics.
                    if(i == 0) {
                        int rgb[];
                        if((rgb = getRGBStrip(stride)) != null)
                            MIDP20Proxy.drawImage(og, rgb, left, top, 0, 0, width, height, stride[0], false);
                    }
                }
            }

        }
        GCanvas.popClip(og);
    }

    /**
     * The vertical strip is checked first, so a rectangle that is one tile in both directions uses
     * it with a stride of 16. A rectangle thicker than a tile in both directions returns null and
     * uses Graphics drawing.
     */
    private int[] getRGBStrip(int stride[])
    {
        int width = clipRight - clipLeft;
        int height = clipBottom - clipTop;
        if(width <= 16 && height <= bufferHeight) {
            stride[0] = 16;
            return rgbBufferVertical;
        }
        if(height <= 16 && width <= bufferWidth)
        {
            stride[0] = bufferWidth;
            return rgbBufferHorizontal;
        } else
        {
            return null;
        }
    }

    private void displayBuffer(Graphics g)
    {
        // Slot holding the top-left visible tile. The part of the cache from this slot to the
        // edges goes to the top-left of the view, and the wrapped parts follow it.
        int column = worldGridX % bufferGridWidth;
        if(column < 0)
            column += bufferGridWidth;
        int columnsToEdge = bufferGridWidth - column;
        int row = worldGridY % bufferGridHeight;
        if(row < 0)
            row += bufferGridHeight;
        int rowsToEdge = bufferGridHeight - row;
        og.setColor(-1);
        GCanvas.pushClip(g);
        if(GCanvas.clipRect(g, viewRect)) {
            GCanvas.pushClip(g);
        // The four blits place, in order: the slots from the seam to the edges at the view origin,
        // the wrapped top rows below them, the wrapped top-left corner at the bottom right, and
        // the wrapped left columns to the right.
        blit(g, column, row, 0, 0, columnsToEdge, rowsToEdge);
        blit(g, column, 0, 0, rowsToEdge, columnsToEdge, row);
        blit(g, 0, 0, columnsToEdge, rowsToEdge, column, row);
        blit(g, 0, row, columnsToEdge, 0, column, rowsToEdge);
            GCanvas.popClip(g);
        }
        GCanvas.popClip(g);
    }
    private int[] stride;

    private void blit(Graphics g, int srcColumn, int srcRow, int dstColumn, int dstRow, int columns, int rows)
    {
        // With column or row at 0 there is no seam on that axis, and the matching wrapped pieces
        // have no area.
        if(columns == 0 || rows == 0)
            return;
        else
        {
            // The destination moves left and up by the sub-tile offset, so scrolling is
            // pixel-smooth while the cache only changes per tile.
            int x = (dstColumn << 4) - pixelOffsetX + viewRect[0];
            int y = (dstRow << 4) - pixelOffsetY + viewRect[1];
            int width = columns << 4;
            int height = rows << 4;
            int srcX = srcColumn << 4;
            int srcY = srcRow << 4;
            if(GCanvas.clipRect(x, y, width, height))
                g.drawImage(backbuffer, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
            return;
        }
    }
}
