/*
 * Splits random data into a manifest and fixed-size chunks, then feeds them to a receiver out of
 * order, with bad input mixed in. The receiver must report exactly the missing indices, and it can
 * assemble only once every chunk has been accepted.
 */
package com.welvator.core.chunking

import com.welvator.app.data.crypto.LazySodiumAndroidBackend
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class ResumableChunkTest {
    private val crypto = LazySodiumAndroidBackend()

    @Test
    fun chunksReassembleInAnyOrderAndResumeFromTheMissingOnes() {
        val data = crypto.randomBytes(40_000)
        val (manifest, chunks) = ResumableChunkSplitter(crypto).createManifestAndChunks("f.bin", "application/octet-stream", data)
        // 40,000 bytes split as 16,384 + 16,384 + 7,232, so the chunk size is 16,384 and the last
        // chunk holds the remainder.
        assertEquals(listOf(16384, 16384, 7232), chunks.map { it.size })
        val receiver = ResumableChunkReceiver(crypto, manifest)
        // Accepting the last chunk first shows that order does not matter.
        receiver.acceptChunk(2, chunks[2].toByteArray())
        // A corrupted or out-of-range chunk is refused and stays missing.
        assertFalse(receiver.acceptChunk(0, chunks[0].toByteArray().also { it[0] = (it[0] + 1).toByte() }))
        // Index 3 does not exist for three chunks, even though the bytes are a valid chunk.
        assertFalse(receiver.acceptChunk(3, chunks[2].toByteArray()))
        assertEquals(listOf(0, 1), receiver.missingChunkIndices())
        assertNull(receiver.assembleIfComplete())
        // Resuming asks only for indices 0 and 1, the ones still missing.
        receiver.missingChunkIndices().forEach { receiver.acceptChunk(it, chunks[it].toByteArray()) }
        assertArrayEquals(data, receiver.assembleIfComplete())
    }
}
