// Engine stand-in: an easing curve from (0, 0) to (1, 1), a cubic Bezier whose two inner control points are given (x = time, y = value).
package q7

import geom.Vector2

class Curve(private val from: Vector2, private val to: Vector2) {
    private fun bezier(s: Float, a: Float, b: Float) = 3 * (1 - s) * (1 - s) * s * a + 3 * (1 - s) * s * s * b + s * s * s

    fun evaluate(t: Float): Float {
        var lo = 0f
        var hi = 1f
        repeat(30) { val s = (lo + hi) / 2; if (bezier(s, from.getX(), to.getX()) < t) lo = s else hi = s }
        return bezier((lo + hi) / 2, from.getY(), to.getY())
    }
}
