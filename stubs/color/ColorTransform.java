// Engine stand-in: colour transforms as float arrays (r, g, b, a multipliers, then r, g, b, a offsets).
package color;

import math.Color;

public class ColorTransform {
    public ColorTransform() {}

    public static float[] create(float alpha) { return new float[] {1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f}; }

    public static float[] fromAlpha(float alpha) { return create(alpha); }

    public static float[] copy(float[] ct) { return ct.clone(); }

    public static float[] fromArray(float[] ct) { return ct.clone(); }

    // Multipliers scaled by the colour's components.
    public static float[] multiply(float[] ct, Color c) {
        float[] r = ct.clone();
        for (int i = 0; i < 4; i++) r[i] *= c.getValues()[i];
        return r;
    }

    public static float[] tint(float[] ct, Color c) { return multiply(ct, c); }

    // The colour, weighted by its alpha, added as light to the multipliers.
    public static float[] apply(float[] ct, Color c) {
        float[] r = ct.clone();
        for (int i = 0; i < 3; i++) r[i] += c.getValues()[i] * c.getA();
        return r;
    }

    public static float[] mix(float[] a, float[] b, float t) {
        float[] r = a.clone();
        for (int i = 0; i < r.length; i++) r[i] += (b[i] - a[i]) * t;
        return r;
    }
}
