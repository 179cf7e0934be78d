// Engine stand-in: chance and time utilities (WeightedPicker, Chance, Span, Clock).
package util

import rs.core.Ticker
import kotlin.random.Random

class WeightedPicker<T>(private val options: Array<out Pair<Float, T>>) {
    constructor(first: Pair<Float, T>, vararg rest: Pair<Float, T>) : this(arrayOf(first, *rest))

    fun pick(): T {
        var r = Random.nextFloat() * options.sumOf { it.first.toDouble() }.toFloat()
        for (o in options) {
            r -= o.first
            if (r < 0f) return o.second
        }
        return options.last().second
    }
}

// True once in n rolls on average.
class Chance(private val n: Int) {
    fun roll(): Boolean = Random.nextInt(n) == 0
}

class Span(val min: Float, val max: Float)

// Epoch milliseconds: the wall clock when the program started plus the simulated time since.
object Clock {
    private val start = System.currentTimeMillis()

    fun now(): Long = start + Ticker.main.getTime()

    fun currentTimeMillis(): Long = now()
}
