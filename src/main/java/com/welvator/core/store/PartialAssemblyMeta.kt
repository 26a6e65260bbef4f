package com.welvator.core.store

/**
 * A partially-received message being reassembled across multiple BLE fragments.
 */
data class PartialAssemblyMeta(
    /** msg_id identifies which message; constant across all fragments. */
    val msgId: Bytes,
    val header: PartialFrameHeader,
    /**
     * The neighbor (BLE address or beaconPub8 hex) from whom we first received
     * this partial. Used for per-neighbor quota enforcement.
     */
    val sourceNeighborKey: String,
    /** Wall-clock at first fragment receipt. */
    val firstSeenWallMs: Long,
    /**
     * Hard timeout: wall-clock at which partial is evicted.
     */
    val timeoutAtWallMs: Long,
    /**
     * Received-fragment bitmap: bit[i] = 1 means fragment[i] was received.
     */
    val receivedBitmap: Int,
)
