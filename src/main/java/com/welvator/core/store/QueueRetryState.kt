package com.welvator.core.store

/**
 * Retry / delivery state for a queued message.
 */
data class QueueRetryState(
    val attemptCount: Int,
    val nextRetryAtMs: Long,
    val status: StoredDeliveryStatus,
) {
    /**
     * Zero attempts is allowed; a negative count makes construction throw
     * IllegalArgumentException.
     */
    init {
        require(attemptCount >= 0) { "attemptCount must be non-negative" }
    }
}
