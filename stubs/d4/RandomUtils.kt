// Engine stand-in: random helpers.
package d4

import kotlin.random.Random

object RandomUtils {
    fun nextInRange(random: Random, range: IntRange): Int = random.nextInt(range.first, range.last + 1)
}
