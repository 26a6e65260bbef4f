/*
 * Collects link chunks per peer token and link frame ID, returning the whole frame once every
 * index has arrived and null otherwise. Both `acceptChunk` and the clear methods lock the
 * instance. Each accept first drops stale assemblies, then decodes the chunk with
 * `BleLinkFrameCodec.decodeChunk`. A single-chunk frame bypasses storage, while a multi-chunk
 * frame flows through `acceptMultiChunk`, `integrateChunk` and `recordChunkIntoAssembly`. A
 * changed chunk total, a conflicting duplicate or an oversize frame discards the assembly, and
 * each peer has a cap on pending assemblies.
 */
package com.welvator.transport.ble

import java.nio.ByteBuffer

/**
 * Reassembles link chunks into complete `omm_wire` buffers without parsing relay blobs.
 */
class BleLinkReassembler(
    private val maxWireFrameBytes: Int = BleMeshTransportModule.DEFAULT_MAX_PAYLOAD_BYTES,
    private val maxActiveAssembliesPerPeer: Int = 4,
    private val assemblyTimeoutMs: Long = 10_000L,
) {
    /**
     * Insertion order makes iteration run oldest first, which `evictPeerOverflow` relies on.
     */
    private val assemblies = LinkedHashMap<AssemblyKey, PendingAssembly>()

    fun acceptChunk(peerToken: String, chunkBytes: ByteArray, nowMonotonicMs: Long): ByteArray? {
        synchronized(this) {
            // Pruning runs before decoding, so even a malformed chunk expires old assemblies.
            pruneExpired(nowMonotonicMs)
            val decoded = BleLinkFrameCodec.decodeChunk(chunkBytes) ?: return null
            if (decoded.chunkTotal == 1) {
                // An oversize single chunk yields null, and nothing is stored for it.
                return if (decoded.payload.size > maxWireFrameBytes) null else decoded.payload
            }
            return acceptMultiChunk(peerToken, decoded, nowMonotonicMs)
        }
    }

    private fun acceptMultiChunk(
        peerToken: String,
        decoded: DecodedLinkChunk,
        nowMonotonicMs: Long,
    ): ByteArray? {
        val key = AssemblyKey(peerToken, decoded.linkFrameId)
        val existing = assemblies[key]
        // If an ID arrives with total 3 and then total 4, the pending assembly is dropped and the
        // new chunk does not start another one.
        if (existing != null && existing.chunkTotal != decoded.chunkTotal) {
            assemblies.remove(key)
            return null
        }
        val assembly = existing ?: run {
            // Room is made before the new assembly is inserted, so the per-peer count stays within
            // the limit.
            evictPeerOverflow(peerToken)
            PendingAssembly(chunkTotal = decoded.chunkTotal, firstSeenMs = nowMonotonicMs).also {
                assemblies[key] = it
            }
        }
        return integrateChunk(key, assembly, decoded)
    }

    private fun integrateChunk(
        key: AssemblyKey,
        assembly: PendingAssembly,
        decoded: DecodedLinkChunk,
    ): ByteArray? {
        if (!recordChunkIntoAssembly(key, assembly, decoded)) {
            return null
        }
        // Only distinct indices raise the count, because a repeated chunk leaves it unchanged.
        if (assembly.receivedCount != assembly.chunkTotal) {
            return null
        }
        assemblies.remove(key)
        // The accumulated size equals the sum of the stored payloads, so the buffer fills exactly.
        // Chunks are copied in index order, whatever order they arrived in. Every slot is filled
        // once the count equals the total, so `requireNotNull` holds.
        val combined = ByteBuffer.allocate(assembly.accumulatedBytes)
        assembly.chunks.forEach { combined.put(requireNotNull(it)) }
        return combined.array()
    }

    /**
     * Stores a new chunk if it fits; a duplicate with identical bytes is accepted as-is, while a
     * conflicting duplicate or an oversize frame drops the whole assembly.
     */
    private fun recordChunkIntoAssembly(
        key: AssemblyKey,
        assembly: PendingAssembly,
        decoded: DecodedLinkChunk,
    ): Boolean {
        val existing = assembly.chunks[decoded.chunkIndex]
        // With a 1000-byte limit and 900 bytes stored, a 200-byte chunk fails this test and the
        // assembly is dropped below.
        if (existing == null && assembly.accumulatedBytes + decoded.payload.size <= maxWireFrameBytes) {
            assembly.chunks[decoded.chunkIndex] = decoded.payload
            assembly.receivedCount += 1
            assembly.accumulatedBytes += decoded.payload.size
            return true
        }
        // A null `existing` here means the size limit was hit.
        if (existing == null || !existing.contentEquals(decoded.payload)) {
            assemblies.remove(key)
            return false
        }
        // An identical duplicate returns true without raising the count, so the caller still
        // returns null.
        return true
    }

    fun clearPeer(peerToken: String) {
        synchronized(this) {
            val iterator = assemblies.entries.iterator()
            while (iterator.hasNext()) {
                if (iterator.next().key.peerToken == peerToken) {
                    iterator.remove()
                }
            }
        }
    }

    fun clearAll() {
        synchronized(this) {
            assemblies.clear()
        }
    }

    private fun pruneExpired(nowMonotonicMs: Long) {
        val iterator = assemblies.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            // The comparison is strictly greater: with a 10000 ms timeout and a first chunk at 0,
            // the assembly survives at 10000 and is pruned at 10001.
            if (nowMonotonicMs - entry.value.firstSeenMs > assemblyTimeoutMs) {
                iterator.remove()
            }
        }
    }

    private fun evictPeerOverflow(peerToken: String) {
        val peerCount = assemblies.keys.count { it.peerToken == peerToken }
        // With a limit of 4 and 4 pending, the loop removes that peer's oldest assembly, leaving 3
        // before the new one is added.
        if (peerCount < maxActiveAssembliesPerPeer) {
            return
        }
        val iterator = assemblies.entries.iterator()
        var remaining = peerCount
        while (remaining >= maxActiveAssembliesPerPeer && iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.key.peerToken == peerToken) {
                iterator.remove()
                remaining -= 1
            }
        }
    }

    private data class AssemblyKey(
        val peerToken: String,
        val linkFrameId: Int,
    )

    /**
     * Chunks are stored by their index, and each slot stays null until that chunk arrives. The
     * timeout counts from `firstSeenMs`, not from the latest chunk.
     */
    private class PendingAssembly(
        val chunkTotal: Int,
        val firstSeenMs: Long,
        val chunks: Array<ByteArray?> = arrayOfNulls(chunkTotal),
        var receivedCount: Int = 0,
        var accumulatedBytes: Int = 0,
    )
}
