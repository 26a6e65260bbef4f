/*
 * Rate-limits with tokens that refill linearly with elapsed time, capped at capacity; consume and
 * penalize both refill first, and the bucket starts full.
 */
package com.welvator.core.routing

import kotlin.math.max
import kotlin.math.min

class TokenBucket(
    private val capacity: Double,
    private val refillPerSecond: Double,
    initialNowMs: Long,
) {
    private var tokens: Double = capacity
    private var lastRefillMs: Long = initialNowMs

    fun tryConsume(nowMs: Long, cost: Double = 1.0): Boolean {
        refill(nowMs)
        if (tokens >= cost) {
            tokens -= cost
            return true
        }
        return false
    }

    fun penalize(nowMs: Long, penalty: Double) {
        refill(nowMs)
        tokens = max(0.0, tokens - penalty)
    }

    private fun refill(nowMs: Long) {
        // Time going backwards counts as zero elapsed; for example, 500 ms at 4 per second adds 2
        // tokens.
        val elapsedMs = max(0L, nowMs - lastRefillMs)
        if (elapsedMs == 0L) return
        tokens = min(capacity, tokens + (elapsedMs / 1000.0) * refillPerSecond)
        lastRefillMs = nowMs
    }
}
