/*
 * Draws texture-mapped, optionally lit polygons into a 96 by 96 ARGB int buffer, which drawBuffer
 * copies to the screen. fillPolygon first runs setupTransitionTable, which finds the top row and
 * resets the per-row counts. edgeScan then walks each edge downward and stores its x, u and v at
 * each row. drawTransitionTable last fills the span between each sorted pair with palette colors
 * from the RM texture. All tables, ymin and the offsets are static, so this order is required and
 * calls must not overlap.
 */
package telvavio.midp20;

import javax.microedition.lcdui.Graphics;

import telvavio.GCanvas;
import telvavio.RM;

public class PolyMapper
{
  private static final int NUM_SCANS = 96;
  private static final int MAX_POLY_POINTS = 16;
  private static final int BUFFER_WIDTH = 96;
  private static final int BUFFER_HEIGHT = 96;

  private static int[][] transitions = new int[NUM_SCANS][MAX_POLY_POINTS]; // an edge crosses a scanline once
  /**
   * Holds the u and v of each crossing in the same slot order as transitions, so sorting moves
   * them together.
   */
  private static int[][][] interpolants = new int[NUM_SCANS][MAX_POLY_POINTS][2];
  private static int[] nextTransition = new int[NUM_SCANS];

  private static int[] buffer = new int[BUFFER_WIDTH * BUFFER_HEIGHT];
  private static int[] bufferClear = new int[BUFFER_WIDTH];

  /**
   * These are subtracted from screen coordinates to find a buffer position, and
   * drawTransitionTable folds them into ptr.
   */
  private static int offsetX;
  private static int offsetY;

  public static final void setOffset(int x, int y) {offsetX = x; offsetY = y;}

  public static final void clear()
  {
    int idx = 0;
    for (int i = 0; i < BUFFER_HEIGHT; i++,idx+=BUFFER_WIDTH)
      System.arraycopy(bufferClear, 0, buffer, idx, BUFFER_WIDTH);
  }

  public static final void drawBuffer(Graphics g, int dx, int dy, int[] clip)
  {
    // clip is read as left, top, right, bottom in screen space. Buffer column x0 - dx is drawn at
    // screen column x0, with alpha honored.
    int x0 = clip[0];
    int y0 = clip[1];
    int w = clip[2] - x0;
    int h = clip[3] - y0;
    MIDP20Proxy.drawImage(g,buffer,x0,y0,
        x0-dx,y0-dy,w,h,BUFFER_WIDTH,true);
  }

  /**
   * setupTransitionTable sets these in pixel rows, and edgeScan and fillPolygon read ymin, so
   * setup must run first.
   */
  private static int ymin;
  private static int ymax;

  /**
   * This is the meat of the routine
   */
  private static final void drawTransitionTable(Graphics g,
        int ymax, int ymin, int texture, int c)
  {
    int[] buf = buffer;
    byte[] pix = RM.getPixels(texture);
    final int[] txmap = RM.getPaletteInt(texture);
    final int tex_w = RM.getWidth(texture);
    // ptr maps a screen x on the current row to a buffer index, so buf[sx + ptr] is pixel sx. It
    // advances one buffer row per scanline.
    int ptr = (ymin-offsetY)*BUFFER_WIDTH - offsetX;
    for (int sy = 0; sy < ymax; sy++) {
      int transitions_cnt = nextTransition[sy];
      sortSpans(transitions_cnt, transitions[sy], interpolants[sy]);
      final int sy_min = sy + ymin;
      int[] tx = transitions[sy];
      int[][] interpolation = interpolants[sy];
      int cnt = transitions_cnt >> 1;
      int t = 0;
      for (int i = 0; i < cnt; i++) {
        final int x0 = tx[t];
        final int sx0 = (x0+1023)>>10;
        final int u0  = interpolation[t][0];
        final int v0  = interpolation[t][1];
        t++;
        final int x1 = tx[t];
        final int sx1 = (x1+1023)>>10;
        final int u1  = interpolation[t][0];
        final int v1  = interpolation[t][1];
        t++;
        final int dx = x1 - x0;
        // Skips empty spans; dx == 0 would also divide by zero in drawScanline.
        if(dx==0 || sx1 <= sx0) continue;
        if(c >= 0)
          drawScanline(g,c,
            ptr,sy_min,buf,pix,txmap,tex_w,
            x0,sx0,u0,v0,sx1,u1,v1,dx);
        else{
          drawScanline(g,-1,
            ptr,sy_min,buf,pix,txmap,tex_w,
            x0,sx0,u0,v0,sx1,u1,v1,dx);
        }
      }
      ptr+=BUFFER_WIDTH;
    }
  }

  private static void drawScanline(Graphics g, int c,
                                   int ptr,
                                   int sy, int[] buf,
                                   byte[] pixels, int[] txmap, int tex_w,
                                   int x0, int sx0, int u0, int v0,
                                   int sx1, int u1, int v1,
                                   int dx)
  {
    final int du = (u1 - u0);
    final int dv = (v1 - v0);
    // dx is in 22.10, so (du << 10) / dx is the change in u over one whole pixel, kept at u's
    // scale.
    final int dudx = (du<<10) / dx;
    final int dvdx = (dv<<10) / dx;
    // Moves u and v from x0 to the first pixel. For x0 = 2300, sx0 = 3 and gap = 3072 - 2300 =
    // 772, which is 772/1024 of a pixel.
    final int gap = ((sx0<<10) - x0);
    int u = u0 + ((gap * dudx)>>10);
    int v = v0 + ((gap * dvdx)>>10);

    // a negative light level draws the unlit texture
    while(sx0 < sx1){
      // Coordinates are shifted right by 15, so a stored u of 32768 is column 1. The & 0xff reads
      // the byte as a palette index from 0 to 255.
      final int idx2 = pixels[(u>>15) + (v>>15)*tex_w] & 0xff;
      int color2 = txmap[idx2];
      if(c >= 0)
        color2 = GCanvas.getLitColor(color2,c);
      buf[sx0+ptr] = color2;
      sx0++;
      u += dudx;
      v += dvdx;
    }
  }

