// Engine stand-in: time-based light curves and the colour-transform factory.
package color

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

object Interpolator {
    // Swings smoothly between 1 - depth and 1 once per period.
    fun oscillate(time: Float, period: Float, depth: Float): Float =
        1f - depth * (0.5f - 0.5f * cos(2 * PI * time / period).toFloat())

    // Rises from 1 - depth to 1 and back twice per period.
    fun pulse(time: Float, period: Float, depth: Float): Float =
        1f - depth + depth * abs(sin(2 * PI * time / period).toFloat())

    // Irregular dips of up to depth, rate times a second.
    fun flicker(time: Float, rate: Float, depth: Float): Float {
        val n = sin(time * rate * 1.3) * 0.5 + sin(time * rate * 2.9 + 1.7) * 0.3 + sin(time * rate * 0.7) * 0.2
        return 1f - depth * (0.5f + 0.5f * n.toFloat())
    }

    fun toMixRatio(intensity: Float): Float = intensity.coerceIn(0f, 1f)
}

fun createColorTransform(alpha: Float): FloatArray = ColorTransform.create(alpha)
