/*
 * Collects a transfer's chunks in any order and checks each against its manifest hash, reporting
 * gaps so a sender can resend only those. Once every slot is filled, the chunks are joined in
 * index order and returned only if length and whole-file hash match the manifest.
 */
package com.welvator.core.chunking

import com.welvator.core.crypto.CryptoBackend
import com.welvator.core.store.Bytes

class ResumableChunkReceiver(
    private val crypto: CryptoBackend,
    val manifest: ChunkManifest,
) {
    /**
     * One slot per chunk; null means not yet accepted.
     */
    private val received = arrayOfNulls<ByteArray>(manifest.chunkCount)

    fun receiptBitmap(): BooleanArray = BooleanArray(manifest.chunkCount) { received[it] != null }

    fun missingChunkIndices(): List<Int> = (0 until manifest.chunkCount).filter { received[it] == null }

    fun acceptChunk(chunkIndex: Int, chunkBytes: ByteArray): Boolean {
        if (chunkIndex !in 0 until manifest.chunkCount) return false
        val expectedHash = manifest.chunkHashesSha256[chunkIndex]
        val actualHash = Bytes.copyOf(crypto.sha256(chunkBytes))
        if (actualHash != expectedHash) return false
        // A copy is stored, so later changes to the caller's array can't alter a verified chunk;
        // resending an index overwrites its slot.
        received[chunkIndex] = chunkBytes.copyOf()
        return true
    }

    fun assembleIfComplete(): ByteArray? {
        if (received.any { it == null }) return null
        val receivedBytes = received.sumOf { it!!.size.toLong() }
        // For example, chunks of 16384, 16384 and 100 bytes sum to 32868, which must equal
        // totalBytes and fit in one array.
        if (receivedBytes != manifest.totalBytes || receivedBytes > Int.MAX_VALUE) return null
        val out = ByteArray(receivedBytes.toInt())
        var offset = 0
        for (chunk in received) {
            val c = chunk!!
            System.arraycopy(c, 0, out, offset, c.size)
            offset += c.size
        }
        // The assembled payload is only returned if it matches the manifest's whole-file hash.
        val totalHash = Bytes.copyOf(crypto.sha256(out))
        return if (totalHash == manifest.totalHashSha256) out else null
    }
}
