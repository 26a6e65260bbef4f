package com.welvator.core.store

/**
 * Holds three lifecycle times of a message; no ordering between them is checked here.
 */
data class MessageTimestamps(
    /** OUTBOUND_CREATED time. */
    val createdAtMs: Long,
    /**
     * Local queue/message expiry wall-clock time.
     */
    val expiresAtMs: Long,
    /** INBOUND_SAVED time. */
    val savedAtMs: Long,
)
