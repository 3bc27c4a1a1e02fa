/*
 * Wraps two MIDP 2.0 calls. platformRequest is passed straight to the MIDlet. Each drawImage draws
 * part of an int ARGB array with Graphics.drawRGB after clipping it by hand. It removes the
 * Graphics translation, intersects the target rectangle with the current clip in the static clip
 * array (read as left, top, right, bottom), draws only the overlap from the matching source
 * offset, and then restores the translation.
 */
package telvavio.midp20;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import telvavio.RM;

public class MIDP20Proxy {
    public static final boolean platformRequest(MIDlet midlet, String url) throws Exception {
        return midlet.platformRequest(url);
    }

    public static final void drawImage(Graphics g, int[] rgb,
                                       int x, int y,
                                       int w, int h,
                                       int scanlength,
                                       boolean processAlpha,
                                       int anchor) {
        // Moves the position from the anchor point to the top-left corner. With HCENTER and w =
        // 41, the image shifts 20 pixels left.
        if ((anchor & Graphics.RIGHT) != 0)
            x -= w;
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= h;
        if ((anchor & Graphics.HCENTER) != 0)
            x -= w >> 1;
        if ((anchor & Graphics.VCENTER) != 0)
            y -= h >> 1;
        // translate to 0,0
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        // With the translation at zero, the clip read from g is in absolute coordinates, so adding
        // tx and ty puts x and y in the same space.
        g.translate(-tx, -ty);
        x += tx;
        y += ty;
        // clipping
        RM.setRect(clip, g.getClipX(), g.getClipY(),
                g.getClipWidth(), g.getClipHeight());
        RM.intersectRect(clip,
                x, y, w, h);
        if (!RM.isRectEmpty(clip)) {
            int destLeft = clip[0];
            int destTop = clip[1];
            int destWidth = clip[2] - destLeft;
            int destHeight = clip[3] - destTop;
            // Skips the columns and rows cut off at the left and top. For example, drawing at x =
            // -5 with the clip starting at 0 begins 5 pixels into each source row.
            int sourceOffset = (destLeft - x) + (destTop - y) * scanlength;
            // Any exception from drawRGB is swallowed, so that draw does not happen.
            try {
                g.drawRGB(rgb, sourceOffset, scanlength,
                        destLeft, destTop, destWidth, destHeight, processAlpha);
            } catch (Exception e) {
            }
        }
        g.translate(tx, ty);
    }

    public static final void drawImage(Graphics g, int[] rgb,
                                       int x, int y,
                                       int srcx, int srcy,
                                       int bw, int bh,
                                       int scanlength,
                                       boolean processAlpha) {
        // translate to 0,0
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        g.translate(-tx, -ty);
        x += tx;
        y += ty;
        // clipping
        RM.setRect(clip, g.getClipX(), g.getClipY(),
                g.getClipWidth(), g.getClipHeight());
        RM.intersectRect(clip,
                x, y, bw, bh);
        if (!RM.isRectEmpty(clip)) {
            int destLeft = clip[0];
            int destTop = clip[1];
            int destWidth = clip[2] - destLeft;
            int destHeight = clip[3] - destTop;
            // srcx and srcy give the region's corner inside the source array, and the clipped
            // offset is added to it.
            int sourceOffset = (srcx + destLeft - x) + (srcy + destTop - y) * scanlength;
            try {
                g.drawRGB(rgb, sourceOffset, scanlength,
                        destLeft, destTop, destWidth, destHeight, processAlpha);
            } catch (Exception e) {
            }
        }
        g.translate(tx, ty);
    }

    private static final int[] clip = new int[4];
}
