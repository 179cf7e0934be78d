// Engine stand-in: 3D vector (x, y, z); its component arrays are live views of x, y and z.
package geom;

public class Transform {
    private final float[] c = new float[3];

    public Transform() {}

    public Transform(float v) { this(v, v, v); }

    public Transform(Vector2 xy, float z) { this(xy.getX(), xy.getY(), z); }

    public Transform(float x, float y, float z) { c[0] = x; c[1] = y; c[2] = z; }

    private float[] a() { return c; }

    public float getX() { return a()[0]; }
    public float getY() { return a()[1]; }
    public float getZ() { return a()[2]; }

    public float[] values() { return a(); }
    public float[] getValues() { return a(); }
    public float[] components() { return a(); }
    public float[] getComponents() { return a(); }
    public float[] getData() { return a(); }
    public float[] getV() { return a(); }
    public float[] position() { return a(); }
}
