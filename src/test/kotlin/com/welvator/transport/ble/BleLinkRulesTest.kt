package com.welvator.transport.ble

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class BleLinkRulesTest {
    private val frame = ByteArray(40) { it.toByte() }

    @Test
    fun codecSegmentsByMtuAndRejectsMalformedChunks() {
        // MTU 23: 20 ATT bytes, 16 after the header, so 40 bytes take 3 chunks.
        val chunks = BleLinkFrameCodec.segment(0x1_0203, frame, 23)
        assertEquals(listOf(20, 20, 12), chunks.map { it.size })
        val last = BleLinkFrameCodec.decodeChunk(chunks[2])!!
        assertEquals(listOf(0x0203, 2, 3), listOf(last.linkFrameId, last.chunkIndex, last.chunkTotal))
        assertNull(BleLinkFrameCodec.decodeChunk(byteArrayOf(0, 1, 0, 1)))
        assertNull(BleLinkFrameCodec.decodeChunk(byteArrayOf(0, 1, 0, 0, 9)))
        assertNull(BleLinkFrameCodec.decodeChunk(byteArrayOf(0, 1, 3, 3, 9)))
        assertEquals(512, BleLinkFrameCodec.maxGattPayloadBytes(517))
        assertThrows(IllegalArgumentException::class.java) { BleLinkFrameCodec.segment(1, ByteArray(1025), 23) }
    }

    @Test
    fun reassemblerJoinsOutOfOrderAndDropsConflictsOversizeAndStaleAssemblies() {
        val r = BleLinkReassembler(maxWireFrameBytes = 40, assemblyTimeoutMs = 100)
        val c = BleLinkFrameCodec.segment(7, frame, 23)
        assertNull(r.acceptChunk("p", c[2], 0))
        assertNull(r.acceptChunk("p", c[0], 0))
        assertNull(r.acceptChunk("p", c[0], 0)) // identical duplicate: kept, not counted twice
        assertArrayEquals(frame, r.acceptChunk("p", c[1], 0))

        // A conflicting duplicate drops the assembly, so the rest never completes.
        assertNull(r.acceptChunk("p", c[0], 0))
        assertNull(r.acceptChunk("p", c[0].copyOf().also { it[5] = 99 }, 0))
        assertNull(r.acceptChunk("p", c[1], 0))
        assertNull(r.acceptChunk("p", c[2], 0))

        // Past the byte limit the assembly is dropped.
        val big = BleLinkFrameCodec.segment(8, ByteArray(48), 23)
        big.forEach { assertNull(r.acceptChunk("p", it, 0)) }

        // An assembly older than the timeout is pruned before the next chunk is taken.
        assertNull(r.acceptChunk("q", c[0], 0))
        assertNull(r.acceptChunk("q", c[1], 0))
        assertNull(r.acceptChunk("q", c[2], 101))
    }
}
