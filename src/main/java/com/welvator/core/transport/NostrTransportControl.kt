package com.welvator.core.transport

/**
 * Extension surface for the Nostr transport: subscription configuration and
 * mailbox-addressed or bridged sends.
 */
interface NostrTransportControl : Transport {
    /** Apply the current subscription configuration. */
    suspend fun configure(config: NostrSubscriptionConfig)

    /** Send a frame to a recipient's private mailbox with the given relay expiry. */
    suspend fun sendAddressed(frame: ByteArray, recipientMailboxTag: String, relayExpirySec: Long): SendResult

    /** Send a bridged frame with the given relay expiry. */
    suspend fun sendBridged(frame: ByteArray, relayExpirySec: Long): SendResult
}
