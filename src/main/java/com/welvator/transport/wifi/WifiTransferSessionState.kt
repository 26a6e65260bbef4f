/*
 * Holds one upgrade attempt's stage, manifest and received chunk indices, and derives progress and
 * missing chunks from the manifest's chunk count.
 */
package com.welvator.transport.wifi

/**
 * Observable state of a single BLE->Wi-Fi upgrade attempt and its transfer.
 */
data class WifiTransferSessionState(
    val stage: WifiUpgradeStage = WifiUpgradeStage.IDLE,
    val peerHint: String? = null,
    val manifest: ResumableTransferManifest? = null,
    val receivedChunkIndices: Set<Int> = emptySet(),
    val errorReason: String? = null
) {
    val progressFraction: Float
        get() {
            val total = manifest?.chunkCount ?: 0
            // Without a manifest, or with a chunk count of zero, progress is 0 and no division
            // happens.
            if (total <= 0) return 0f
            // For example, 3 of 4 chunks gives 0.75.
            return (receivedChunkIndices.size.toFloat() / total.toFloat()).coerceIn(0f, 1f)
        }

    fun missingChunkIndices(): List<Int> {
        val manifest = manifest ?: return emptyList()
        // The list is in ascending order.
        return (0 until manifest.chunkCount).filterNot { it in receivedChunkIndices }
    }
}
