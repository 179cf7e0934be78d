/*
 * Picks values below n that avoid the last memory picks. When every value is recent, it takes any
 * value, so with memory ≥ n repeats still occur.
 */
package app.random

import kotlin.random.Random

/** Random picks that do not repeat any of the last [memory] picks (when the range allows). */
class RandomSequence(private val memory: Int, private val random: Random = Random) {
    private val recent = ArrayDeque<Int>()

    /** A value in 0 until n. */
    fun next(n: Int): Int {
        require(n > 0)
        val fresh = (0 until n).filter { it !in recent }
        val value = if (fresh.isEmpty()) random.nextInt(n) else fresh[random.nextInt(fresh.size)]
        recent.addLast(value)
        while (recent.size > memory) recent.removeFirst()
        return value
    }
}
