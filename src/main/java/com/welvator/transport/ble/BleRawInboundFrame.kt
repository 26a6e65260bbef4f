package com.welvator.transport.ble

/**
 * One complete frame reassembled from a peer's link chunks. [bytes] is the engine's own copy.
 */
class BleRawInboundFrame(
    val bytes: ByteArray,
    val fromPeerToken: String,
    val receivedAtMonotonicMs: Long,
    val receivedAtWallMs: Long,
)
