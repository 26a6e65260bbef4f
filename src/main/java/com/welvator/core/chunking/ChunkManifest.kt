/*
 * Describes a file split into fixed-size chunks, with one SHA-256 hash per chunk and one over the
 * whole file.
 */
package com.welvator.core.chunking

import com.welvator.core.store.Bytes

data class ChunkManifest(
    val transferId: Bytes,
    val fileName: String,
    val mimeType: String,
    val totalBytes: Long,
    val chunkSize: Int,
    val chunkHashesSha256: List<Bytes>,
    val totalHashSha256: Bytes,
) {
    val chunkCount: Int get() = chunkHashesSha256.size
}
