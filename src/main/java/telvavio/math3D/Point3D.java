/*
 * Holds a mutable 3D vector in fixed point, where 1024 stands for 1.0, and provides dot and cross
 * products, normalizing, scaling and distance tests on it. Products are formed in long, shifted
 * right by 10 to return to the 1024 scale, then cast back to int. The constants and the tmp and
 * ret scratch vectors are single static instances that every caller shares.
 */
package telvavio.math3D;

import telvavio.GCanvas;

// This supports the notion of fixedpoint math...
// all coordinates are stored 1024 times their actual value
public class Point3D {
    public static final Point3D ZERO = new Point3D(0,0,0);
    public static final Point3D X = new Point3D(1024,0,0);
    public static final Point3D Y = new Point3D(0,1024,0);
    public static final Point3D Z = new Point3D(0,0,1024);
    public static final Point3D NEGX = new Point3D(-1024,0,0);
    public static final Point3D NEGY = new Point3D(0,-1024,0);
    public static final Point3D NEGZ = new Point3D(0,0,-1024);

    // handy for sharing quantities between different functions
    public static final Point3D tmp0 = new Point3D();
    public static final Point3D tmp1 = new Point3D();
    public static final Point3D tmp2 = new Point3D();
    public static final Point3D tmp3 = new Point3D();
    /**
     * ret0 and ret1 are single shared instances, so a result left in them is overwritten by the
     * next code that uses them.
     */
    public static final Point3D ret0 = new Point3D();
    public static final Point3D ret1 = new Point3D();

    public Point3D(){}
    public Point3D(Point3D p){
        set(p);
    }

    public Point3D(int x,int y,int z){
        set(x,y,z);
    }

    public void set(int x,int y,int z){
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Point3D p){
        this.x = p.x;
        this.y = p.y;
        this.z = p.z;
    }

    public final int dot(Point3D p){
        long x1 = x, y1 = y, z1 = z;
        // X.dot(X) gives 1024*1024 >> 10 = 1024, that is 1.0.
        return (int) ((x1*p.x + y1*p.y + z1*p.z) >> 10);
    }

    public final void cross(Point3D p1,Point3D p2){
        long x1 = p1.x;
        long y1 = p1.y;
        long z1 = p1.z;
        long x2 = p2.x;
        long y2 = p2.y;
        long z2 = p2.z;
        // X cross Y gives z = 1024*1024 >> 10 = 1024, which is Z. All inputs are copied to locals
        // before any field is written, so the receiver may also be p1 or p2.
        this.x = (int) ((y1*z2 - z1*y2) >> 10);
        this.y = (int) ((z1*x2 - x1*z2) >> 10);
        this.z = (int) ((x1*y2 - y1*x2) >> 10);
    }

    public final void unit(){
        long x1 = x, y1 = y, z1 = z;
        // If len comes out 0, the int divisions below throw ArithmeticException.
        int len = GCanvas.sqrt((int) (((x1 * x1) + (y1 * y1) + (z1 * z1)) >> 10));
        x = (x << 10) / len;
        y = (y << 10) / len;
        z = (z << 10) / len;
    }

    public final void add(int ax,int ay,int az){
        x += ax;
        y += ay;
        z += az;
    }

    public final void scale(int k){
        // k uses the same 1024 scale, so scale(512) turns 2048 into 2048*512 >> 10 = 1024. The
        // product is an int and overflows once |x*k| passes Integer.MAX_VALUE.
        x *= k;
        x >>= 10;
        y *= k;
        y >>= 10;
        z *= k;
        z >>= 10;
    }

    // Arithmetic shift to the left = multiply by power of two
    // Useful if you want to shift the decimal point in
    // a fixed point number
    public final void shiftL(int sh){
        x <<= sh;
        y <<= sh;
        z <<= sh;
    }

    public final int sqrLength(){
        long x1 = x;
        long y1 = y;
        long z1 = z;
        return (int) ((x1*x1 + y1*y1 + z1*z1) >> 10);
    }

    public final boolean checkDistance(int dist){
        // Each absolute component is compared with dist on its own, so this is a box test, not a
        // Euclidean distance.
        int x1 = x<0 ? -x : x;
        int y1 = y<0 ? -y : y;
        int z1 = z<0 ? -z : z;
        if(x1 > dist) return false;
        if(y1 > dist) return false;
        if(z1 > dist) return false;
        return true;
    }

    public String toString(){
      return null;
    }

    public int x;
    public int y;
    public int z;
}
