package com.welvator.core.store

/**
 * Metadata about a held (outbound or relay) message.
 * The actual message bytes are stored separately in [QueueStore.getFragments].
 */
data class QueueEntry(
    val msgId: Bytes,
    val msgType: Int,
    /** X25519 public key of the intended recipient (for delivery matching). */
    val recipientX25519Pk: Bytes?,
    /** True if this is a third-party message being relayed (not our own). */
    val isRelayedThirdParty: Boolean,
    /** Opaque BLE neighbor address from whom we received it. */
    val sourcePeerHint: String?,
    val createdAtMs: Long,
    /** Local expiry wall-clock time. */
    val expiresAtMs: Long,
    /** Original wire expiry. */
    val relayExpirySec: Long,
    val retryState: QueueRetryState,
)
