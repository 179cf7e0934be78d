// Engine stand-in: an RGBA colour.
package math

import geom.Transform

class Color(r: Float, g: Float, b: Float, a: Float) {
    constructor(rgb: Transform, a: Float) : this(rgb.getX(), rgb.getY(), rgb.getZ(), a)

    val values = floatArrayOf(r, g, b, a)
    val r get() = values[0]
    val g get() = values[1]
    val b get() = values[2]
    val a get() = values[3]

    fun getComponents() = values
}
