/*
 * Describes a chunked transfer; init rejects a blank id or non-positive byte, chunk-size and
 * chunk-count values by throwing IllegalArgumentException at construction.
 */
package com.welvator.transport.wifi

data class ResumableTransferManifest(
    val transferId: String,
    val totalBytes: Long,
    val chunkSizeBytes: Int,
    val chunkCount: Int,
    val sha256Hex: String,
) {
    init {
        require(transferId.isNotBlank()) { "transferId must not be blank" }
        require(totalBytes > 0) { "totalBytes must be positive" }
        require(chunkSizeBytes > 0) { "chunkSizeBytes must be positive" }
        require(chunkCount > 0) { "chunkCount must be positive" }
    }
}
