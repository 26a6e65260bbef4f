package com.welvator.transport.qr

/**
 * Decodes a collected frame set into payload bytes (or `null` until ready).
 */
fun interface FountainDecoderBridge {
    /**
     * Called again with a larger frame list whenever reconstruction is not yet possible; null
     * means keep collecting.
     */
    fun tryReconstruct(
        expectedLengthBytes: Int,
        expectedHashHex: String,
        frames: List<AnimatedQrFrame>
    ): ByteArray?
}
