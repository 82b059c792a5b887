/*
 * Records when each cooldown tier last sent and reports the time left before that tier may send
 * again, with a clock that callers can inject.
 */
package id.dalvefen.app.mesh

/** Enforces per-tier cooldowns in memory. */
class CooldownManager(private val clockMs: () -> Long = { System.currentTimeMillis() }) {
    private val lastSentAt = mutableMapOf<CooldownTier, Long>()

    @Synchronized
    fun remainingCooldownMs(tier: CooldownTier): Long {
        val last = lastSentAt[tier] ?: return 0L
        val elapsed = clockMs() - last
        // Example: an 8000ms tier sent 3000ms ago leaves 5000ms; the result never drops below
        // zero.
        return (tier.durationMs - elapsed).coerceAtLeast(0L)
    }

    @Synchronized
    fun canSend(tier: CooldownTier): Boolean = remainingCooldownMs(tier) == 0L

    @Synchronized
    fun recordSent(tier: CooldownTier) {
        lastSentAt[tier] = clockMs()
    }
}
