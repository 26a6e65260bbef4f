/*
 * Immutable message record for one conversation peer, holding text, direction, timestamps,
 * delivery status and the set of transports used; when omitted, isRequest is false, isRead is true
 * and replyToMsgIdHex is null.
 */
package com.welvator.core.store

import com.welvator.core.service.MessageDirection
import com.welvator.core.service.TransportKind

data class StoredMessage(
    val msgId: Bytes,
    val conversationPeerEd25519Pk: Bytes,
    val direction: MessageDirection,
    val text: String,
    val replyToMsgIdHex: String? = null,
    val timestamps: MessageTimestamps,
    val deliveryStatus: StoredDeliveryStatus,
    val transportsUsed: Set<TransportKind>,
    val isRequest: Boolean = false,
    val isRead: Boolean = true,
)
