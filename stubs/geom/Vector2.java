// Engine stand-in: 2D vector; its component arrays are live views of x and y.
package geom;

public class Vector2 {
    private final float[] c = new float[2];

    public Vector2() {}

    public Vector2(float v) { this(v, v); }

    public Vector2(float x, float y) { c[0] = x; c[1] = y; }

    private float[] a() { return c; }

    public float getX() { return a()[0]; }
    public float getY() { return a()[1]; }
    public void setX(float x) { c[0] = x; }
    public void setY(float y) { c[1] = y; }

    public float[] values() { return a(); }
    public float[] getValues() { return a(); }
    public float[] coords() { return a(); }
    public float[] getCoords() { return a(); }
    public float[] getData() { return a(); }
    public float[] toArray() { return a(); }
    public float[] getV() { return a(); }

    public Vector2 copy() { return new Vector2(getX(), getY()); }
    public Vector2 plus(Vector2 o) { return new Vector2(getX() + o.getX(), getY() + o.getY()); }
    public Vector2 plus(float d) { return new Vector2(getX() + d, getY() + d); }
    public Vector2 minus(Vector2 o) { return new Vector2(getX() - o.getX(), getY() - o.getY()); }
    public Vector2 times(float k) { return new Vector2(getX() * k, getY() * k); }
    public Vector2 div(float k) { return new Vector2(getX() / k, getY() / k); }
    public Vector2 add(Vector2 o) { return plus(o); }
    public Vector2 combine(Vector2 o) { return plus(o); }
    public Vector2 sub(Vector2 o) { return minus(o); }
    public Vector2 route(Vector2 to) { return to.minus(this); }
    public Vector2 mul(float k) { return times(k); }
    public Vector2 scale(float k) { return times(k); }
    public Vector2 shifted(float dx) { return new Vector2(getX() + dx, getY()); }

    public Vector2 rotate(float degrees) {
        double r = Math.toRadians(degrees);
        float cos = (float) Math.cos(r), sin = (float) Math.sin(r);
        return new Vector2(getX() * cos - getY() * sin, getX() * sin + getY() * cos);
    }

    public Vector2 normalize() {
        Vector2 v = copy();
        v.setLength(1f);
        return v;
    }

    public void setLength(float len) {
        float l = (float) Math.hypot(getX(), getY());
        if (l > 0) { c[0] *= len / l; c[1] *= len / l; }
    }
}
