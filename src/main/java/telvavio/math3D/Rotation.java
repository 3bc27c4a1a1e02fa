package telvavio.math3D;

/**
 * A rotation is three basis vectors at scale 1024. A point maps to x*ax + y*ay + z*az.
 */
public class Rotation {
    public Rotation() {
        ax = new Point3D(Point3D.X);
        ay = new Point3D(Point3D.Y);
        az = new Point3D(Point3D.Z);
    }

    public void setIdentity() {
        ax.set(Point3D.X);
        ay.set(Point3D.Y);
        az.set(Point3D.Z);
    }

    public void set(Rotation r) {
        ax.set(r.ax);
        ay.set(r.ay);
        az.set(r.az);
    }

    // Sets a rotation about the Z axis: the X axis becomes
    // (x, y, 0) and the Y axis (-y, x, 0).
    // This is not a fully 3 dimensional rotation
    public void setRotationZ(int x, int y) {
        // For a pure rotation, x and y should be cos and sin times 1024, for example (0,1024)
        // turns X into Y. Any other length also scales X and Y.
        az.set(Point3D.Z);
        ax.x = x;
        ax.y = y;
        ax.z = 0;
        ay.x = -y;
        ay.y = x;
        ay.z = 0;
    }

    public void setScale(int scale) {
        ax.scale(scale);
        ay.scale(scale);
        az.scale(scale);
    }

    /**
     * ax keeps its direction. ay is rebuilt from az x ax, then az from ax x ay, so the original ay
     * direction is discarded. The order of these steps matters.
     */
    public void orthoNormalize() {
        ax.unit();
        ay.cross(az, ax);
        ay.unit();
        az.cross(ax, ay);
        az.unit();
    }

    public String toString(){
      return null;
    }

    // Applies the transform to every point in source,
    // placing the result in destination.
    // stride is the number of array elements between the
    // starting element of two successive points.
    public void transform(int[] source, int srcoff,
                          int[] destination, int dstoff,
                          int count, int stride) {
        // Converted to element counts. Three elements are consumed by the post-increments, so
        // stride 5 skips 2 more per point, in both arrays.
        count *= 3;
        stride -= 3;

        int ax0 = ax.x;
        int ax1 = ax.y;
        int ax2 = ax.z;
        int ay0 = ay.x;
        int ay1 = ay.y;
        int ay2 = ay.z;
        int az0 = az.x;
        int az1 = az.y;
        int az2 = az.z;
        for (int i = 0; i < count; i += 3) {
            int x = source[srcoff++];
            int y = source[srcoff++];
            int z = source[srcoff++];
            srcoff += stride;
            // Products are taken in int, so with unit-length axes a coordinate near 2^21
            // overflows.
            destination[dstoff++] = (x * ax0 + y * ay0 + z * az0) >> 10;
            destination[dstoff++] = (x * ax1 + y * ay1 + z * az1) >> 10;
            destination[dstoff++] = (x * ax2 + y * ay2 + z * az2) >> 10;
            dstoff += stride;
        }
    }

    public void transform(Point3D p) {
        int x0 = p.x;
        int y0 = p.y;
        int z0 = p.z;
        p.x = (x0 * ax.x + y0 * ay.x + z0 * az.x) >> 10;
        p.y = (x0 * ax.y + y0 * ay.y + z0 * az.y) >> 10;
        p.z = (x0 * ax.z + y0 * ay.z + z0 * az.z) >> 10;
    }

    /**
     * Uses the transpose, which is the inverse only while the axes are orthonormal.
     */
    public void invTransform(Point3D p) {
        int x0 = p.x;
        int y0 = p.y;
        int z0 = p.z;
        p.x = (x0 * ax.x + y0 * ax.y + z0 * ax.z) >> 10;
        p.y = (x0 * ay.x + y0 * ay.y + z0 * ay.z) >> 10;
        p.z = (x0 * az.x + y0 * az.y + z0 * az.z) >> 10;
    }

    // A rotation is really three vectors ax,ay,az
    // appending another rotation means transforming
    // those three vectors by the new rotation.
    public void append(Rotation r) {
        // r is applied after this rotation, since each basis vector is transformed by r.
        r.transform(ax);
        r.transform(ay);
        r.transform(az);
    }

    public Point3D ax;
    public Point3D ay;
    public Point3D az;
    public static final Rotation tmp0 = new Rotation();
    private static final Rotation itmp0 = new Rotation();
}
