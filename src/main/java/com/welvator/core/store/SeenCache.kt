package com.welvator.core.store

/**
 * Interface: seen cache keyed on (msg_id, frag_index).
 */
interface SeenCache {

    /**
     * Check-and-mark: if this (msg_id, frag_index) was seen recently, return the replay
     * verdict; otherwise record it.
     */
    suspend fun checkAndRecord(
        msgId: Bytes,
        fragIndex: Int,
        contentDigest16B: Bytes,
        nowWallMs: Long,
        expiresAtWallMs: Long,
    ): SeenLookupResult

    /** Evict all entries whose dedup retention deadline has passed. */
    suspend fun pruneExpired(nowWallMs: Long): Int

    /** Current entry count. */
    suspend fun size(): Int
}
