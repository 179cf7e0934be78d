// Engine stand-in: facing directions (1 = left, 2 = right), sign helper and debug switches.
package common

import kotlin.math.cos

object Direction {
    fun sign(d: Int): Int = if (d == 2) 1 else -1

    fun toSign(d: Int): Int = sign(d)

    fun toFactor(d: Int): Float = sign(d).toFloat()

    fun fromSign(s: Int): Int = if (s > 0) 2 else 1

    fun flip(d: Int): Int = if (d == 2) 1 else 2

    fun opposite(d: Int): Int = flip(d)

    fun reverse(d: Int): Int = flip(d)

    // A side index (0 or 1) as a direction (1 or 2).
    fun normalize(side: Int): Int = if (side > 0) 2 else 1

    fun toMode(d: Int): Int = if (d == 2) 2 else 1

    // The horizontal sign (1 or -1) of a heading in degrees.
    fun fromAngle(degrees: Number): Float = if (cos(Math.toRadians(degrees.toDouble())) < 0) -1f else 1f
}

object MathUtil {
    fun sign(v: Float): Int = kotlin.math.sign(v).toInt()
}

object Debug {
    var snowman = false
    var noActorScripts = false
    var catEnabled = true
}
