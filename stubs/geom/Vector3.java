// Engine stand-in: 3D vector, the same as Transform where a velocity is set.
package geom;

public class Vector3 extends Transform {
    public Vector3(float x, float y, float z) { super(x, y, z); }
}
