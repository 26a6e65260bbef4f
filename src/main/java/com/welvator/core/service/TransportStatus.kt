package com.welvator.core.service

/**
 * Snapshot of a single transport's current availability.
 *
 * @property transport Which transport this status describes.
 * @property availability Current operational state of the transport.
 * @property activePeerCount Number of peers reachable via this transport.
 * @property detail Optional diagnostic string. May be null.
 * @throws IllegalArgumentException if activePeerCount is negative.
 */
data class TransportStatus(
    val transport: TransportKind,
    val availability: TransportAvailability,
    val activePeerCount: Int = 0,
    val detail: String? = null,
) {
    /**
     * Runs on every construction, copy() included, so no instance ever holds a negative count.
     */
    init {
        // Zero is accepted and is the default.
        require(activePeerCount >= 0) {
            "activePeerCount must be non-negative"
        }
    }
}
