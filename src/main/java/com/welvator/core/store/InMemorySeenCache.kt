/*
 * Tracks which message id and fragment index pairs have been seen, keeping the content digest and
 * expiry from their first sighting, so that a later sighting is classed as new, duplicate or
 * conflicting. Every public call runs under one mutex. checkAndRecord first prunes expired
 * entries, then evicts one entry if the cap is reached, and only then inserts.
 */
package com.welvator.core.store

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * In-memory implementation of SeenCache.
 */
class InMemorySeenCache(private val maxEntries: Int = 10000) : SeenCache {
    private val mutex = Mutex()
    /**
     * Insertion-ordered map, touched only while the mutex is held.
     */
    private val entries = mutableMapOf<CacheKey, CacheValue>()

    private data class CacheKey(val msgId: Bytes, val fragIndex: Int)
    private data class CacheValue(val digest16B: Bytes, val expiresAtWallMs: Long, val insertedAtWallMs: Long)

    override suspend fun checkAndRecord(
        msgId: Bytes,
        fragIndex: Int,
        contentDigest16B: Bytes,
        nowWallMs: Long,
        expiresAtWallMs: Long
    ): SeenLookupResult = mutex.withLock {
        // Prune expired entries
        pruneLocked(nowWallMs)

        val key = CacheKey(msgId, fragIndex)
        val existing = entries[key]

        when {
            // Not seen before
            existing == null -> {
                // Evict the entry that expires soonest if at capacity
                if (entries.size >= maxEntries) {
                    // On equal expiry times, the entry inserted first is evicted.
                    val soonestExpiring = entries.entries.minByOrNull { it.value.expiresAtWallMs }
                    soonestExpiring?.let { entries.remove(it.key) }
                }

                entries[key] = CacheValue(contentDigest16B, expiresAtWallMs, nowWallMs)
                SeenLookupResult.New
            }

            // Seen before with same digest (true duplicate)
            existing.digest16B == contentDigest16B -> {
                SeenLookupResult.Duplicate
            }

            // Seen before with different digest (conflict)
            else -> {
                SeenLookupResult.Conflict
            }
        }
    }

    override suspend fun pruneExpired(nowWallMs: Long): Int = mutex.withLock {
        pruneLocked(nowWallMs)
    }

    override suspend fun size(): Int = mutex.withLock { entries.size }

    private fun pruneLocked(nowWallMs: Long): Int {
        // Keys are copied before removal. An entry expiring exactly at nowWallMs survives.
        val expiredKeys = entries.filter { it.value.expiresAtWallMs < nowWallMs }.keys.toList()
        expiredKeys.forEach { entries.remove(it) }
        return expiredKeys.size
    }

    /** Clear all entries */
    suspend fun clearAll() = mutex.withLock {
        entries.clear()
    }
}
