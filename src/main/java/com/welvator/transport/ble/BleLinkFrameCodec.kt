/*
 * Splits a complete wire frame into chunks that each fit one GATT attribute write at a given MTU,
 * and parses one chunk's header back out. `segment` derives the per-chunk payload from
 * `maxGattPayloadBytes` minus the 4-byte header, then ceil-divides the frame across at most 64
 * chunks. `decodeChunk` checks the index and total and returns a copy of the payload. Joining
 * chunks back together is left to callers such as the reassembler, because the object keeps no
 * state.
 */
package com.welvator.transport.ble

/**
 * Segments a complete `omm_wire` byte sequence into BLE GATT link chunks.
 *
 * Every link chunk carries a 4-byte routing header: link_frame_id (2 bytes), chunk_index, total_chunks.
 * A single-chunk frame always has total_chunks == 1. Chunk size is bounded by negotiated MTU minus
 * ATT overhead (3 bytes), capped at [MAX_GATT_ATTRIBUTE_BYTES].
 */
object BleLinkFrameCodec {
    const val LINK_HEADER_BYTES = 4
    const val ATT_OVERHEAD_BYTES = 3
    const val MIN_ATT_MTU = 23
    const val MAX_LINK_CHUNKS = 64
    const val MAX_GATT_ATTRIBUTE_BYTES = 512

    /**
     * MTU 23 yields 20 bytes and MTU 517 yields 514, capped to 512. Any MTU below 23 is treated as
     * 23.
     */
    fun maxGattPayloadBytes(negotiatedMtu: Int): Int {
        // ATT_MTU includes the 3-byte ATT opcode/handle header.
        val mtu = negotiatedMtu.coerceAtLeast(MIN_ATT_MTU)
        return (mtu - ATT_OVERHEAD_BYTES).coerceAtMost(MAX_GATT_ATTRIBUTE_BYTES)
    }

    fun segment(
        linkFrameId: Int,
        wireFrame: ByteArray,
        negotiatedMtu: Int,
    ): List<ByteArray> {
        require(wireFrame.isNotEmpty()) { "Wire frame must not be empty" }
        val attPayload = maxGattPayloadBytes(negotiatedMtu)
        // At the minimum MTU this leaves 16 payload bytes per chunk.
        val maxLinkPayload = attPayload - LINK_HEADER_BYTES
        require(maxLinkPayload >= 1) {
            "Negotiated MTU $negotiatedMtu too small for link header"
        }
        // Ceiling division: a 100-byte frame at MTU 23 needs (100 + 15) / 16 = 7 chunks, six of 16
        // bytes and a last one of 4.
        val chunkTotal = (wireFrame.size + maxLinkPayload - 1) / maxLinkPayload
        // This caps a frame at 64 × 16 = 1024 bytes at MTU 23, or 64 × 508 = 32512 bytes at the
        // 512-byte cap.
        require(chunkTotal in 1..MAX_LINK_CHUNKS) {
            "Wire frame (${wireFrame.size}B) exceeds $MAX_LINK_CHUNKS link chunks at MTU $negotiatedMtu"
        }
        val chunks = ArrayList<ByteArray>(chunkTotal)
        var offset = 0
        for (chunkIndex in 0 until chunkTotal) {
            val payloadLen = minOf(maxLinkPayload, wireFrame.size - offset)
            val chunk = ByteArray(LINK_HEADER_BYTES + payloadLen)
            // Only the low 16 bits of the ID are written, big-endian, so higher bits are lost.
            chunk[0] = ((linkFrameId ushr 8) and 0xFF).toByte()
            chunk[1] = (linkFrameId and 0xFF).toByte()
            // Both values are at most 64, so each fits in one byte.
            chunk[2] = chunkIndex.toByte()
            chunk[3] = chunkTotal.toByte()
            wireFrame.copyInto(chunk, LINK_HEADER_BYTES, offset, offset + payloadLen)
            chunks.add(chunk)
            offset += payloadLen
        }
        return chunks
    }

    fun decodeChunk(chunkBytes: ByteArray): DecodedLinkChunk? {
        // A chunk made only of a header is rejected, so a valid chunk carries at least one payload
        // byte, as `segment` always produces.
        if (chunkBytes.size <= LINK_HEADER_BYTES) {
            return null
        }
        // Bytes are masked to read as unsigned, big-endian.
        val linkFrameId =
            ((chunkBytes[0].toInt() and 0xFF) shl 8) or (chunkBytes[1].toInt() and 0xFF)
        val chunkIndex = chunkBytes[2].toInt() and 0xFF
        val chunkTotal = chunkBytes[3].toInt() and 0xFF
        // A total of 0 or 65 is rejected, and so is index 3 with a total of 3.
        if (chunkTotal !in 1..MAX_LINK_CHUNKS || chunkIndex !in 0 until chunkTotal) {
            return null
        }
        return DecodedLinkChunk(
            linkFrameId = linkFrameId,
            chunkIndex = chunkIndex,
            chunkTotal = chunkTotal,
            payload = chunkBytes.copyOfRange(LINK_HEADER_BYTES, chunkBytes.size),
        )
    }
}