  // Each side of the polygon consists of a series of points.
  // Connect those points to each other to create a transition table
  public static final void fillPolygon(Graphics g,
                                 int[] px, int[] py,
                                 int[] pu, int[] pv, int texture,
                                 int n, int c)
  {
    // The value named transition_count here is the row height returned by setupTransitionTable.
    int transition_count = setupTransitionTable(px,py,n);
    edgeScan(px,py,pu,pv,n);
    // this fills the polygon
    drawTransitionTable(g,transition_count, ymin, texture, c);
  }

  private static void sortSpans(int transitions_cnt,
                                int[] tx,int[][] interpolation)
  {
      int txcnt = transitions_cnt-1;
      for (int i = 0; i < txcnt; i++) {
        for (int j = 0, nj = txcnt-i; j < nj; j++) {
          // This is a bubble sort by x. Swapping the interpolant rows as well keeps each
          // crossing's u and v with its x.
          if (tx[j+1] < tx[j]) {
            int t = tx[j];
            tx[j] = tx[j+1];
            tx[j+1] = t;
            int[] ti = interpolation[j];
            interpolation[j] = interpolation[j+1];
            interpolation[j+1] = ti;
          }
        }
      }
  }

  private static void edgeScan(int[] px, int[] py,
                               int[] pu, int[] pv,
                               int n)
  {
    for (int i = 1; i <= n; i++) {
      // do the edge scan
      int p0 = i - 1;
      int p1 = (i < n ? i : 0);
      int x0 = px[p0];
      int y0 = py[p0];
      int x1 = px[p1];
      int y1 = py[p1];
      int u0 = pu[p0];
      int v0 = pv[p0];
      int u1 = pu[p1];
      int v1 = pv[p1];

      int dy = y1 - y0;
      if (dy < 0) {
        int t;
        t = y0;
        y0 = y1;
        y1 = t;
        t = x0;
        x0 = x1;
        x1 = t;
        t = u0;
        u0 = u1;
        u1 = t;
        t = v0;
        v0 = v1;
        v1 = t;
        dy = -dy;
      }
      int du = u1 - u0;
      int dv = v1 - v0;
      if (dy != 0) {
        int slope = ((x1-x0)<<10) / dy;
        // u and v are carried scaled up by 1024, and these are the steps per pixel row. du << 20
        // fits in an int only while |du| is below 2048.
        int du_dy = (du << 20) / dy;
        int dv_dy = (dv << 20) / dy;
        final int x0r = x0;
        u0 <<= 10;
        v0 <<= 10;
        int tx = x0r;
        int ny0 = (y0 + 1023) >> 10;
        int ny1 = (y1 + 1023) >> 10;
        // Starts each edge at its first whole row. For y0 = 5000, ny0 = 5 and gapy = 5120 - 5000 =
        // 120, so x, u and v advance by 120/1024 of a row.
        int gapy = ((ny0<<10) - y0);
        u0 += (gapy * du_dy) >> 10;
        v0 += (gapy * dv_dy) >> 10;
        tx += (gapy * slope) >> 10;
        ny0 -= ymin;
        ny1 -= ymin;
        if (ny1 >= NUM_SCANS) ny1 = NUM_SCANS - 1;
        for (int sy = ny0; sy < ny1; sy++) {
          // A row with more than 16 crossings overruns its slot array and throws.
          int nT = nextTransition[sy]++;
          transitions[sy][nT] = tx;
          interpolants[sy][nT][0] = u0;
          interpolants[sy][nT][1] = v0;
          tx += slope;
          u0 += du_dy;
          v0 += dv_dy;
        }
      }
    } // loop over all vertices
  }

  private static int setupTransitionTable(int[] px, int[] py, int n)
  {
    ymin = Integer.MAX_VALUE;
    ymax = Integer.MIN_VALUE;
    int transition_count = 0;
    // find the vertical extent of the polygon and
    // calculate number of x transitions
    int last = py[n - 1];
    int slope = py[0] - last;
    int s0 = slope < 0 ? -1 : 1;
    for (int i = 1; i <= n; i++) {
      int y0 = py[i - 1];
      int y1 = py[(i < n ? i : 0)];
      if (y0 < ymin) ymin = y0;
      if (y0 > ymax) ymax = y0;
      int s1 = y1 - y0 < 0 ? -1 : 1;
      if (s1 != s0) {
        transition_count++;
        s0 = s1;
      }
    }
    // Rounds rows up to whole pixels. height is clamped to 95, and only the counts from 0 to
    // height are reset.
    ymax = (ymax + 1023) >> 10;
    ymin = (ymin + 1023) >> 10;
    int height = ymax - ymin;
    if (height >= NUM_SCANS) height = NUM_SCANS - 1;
    for (int i = 0; i <= height; i++)
      nextTransition[i] = 0;
    return height;
  }
}
