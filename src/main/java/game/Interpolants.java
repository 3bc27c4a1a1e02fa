/*
 * Bilinearly interpolates a byte heightmap in fixed point with 10 fraction bits, stepping one
 * sample at a time along y. setMap supplies the map, and setupInterpolantsX picks the starting
 * patch and sub-step and computes the height there. setupInterpolantsY adds the heights at the
 * same offset one patch to the right (heightLeft) and one patch down (heightBottom). stepY
 * advances all three by their per-step increments and reloads corners when a patch boundary is
 * crossed. The calls must follow that order, since each one reads fields set by the one before.
 */
package game;

public class Interpolants {

    /**
     * Shift that turns a difference between two byte heights into a per-step increment in the
     * 10-bit fixed point used for heights.
     */
    public static final int INTERPOLANTS_SHIFT = 10 - RaycastTerrain.PATCH_SHIFT_SCREEN + 1;

    public Interpolants() {
    }

    public void setMap(byte map[], int mapWidth, int mapHeight) {
        hm = map;
        hmw = mapWidth;
        hmh = mapHeight;
    }

    public void setupInterpolantsX(int mapX, int mapY) {
        cx = mapX >> RaycastTerrain.PATCH_SHIFT_SCREEN;
        rx = (mapX & 0x1f) >> 1;
        // cx is clamped so that setupInterpolantsY, which reads up to cx + 2, stays inside the map
        // row. The sub-step is pushed to the far end of the clamped patch. There is no matching
        // clamp on y, so mapY must already leave room for two more rows.
        if (cx > hmw - 3) {
            cx = hmw - 3;
            rx = 31;
        }
        cy = mapY >> RaycastTerrain.PATCH_SHIFT_SCREEN;
        ry = (mapY & 0x1f) >> 1;
        hmo = cx + cy * hmw;
        h0 = hm[hmo];
        h1 = hm[hmo + 1];
        h3 = hm[hmo + hmw];
        h4 = hm[hmo + hmw + 1];
        // dx0 and dx1 are per-step slopes along the top and bottom edges of the patch. hx0 and hx1
        // are the edge heights at the sub-step rx, and dy0 is the per-step slope between them.
        dx0 = h1 - h0 << INTERPOLANTS_SHIFT;
        dx1 = h4 - h3 << INTERPOLANTS_SHIFT;
        hx0 = (h0 << 10) + rx * dx0;
        hx1 = (h3 << 10) + rx * dx1;
        dy0 = hx1 - hx0 >> RaycastTerrain.STEPS_PER_PATCH_SHIFT;
        height = hx0 + ry * dy0;
    }

    public void setupInterpolantsY() {
        // h2 and h5 extend the patch one column to the right, and h6 and h7 one row down, so
        // neighbouring heights at the same offset can be interpolated.
        h2 = hm[hmo + 2];
        h5 = hm[hmo + hmw + 2];
        h6 = hm[hmo + hmw + hmw];
        h7 = hm[hmo + hmw + hmw + 1];
        dx2 = h7 - h6 << INTERPOLANTS_SHIFT;
        dx3 = h2 - h1 << INTERPOLANTS_SHIFT;
        dx4 = h5 - h4 << INTERPOLANTS_SHIFT;
        hx0 = (h1 << 10) + rx * dx3;
        hx1 = (h4 << 10) + rx * dx4;
        dy1 = hx1 - hx0 >> RaycastTerrain.STEPS_PER_PATCH_SHIFT;
        // Uses corners h1, h2, h4 and h5, which is the patch at cx + 1.
        heightLeft = hx0 + ry * dy1;
        hx0 = (h3 << 10) + rx * dx1;
        hx1 = (h6 << 10) + rx * dx2;
        dy2 = hx1 - hx0 >> RaycastTerrain.STEPS_PER_PATCH_SHIFT;
        // Uses corners h3, h4, h6 and h7, which is the patch at cy + 1.
        heightBottom = hx0 + ry * dy2;
    }

    public boolean stepY() {
        height += dy0;
        heightLeft += dy1;
        heightBottom += dy2;
        ry++;
        // On crossing into the next patch row, the corners and slopes are rebuilt at the same rx,
        // and the leftover ry carries over.
        if (ry >= RaycastTerrain.STEPS_PER_PATCH) {
            ry -= RaycastTerrain.STEPS_PER_PATCH;
            cy++;
            // Returns false before moving hmo, so a caller that stops on false never reads the
            // rows beyond hmh - 1.
            if (cy >= hmh - 2) {
                return false;
            }
            hmo += hmw;
            h0 = hm[hmo];
            h1 = hm[hmo + 1];
            h3 = hm[hmo + hmw];
            h4 = hm[hmo + hmw + 1];
            dx0 = h1 - h0 << INTERPOLANTS_SHIFT;
            dx1 = h4 - h3 << INTERPOLANTS_SHIFT;
            hx0 = (h0 << 10) + rx * dx0;
            hx1 = (h3 << 10) + rx * dx1;
            dy0 = hx1 - hx0 >> RaycastTerrain.STEPS_PER_PATCH_SHIFT;
            height = hx0 + ry * dy0;
            setupInterpolantsY();
        }
        return true;
    }
    int h0;
    int h1;
    int h2;
    int h3;
    int h4;
    int h5;
    int h6;
    int h7;
    int dx0;
    int dx1;
    int dx2;
    int dx3;
    int dx4;
    int dy0;
    int dy1;
    int dy2;
    int cx;
    int cy;
    int rx;
    int ry;
    int hx0;
    int hx1;
    int height;
    int heightLeft;
    int heightBottom;
    byte hm[];
    int hmw;
    int hmh;
    int hmo;
}
