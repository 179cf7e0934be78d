// Engine stand-in: a two-key animation curve (key x = time, y = value), eased between the keys.
package q7

import geom.Vector2
import math.Constants

class Curve(private val from: Vector2, private val to: Vector2) {
    fun evaluate(t: Float): Float =
        from.getY() + (to.getY() - from.getY()) * Constants.smoothStep(t, from.getX(), to.getX())
}
