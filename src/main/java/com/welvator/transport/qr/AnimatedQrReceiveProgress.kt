/*
 * Immutable snapshot of an animated QR receive session, plus a progress fraction derived for
 * display.
 */
package com.welvator.transport.qr

/**
 * Observable receive-session counters for animated QR scanning.
 */
data class AnimatedQrReceiveProgress(
    val transferId: String? = null,
    val receivedUniqueFrames: Int = 0,
    val minRequiredFrames: Int = 0,
    val totalLengthBytes: Int = 0,
    val isPaused: Boolean = false,
    val isComplete: Boolean = false
) {
    /**
     * For example, 3 of 8 frames gives 0.375, extra frames clamp at 1, and zero required gives 0.
     */
    val progressFraction: Float
        get() = if (minRequiredFrames > 0) {
            (receivedUniqueFrames.toFloat() / minRequiredFrames)
                .coerceIn(0f, 1f)
        } else {
            0f
        }
}
