/*
 * Picks a uniform random broadcast delay in whole milliseconds.
 */
package id.dalvefen.app.mesh

import java.util.Random

/** Random broadcast delay; every priority currently uses the same range. */
object JitterCalculator {
    const val MIN_DELAY_MS = 1_000L
    const val MAX_DELAY_MS = 3_000L

    private val random = Random()

    fun rangeForPriority(priority: Int): IntRange = 1_000..3_000

    fun nextJitterMs(priority: Int, rng: Random = random): Long {
        val range = rangeForPriority(priority)
        // The bounds are inclusive: a span of 2001 gives nextInt values 0..2000, so results run
        // from 1000 to 3000 ms.
        val span = range.last - range.first + 1
        return (range.first + rng.nextInt(span)).toLong()
    }
}
