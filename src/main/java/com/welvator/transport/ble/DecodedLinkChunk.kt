package com.welvator.transport.ble

/** One link chunk split into its 4-byte header fields and its payload. */
class DecodedLinkChunk(
    val linkFrameId: Int,
    val chunkIndex: Int,
    val chunkTotal: Int,
    val payload: ByteArray,
)
