// Engine stand-in: 2D vector.
package geom;

public class Vector2 {
    public float x, y;

    public Vector2() {}

    public Vector2(float x, float y) { this.x = x; this.y = y; }

    public float getX() { return x; }
    public float getY() { return y; }
    public void setX(float x) { this.x = x; }
    public void setY(float y) { this.y = y; }
}
