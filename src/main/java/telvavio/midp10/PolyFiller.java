/*
 * Fills a polygon one scanline at a time. The first pass finds its top and its height in pixel
 * rows. The second records, in static per-row tables, where each non-horizontal edge crosses each
 * row. drawTransitionTable then sorts each row's crossings and draws a line between each pair.
 * Because the tables are static, calls must not overlap, and they hold at most 96 rows and 16
 * crossings per row.
 */
package telvavio.midp10;

import javax.microedition.lcdui.Graphics;

public class PolyFiller
{
  private static final int NUM_SCANS = 96;
  private static final int MAX_POLY_POINTS = 16;

  private static int[][] transitions = new int[NUM_SCANS][MAX_POLY_POINTS]; // an edge crosses a scanline once
  private static int[] nextTransition = new int[NUM_SCANS];


  // Fills a polygon given in 22.10 fixed point screen coordinates.
  public static final void fillPolygon(Graphics g,
                                 int[] px, int offx, int[] py, int offy,
                                 int n, int c)
  {
    int ymin = Integer.MAX_VALUE;
    int ymax = Integer.MIN_VALUE;
    int transition_count = 0;

    // find the vertical extent of the polygon and
    // calculate number of x transitions
    int last = py[n - 1];
    int slope = py[0] - last;
    int s0 = slope < 0 ? -1 : 1;
    for (int i = 1; i <= n; i++) {
      int x0 = px[offx + i - 1];
      int y0 = py[offy + i - 1];
      int y1 = py[offy + (i < n ? i : 0)];
      if (y0 < ymin) ymin = y0;
      if (y0 > ymax) ymax = y0;
      int s1 = y1 - y0 < 0 ? -1 : 1;
      if (s1 != s0) {
        transition_count++;
        s0 = s1;
      }
    }
    // Rounds up to whole pixels: 2048 gives 2 and 2049 gives 3. ymax then becomes the height in
    // rows above ymin, clamped to 95.
    ymax = (ymax + 1023) >> 10;
    ymin = (ymin + 1023) >> 10;
    ymax -= ymin;
    if (ymax >= NUM_SCANS) ymax = NUM_SCANS - 1;

    for (int i = 0; i <= ymax; i++)
      nextTransition[i] = 0;

    for (int i = 1; i <= n; i++) {
      int p0 = i - 1;
      int p1 = (i < n ? i : 0);
      int x0 = px[offx + p0];
      int y0 = py[offy + p0];
      int x1 = px[offx + p1];
      int y1 = py[offy + p1];
      int dy = y1 - y0;
      // Orients each edge from top to bottom, so the row loop always counts upward.
      if (dy < 0) {
        int t;
        t = y0;
        y0 = y1;
        y1 = t;
        t = x0;
        x0 = x1;
        x1 = t;
        dy = -dy;
      }
      if (dy != 0) {
        final int dx = x1 - x0;
        // This is the x step per row in 22.10: dx = 2048 over dy = 4096 gives 512, half a pixel
        // per row.
        final int slope2 = (dx<<10)/dy;
        int tx = x0;
        int ny0 = (y0 + 1023) >> 10;
        int ny1 = (y1 + 1023) >> 10;
        ny0 -= ymin;
        ny1 -= ymin;
        if (ny1 >= NUM_SCANS) ny1 = NUM_SCANS - 1;
        // Rows run half-open from ny0 to ny1, so a vertex where one edge ends and the next begins
        // adds one crossing, not two.
        for (int sy = ny0; sy < ny1; sy++) {
          transitions[sy][nextTransition[sy]++] = tx;
          tx += slope2;
        }
      }
    }
    drawTransitionTable(g, ymax, ymin, c);
  }

  /**
   * This is the meat of the routine
   */
  private static final void drawTransitionTable(Graphics g,
        int ymax, int ymin, int c)
  {
    g.setColor(c);
    // An opaque color fills every row; any other alpha byte fills only every second row.
    final int scanStart = ((c & 0xff000000) == 0xff000000) ? 1 : 2;
    for (int sy = 0; sy < ymax; sy+=scanStart) {
      int transitions_cnt = nextTransition[sy];
      int[] tx = transitions[sy];
      int txcnt = transitions_cnt-1;
      for (int i = 0; i < txcnt; i++) {
        for (int j = 0, nj = txcnt-i; j < nj; j++) {
          if (tx[j+1] < tx[j]) {
            int t = tx[j];
            tx[j] = tx[j+1];
            tx[j+1] = t;
          }
        }
      }
      // Sorted crossings pair up as enter and exit. With an odd count the last crossing goes
      // unused.
      int cnt = transitions_cnt >> 1;
      int sy_min = sy + ymin;
      int t = 0;
      for (int i = 0; i < cnt; i++) {
        int x0 = tx[t++];
        int x1 = tx[t++];
        x0 = (x0 + 1023) >> 10;
        x1 = (x1 + 1023) >> 10;
        g.drawLine(x0,sy_min,x1,sy_min);
      }
    }
  }
}
