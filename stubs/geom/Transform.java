// Engine stand-in: 3D vector (x, y, z).
package geom;

public class Transform {
    public float x, y, z;

    public Transform() {}

    public Transform(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }

    public float getX() { return x; }
    public float getY() { return y; }
    public float getZ() { return z; }
}
