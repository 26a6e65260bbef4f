/*
 * Cuts a byte array into chunkSize pieces and builds the manifest that ResumableChunkReceiver
 * checks them against, with one SHA-256 per chunk plus one over the whole data.
 */
package com.welvator.core.chunking

import com.welvator.core.crypto.CryptoBackend
import com.welvator.core.store.Bytes
import kotlin.math.min

class ResumableChunkSplitter(
    private val crypto: CryptoBackend,
    val chunkSize: Int = 16 * 1024,
) {
    fun createManifestAndChunks(
        fileName: String,
        mimeType: String,
        data: ByteArray,
        transferId: Bytes = Bytes.copyOf(crypto.randomBytes(16)),
    ): Pair<ChunkManifest, List<Bytes>> {
        require(data.isNotEmpty()) { "Transfer data must not be empty" }
        val chunks = mutableListOf<Bytes>()
        val hashes = mutableListOf<Bytes>()
        var cursor = 0
        while (cursor < data.size) {
            // The last chunk holds the remainder; e.g. 40000 bytes at 16384 give chunks of 16384,
            // 16384 and 7232.
            val end = min(cursor + chunkSize, data.size)
            val chunk = data.copyOfRange(cursor, end)
            chunks += Bytes.copyOf(chunk)
            hashes += Bytes.copyOf(crypto.sha256(chunk))
            cursor = end
        }
        val manifest = ChunkManifest(
            transferId = transferId,
            fileName = fileName,
            mimeType = mimeType,
            totalBytes = data.size.toLong(),
            chunkSize = chunkSize,
            chunkHashesSha256 = hashes,
            totalHashSha256 = Bytes.copyOf(crypto.sha256(data)),
        )
        return manifest to chunks
    }
}
