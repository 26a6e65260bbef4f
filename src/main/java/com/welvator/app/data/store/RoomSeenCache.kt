package com.welvator.app.data.store

import androidx.room.withTransaction
import com.welvator.app.data.db.WelvaTorDatabase
import com.welvator.app.data.db.SeenCacheDao
import com.welvator.app.data.db.SeenCacheEntity
import com.welvator.core.store.Bytes
import com.welvator.core.store.SeenCache
import com.welvator.core.store.SeenLookupResult

/**
 * Room-backed seen-msg_id dedupe cache.
 * Keyed on (msg_id_hex, frag_index). On lookup:
 * - If entry exists with same digest → Duplicate.
 * - If entry exists with different digest → Conflict.
 * - If entry absent → insert + return New.
 *
 * Eviction: on insert, if count >= maxEntries, evict the oldest entries.
 */
class RoomSeenCache(
    private val db: WelvaTorDatabase,
    private val maxEntries: Int = 10_000,
) : SeenCache {

    private val dao = db.seenCacheDao()

    override suspend fun checkAndRecord(
        msgId: Bytes,
        fragIndex: Int,
        contentDigest16B: Bytes,
        nowWallMs: Long,
        expiresAtWallMs: Long,
    ): SeenLookupResult {
        // One transaction covers prune, lookup, eviction and insert, so two concurrent calls for
        // the same (msgId, fragIndex) cannot both find it absent and both return New.
        return db.withTransaction {
            // Prune expired entries first
            dao.deleteExpired(nowWallMs)

            val idHex = msgId.toHexLower()
            // Digests are compared as lowercase hex, the same form they are stored in.
            val digestHex = contentDigest16B.toHexLower()

            val existing = dao.get(idHex, fragIndex)
            if (existing != null) {
                return@withTransaction if (existing.digestHex == digestHex) {
                    SeenLookupResult.Duplicate
                } else {
                    SeenLookupResult.Conflict
                }
            }

            // Check eviction threshold
            val currentSize = dao.count()
            if (currentSize >= maxEntries) {
                // Evict excess oldest entries
                val toEvict = currentSize - maxEntries + 1
                dao.deleteOldest(toEvict)
            }

            val entity = SeenCacheEntity(
                msgIdHex = idHex,
                fragIndex = fragIndex,
                digestHex = digestHex,
                expiresAtWallMs = expiresAtWallMs,
            )
            dao.upsert(entity)
            SeenLookupResult.New
        }
    }

    override suspend fun pruneExpired(nowWallMs: Long): Int {
        return dao.deleteExpired(nowWallMs)
    }

    override suspend fun size(): Int = dao.count()
}
