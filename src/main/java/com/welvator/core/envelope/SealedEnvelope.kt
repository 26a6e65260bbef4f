/*
 * Holds one message's id, type, timestamps, expiries, codec, padding size, sealed payload and wire
 * frames as a single immutable value.
 */
package com.welvator.core.envelope

import com.welvator.core.store.Bytes

data class SealedEnvelope(
    val msgId: Bytes,
    val msgType: Int,
    val createdAtMs: Long,
    val expiresAtMs: Long,
    val relayExpirySec: Long,
    val codecId: Int,
    val paddingBucketSize: Int,
    val encryptedBlob: Bytes,
    val wireFrames: List<Bytes>,
)
