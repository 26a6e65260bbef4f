package com.welvator.core.service

/**
 * One message in a conversation thread.
 */
data class ChatMessage(
    val id: MessageId,
    val contactId: ContactId,
    val direction: MessageDirection,
    val body: String,
    val createdAtEpochMillis: Long,
    /** Instant at which this message expires. */
    val expiresAtEpochMillis: Long,
    val deliveryState: DeliveryState,
    /** Which transports this specific message was sent via, if any. */
    val transportsUsed: Set<TransportKind>,
    /** True when the sender of an incoming message was verified. */
    val isIncomingVerifiedSender: Boolean = false,
) {
    /** True if any transport used for this message is an Internet transport. */
    val hasInternetTransport: Boolean get() = transportsUsed.any { it.isInternet }
}
