// Engine stand-in: math helpers (Constants, MathUtils, Interpolation).
package math

import util.Span
import kotlin.random.Random

object Constants {
    fun normalize(v: Float, from: Float, to: Float): Float = (v - from) / (to - from)

    fun interpolate(v: Float, from: Float, to: Float): Float = normalize(v, from, to).coerceIn(0f, 1f)

    fun smoothStep(v: Float, from: Float, to: Float): Float {
        val t = interpolate(v, from, to)
        return t * t * (3f - 2f * t)
    }

    // 1 inside [from, to], fading in and out over a tenth of the range at each end.
    fun rangeFactor(from: Float, to: Float, v: Float): Float {
        val fade = (to - from) * 0.1f
        return interpolate(v, from, from + fade) * interpolate(v, to, to - fade)
    }
}

object MathUtils {
    fun randomFloat(min: Float, max: Float): Float = min + (max - min) * Random.nextFloat()

    fun lerp(min: Float, max: Float): Float = randomFloat(min, max)

    fun <T> randomItem(items: Array<T>): T = items.random()

    fun randomIn(span: Span): Float = randomFloat(span.min, span.max)
}

object Interpolation {
    fun linearStep(v: Float, from: Float, to: Float): Float = Constants.interpolate(v, from, to)
}
