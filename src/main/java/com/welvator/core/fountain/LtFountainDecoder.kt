/*
 * Rebuilds the original bytes from fountain frames by peeling: each frame's payload is the XOR of
 * the blocks it lists, and known blocks are XORed out until one block remains. The first frame
 * fixes the transfer metadata that every later frame must repeat. addFrame reduces each frame
 * against solvedBlocks, then either solves a block or parks the frame in pendingDroplets, and each
 * newly solved block cascades through the parked ones. Once all blocks are solved, the joined
 * bytes are checked against the expected SHA-256 and kept.
 */
package com.welvator.core.fountain

import com.welvator.core.crypto.CryptoBackend
import com.welvator.core.store.Bytes

class LtFountainDecoder(private val crypto: CryptoBackend) {
    private var transferId: Bytes? = null
    private var totalBytes = 0
    private var expectedSha256: Bytes? = null
    private var blockSize = 0
    private var blockCount = 0
    private val solvedBlocks = linkedMapOf<Int, ByteArray>()
    private val pendingDroplets = mutableListOf<PendingDroplet>()
    private var completedBytes: ByteArray? = null

    /**
     * Fraction of blocks solved, e.g. 2 of 3 gives about 0.67; before the first frame blockCount
     * is 0, so this returns 0.0.
     */
    fun progress(): Double = if (blockCount == 0) 0.0 else solvedBlocks.size.toDouble() / blockCount.toDouble()

    val isComplete: Boolean
        get() = completedBytes != null

    fun getTransferId(): Bytes? = transferId

    /**
     * Returns a copy of the whole decoded data once complete, otherwise null; frames arriving
     * after completion are ignored.
     */
    fun addFrame(frame: FountainFrame): ByteArray? {
        if (completedBytes == null) {
            ingestFrame(frame)
            if (solvedBlocks.size == blockCount) {
                // Throws if the hash check fails, leaving completedBytes null.
                completedBytes = assembleVerifiedBytes()
            }
        }
        return completedBytes?.copyOf()
    }

    private fun ingestFrame(frame: FountainFrame) {
        if (transferId == null) {
            transferId = frame.transferId
            totalBytes = frame.totalBytes
            expectedSha256 = frame.sha256
            blockSize = frame.blockSize
            blockCount = frame.blockCount
        } else {
            // A frame from another transfer or with different parameters throws
            // IllegalArgumentException here.
            require(
                transferId == frame.transferId &&
                    totalBytes == frame.totalBytes &&
                    expectedSha256 == frame.sha256 &&
                    blockSize == frame.blockSize &&
                    blockCount == frame.blockCount
            ) { "Fountain frame metadata mismatch" }
        }
        val droplet = PendingDroplet(frame.blockIndices.toMutableSet(), frame.payload.toByteArray())
        reduceWithSolved(droplet)
        // A droplet left with no indices carried only known blocks and is dropped.
        if (droplet.indices.size == 1) {
            solveAndPropagate(droplet.indices.first(), droplet.data)
        } else if (droplet.indices.size > 1) {
            pendingDroplets += droplet
        }
    }

    // XORs out every already-solved block the droplet references.
    private fun reduceWithSolved(droplet: PendingDroplet) {
        val it = droplet.indices.iterator()
        while (it.hasNext()) {
            val idx = it.next()
            val solved = solvedBlocks[idx]
            if (solved != null) {
                for (b in 0 until blockSize) {
                    droplet.data[b] = (droplet.data[b].toInt() xor solved[b].toInt()).toByte()
                }
                it.remove()
            }
        }
    }

    // Records a solved block and peels it out of pending droplets, cascading newly solved ones.
    private fun solveAndPropagate(index: Int, data: ByteArray) {
        val solveQueue = ArrayDeque<Pair<Int, ByteArray>>()
        solveQueue.add(index to data)
        while (solveQueue.isNotEmpty()) {
            val (solvedIndex, solvedData) = solveQueue.removeFirst()
            // The same block can be queued twice through different droplets; only the first copy
            // is recorded.
            if (solvedBlocks.containsKey(solvedIndex)) continue
            solvedBlocks[solvedIndex] = solvedData.copyOf()
            val it = pendingDroplets.iterator()
            while (it.hasNext()) {
                val droplet = it.next()
                if (droplet.indices.remove(solvedIndex)) {
                    for (b in 0 until blockSize) {
                        droplet.data[b] = (droplet.data[b].toInt() xor solvedData[b].toInt()).toByte()
                    }
                    if (droplet.indices.size == 1) {
                        // A droplet peeled down to one index now holds that block's data and
                        // leaves the pending list, so it is never XORed again.
                        solveQueue.add(droplet.indices.first() to droplet.data)
                        it.remove()
                    } else if (droplet.indices.isEmpty()) {
                        it.remove()
                    }
                }
            }
        }
    }

    private fun assembleVerifiedBytes(): ByteArray {
        val out = ByteArray(totalBytes)
        for (blockIdx in 0 until blockCount) {
            val block = solvedBlocks[blockIdx]!!
            val start = blockSize * blockIdx
            // The last block is padded, so only its real bytes are copied: 1000 bytes at size 400
            // copies 200 bytes from block 2.
            val count = minOf(blockSize, totalBytes - start)
            System.arraycopy(block, 0, out, start, count)
        }
        val actualHash = Bytes.copyOf(crypto.sha256(out))
        require(actualHash == expectedSha256) { "Fountain decoded SHA-256 mismatch" }
        return out
    }

    private class PendingDroplet(
        val indices: MutableSet<Int>,
        val data: ByteArray,
    )
}
