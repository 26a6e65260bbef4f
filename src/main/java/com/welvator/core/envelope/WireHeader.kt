package com.welvator.core.envelope

import com.welvator.core.store.Bytes

// Parsed wire header: the v1 fields shared by known and forward-compatible frames.
public data class WireHeader(
    val version: Int,
    val headerLen: Int,
    val msgType: Int,
    val flags: Int,
    val ttl: Int,
    val fragIndex: Int,
    val fragTotal: Int,
    val reserved: Int,
    val msgId: Bytes,
    val relayExpirySec: Long,
) {
    // Flags with bit 7 cleared.
    val immutableFlags: Int get() = flags and 0x7F
}
