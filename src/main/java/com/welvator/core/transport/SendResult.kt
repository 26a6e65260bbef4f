package com.welvator.core.transport

/**
 * Result of attempting to send a frame through a transport.
 */
sealed interface SendResult {
    /** Frame was handed to the transport. */
    data object Sent : SendResult

    /** The transport is not currently able to send. */
    data object Unavailable : SendResult

    /** A failure that may succeed if retried. */
    data class TransientFailure(
        val reason: String,
        val retryAfterMs: Long? = null,
    ) : SendResult

    /** A failure that will not succeed for this frame on this transport. */
    data class PermanentFailure(val reason: String) : SendResult
}
