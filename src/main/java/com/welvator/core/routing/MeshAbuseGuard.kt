/*
 * Decides whether neighbor messages, neighbor fragments, relayed fragments and bridged frames may
 * proceed, using token buckets created lazily on first use. Per-neighbor buckets live in two maps
 * keyed by neighbor key, and the global relay and bridge buckets are single nullable fields.
 * Bridge forwarding also enforces a battery floor, a per-frame size cap and an hourly byte budget.
 * reset() clears all of this state.
 */
package com.welvator.core.routing

/**
 * Token-bucket style limiter for neighbor messages / fragments (in-memory; resets on process death).
 */
class MeshAbuseGuard(
    private val bridgeLimits: BridgePolicyLimits = BridgePolicyLimits(),
) {
    private val peerMessageBuckets = mutableMapOf<String, TokenBucket>()
    private val peerFragBuckets = mutableMapOf<String, TokenBucket>()
    private var globalRelayFragBucket: TokenBucket? = null
    private var bridgeFrameBucket: TokenBucket? = null
    private var bridgeHourWindowStartMs: Long = 0L
    private var bridgeBytesInHour: Long = 0L

    /** Returns true if this logical message from [neighborKey] may be processed. */
    fun allowNeighborMessage(
        neighborKey: String,
        nowMs: Long,
    ): Boolean {
        // Capacity 20 with a refill of 10.0/60.0 ≈ 0.167 per second, which is 10 per minute.
        val b = peerMessageBuckets.getOrPut(neighborKey) { TokenBucket(capacity = 20.0, refillPerSecond = 10.0 / 60.0, initialNowMs = nowMs) }
        return b.tryConsume(nowMs)
    }

    /** Returns true if another fragment from [neighborKey] may be accepted. */
    fun allowNeighborFragment(
        neighborKey: String,
        nowMs: Long,
    ): Boolean {
        // Kept apart from the message buckets, so fragments and whole messages are limited
        // independently.
        val b = peerFragBuckets.getOrPut(neighborKey) { TokenBucket(capacity = 10.0, refillPerSecond = 5.0, initialNowMs = nowMs) }
        return b.tryConsume(nowMs)
    }

    fun allowGlobalRelayFragment(nowMs: Long): Boolean {
        // Upper bound across all neighbors.
        if (globalRelayFragBucket == null) {
            // Four times the per-neighbor fragment capacity and refill (40 vs 10, 20 vs 5).
            globalRelayFragBucket = TokenBucket(capacity = 40.0, refillPerSecond = 20.0, initialNowMs = nowMs)
        }
        return globalRelayFragBucket!!.tryConsume(nowMs)
    }

    fun penalizeNeighborConflict(
        neighborKey: String,
        nowMs: Long,
    ) {
        // Neighbors with no bucket yet are skipped by the safe calls.
        peerFragBuckets[neighborKey]?.penalize(nowMs, 5.0)
        peerMessageBuckets[neighborKey]?.penalize(nowMs, 4.0)
    }

    fun allowBridgeForward(
        frameBytes: Int,
        nowMs: Long,
        batteryPercent: Int,
        isCharging: Boolean,
    ): Boolean {
        // Fixed window, not sliding: with a start of 0, a call at 3_600_000 starts a new window
        // and zeroes the byte count.
        if (nowMs - bridgeHourWindowStartMs >= ONE_HOUR_MS) {
            bridgeHourWindowStartMs = nowMs
            bridgeBytesInHour = 0L
        }
        // The bucket is created on the first call, whether or not the frame is allowed.
        if (bridgeFrameBucket == null) {
            bridgeFrameBucket = TokenBucket(
                capacity = bridgeLimits.maxBridgedBurst.toDouble(),
                refillPerSecond = bridgeLimits.maxBridgedFramesPerMinute / 60.0,
                initialNowMs = nowMs,
            )
        }
        // The battery floor applies only when unplugged.
        if (batteryPercent < bridgeLimits.minBatteryPercentWhenUnplugged && !isCharging) {
            return false
        }
        if (frameBytes > bridgeLimits.maxBridgedFrameBytes) return false
        // Example: with 900 bytes used, a limit of 1000 and a 200-byte frame, the frame is
        // rejected.
        if (bridgeBytesInHour + frameBytes > bridgeLimits.maxBridgedBytesPerHour) return false

        if (!bridgeFrameBucket!!.tryConsume(nowMs)) return false
        // Bytes count toward the budget only once the bucket also allows the frame.
        bridgeBytesInHour += frameBytes
        return true
    }

    /**
     * Buckets are rebuilt on the next calls, seeded with the nowMs passed then.
     */
    fun reset() {
        peerMessageBuckets.clear()
        peerFragBuckets.clear()
        globalRelayFragBucket = null
        bridgeFrameBucket = null
        bridgeHourWindowStartMs = 0L
        bridgeBytesInHour = 0L
    }

    private companion object {
        const val ONE_HOUR_MS = 3_600_000L
    }
}
