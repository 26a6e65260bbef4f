/*
 * Serializes one fountain-code frame into a fixed big-endian layout and parses it back with
 * validation. encodeBytes writes a 62-byte header (16-byte transfer id, total length, 32-byte
 * SHA-256, block size, block count, frame index, index count), then two bytes per block index,
 * then the XORed payload. decodeBytes reads the same fields in the same order and rejects frames
 * whose sizes, counts or indices break the limits shared with LtFountainEncoder.
 */
package com.welvator.core.fountain

import com.welvator.core.store.Bytes
import java.nio.ByteBuffer
import java.nio.ByteOrder

data class FountainFrame(
    val transferId: Bytes,
    val totalBytes: Int,
    val sha256: Bytes,
    val blockSize: Int,
    val blockCount: Int,
    val frameIndex: Int,
    val blockIndices: IntArray,
    val payload: Bytes,
) {
    fun encodeBytes(): ByteArray {
        // Capacity is the 62-byte header plus 2 bytes per index plus the payload; the field order
        // here must match decodeBytes exactly.
        val buf = ByteBuffer.allocate(16 + 4 + 32 + 2 + 2 + 4 + 2 + blockIndices.size * 2 + payload.size)
            .order(ByteOrder.BIG_ENDIAN)
        buf.put(transferId.toByteArray())
        buf.putInt(totalBytes)
        buf.put(sha256.toByteArray())
        // Block size, block count and each index are written as 16-bit values, and the encoder's
        // limits keep them below 65536 (at most 32768 / 64 = 512 blocks).
        buf.putShort(blockSize.toShort())
        buf.putShort(blockCount.toShort())
        buf.putInt(frameIndex)
        buf.putShort(blockIndices.size.toShort())
        for (idx in blockIndices) buf.putShort(idx.toShort())
        buf.put(payload.toByteArray())
        return buf.array()
    }

    companion object {
        fun decodeBytes(raw: ByteArray): FountainFrame {
            require(raw.size >= 16 + 4 + 32 + 2 + 2 + 4 + 2) { "Truncated fountain frame" }
            val buf = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN)
            val transferIdRaw = ByteArray(16)
            buf.get(transferIdRaw)
            val transferId = Bytes.copyOf(transferIdRaw)
            val totalBytes = buf.int
            val shaRaw = ByteArray(32)
            buf.get(shaRaw)
            val sha256 = Bytes.copyOf(shaRaw)
            // Masking with 0xFFFF reads the 16-bit fields as unsigned.
            val blockSize = buf.short.toInt() and 0xFFFF
            val blockCount = buf.short.toInt() and 0xFFFF
            val frameIndex = buf.int
            val indicesLen = buf.short.toInt() and 0xFFFF
            require(totalBytes in 1..LtFountainEncoder.MAX_TRANSFER_BYTES) { "Invalid fountain totalBytes: $totalBytes" }
            require(blockSize in LtFountainEncoder.MIN_BLOCK_SIZE..LtFountainEncoder.MAX_BLOCK_SIZE) { "Invalid fountain blockSize: $blockSize" }
            // Ceiling division: 1000 bytes at block size 400 gives 3 blocks, so a frame claiming
            // any other count is rejected.
            val expectedBlocks = (totalBytes + blockSize - 1) / blockSize
            require(blockCount == expectedBlocks && frameIndex >= 0) { "Invalid fountain blockCount or frameIndex" }
            // The remaining bytes must hold exactly the indices plus one full block, so trailing
            // or missing bytes fail here before any index is read.
            require(indicesLen in 1..blockCount && buf.remaining() == indicesLen * 2 + blockSize) {
                "Malformed fountain degree/payload"
            }
            val indices = IntArray(indicesLen) { buf.short.toInt() and 0xFFFF }
            require(indices.all { it in 0 until blockCount }) { "Fountain block index out of range" }
            val payloadArr = ByteArray(blockSize)
            buf.get(payloadArr)
            return FountainFrame(
                transferId = transferId,
                totalBytes = totalBytes,
                sha256 = sha256,
                blockSize = blockSize,
                blockCount = blockCount,
                frameIndex = frameIndex,
                blockIndices = indices,
                payload = Bytes.copyOf(payloadArr),
            )
        }
    }
}
