/*
 * Splits data into zero-padded blocks and produces fountain frames whose payload is the XOR of
 * chosen blocks. The constructor validates sizes, hashes the data and builds the blocks once.
 * generateFrame can then be called for any non-negative index, and every frame carries the
 * metadata that FountainFrame.decodeBytes and LtFountainDecoder check.
 */
package com.welvator.core.fountain

import com.welvator.core.crypto.CryptoBackend
import com.welvator.core.store.Bytes
import kotlin.math.min
import kotlin.random.Random

class LtFountainEncoder(
    private val crypto: CryptoBackend,
    private val data: ByteArray,
    val blockSize: Int = 400,
    val transferId: Bytes = Bytes.copyOf(crypto.randomBytes(16)),
) {
    val blockCount: Int
    val sha256: Bytes
    private val blocks: List<ByteArray>

    init {
        require(data.size in 1..MAX_TRANSFER_BYTES) { "Transfer size must be 1..$MAX_TRANSFER_BYTES bytes" }
        require(blockSize in MIN_BLOCK_SIZE..MAX_BLOCK_SIZE) { "blockSize must be $MIN_BLOCK_SIZE..$MAX_BLOCK_SIZE" }
        blockCount = (data.size + blockSize - 1) / blockSize
        sha256 = Bytes.copyOf(crypto.sha256(data))
        // Every block is blockSize long, and the tail past the data stays zero, which is why the
        // decoder trims using totalBytes.
        blocks = (0 until blockCount).map { blockIdx ->
            val start = blockIdx * blockSize
            val end = minOf(start + blockSize, data.size)
            ByteArray(blockSize).also { dst ->
                System.arraycopy(data, start, dst, 0, end - start)
            }
        }
    }

    // Frames start with each source block, then adjacent pairs, then seeded random mixes.
    fun generateFrame(frameIndex: Int): FountainFrame {
        require(frameIndex >= 0) { "frameIndex must be non-negative" }
        val indices: IntArray = when {
            frameIndex < blockCount -> intArrayOf(frameIndex)
            blockCount >= 2 && frameIndex < 2 * blockCount -> {
                val a = frameIndex - blockCount
                // Pairs wrap around: with 3 blocks, frame 5 gives a = 2 and b = 0, sent as [0, 2].
                // With a single block this branch is skipped, and the random branch returns degree
                // 1.
                val b = (a + 1) % blockCount
                intArrayOf(minOf(a, b), maxOf(a, b))
            }
            else -> {
                // The seed depends only on frameIndex and transferId's hash code; receivers never
                // rebuild it, since the chosen indices travel in the frame.
                val seed = frameIndex.toLong() * -7046029254386353131L xor transferId.hashCode().toLong()
                val rng = Random(seed)
                val degree = chooseDegree(blockCount, rng)
                val chosen = linkedSetOf<Int>()
                // The loop ends because degree never exceeds blockCount, so enough distinct
                // indices exist.
                while (chosen.size < degree) {
                    chosen += rng.nextInt(blockCount)
                }
                chosen.sorted().toIntArray()
            }
        }
        val payload = ByteArray(blockSize)
        for (idx in indices) {
            val block = blocks[idx]
            for (b in 0 until blockSize) {
                payload[b] = (payload[b].toInt() xor block[b].toInt()).toByte()
            }
        }
        return FountainFrame(
            transferId = transferId,
            totalBytes = data.size,
            sha256 = sha256,
            blockSize = blockSize,
            blockCount = blockCount,
            frameIndex = frameIndex,
            blockIndices = indices,
            payload = Bytes.copyOf(payload),
        )
    }

    private fun chooseDegree(k: Int, rng: Random): Int {
        if (k <= 1) return 1
        val r = rng.nextDouble()
        return when {
            // Degree is 1 with 15% chance, 2 with 50% and 3 with 23%; otherwise it is drawn
            // uniformly from 2 up to min(k, 5). Each case is capped at k, so with k = 2 the last
            // case is nextInt(2, 3) = 2.
            r < 0.15 -> 1
            r < 0.65 -> min(2, k)
            r < 0.88 -> min(3, k)
            else -> min(rng.nextInt(2, min(k + 1, 6)), k)
        }
    }

    companion object {
        /**
         * These limits keep blockCount at most 512, within the 16-bit frame fields.
         */
        const val MAX_TRANSFER_BYTES = 32 * 1024
        const val MIN_BLOCK_SIZE = 64
        const val MAX_BLOCK_SIZE = 600
    }
}
