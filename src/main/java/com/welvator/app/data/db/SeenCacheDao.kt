/*
 * Room access for seen_cache, looked up by message id and fragment index and trimmed by expiry and
 * by count.
 */
package com.welvator.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SeenCacheDao {

    @Query("SELECT * FROM seen_cache WHERE msgIdHex = :msgIdHex AND fragIndex = :fragIndex")
    suspend fun get(msgIdHex: String, fragIndex: Int): SeenCacheEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: SeenCacheEntity)

    /**
     * Strict less-than keeps a row expiring exactly at now; returns the number deleted.
     */
    @Query("DELETE FROM seen_cache WHERE expiresAtWallMs < :nowWallMs")
    suspend fun deleteExpired(nowWallMs: Long): Int

    @Query("SELECT COUNT(*) FROM seen_cache")
    suspend fun count(): Int

    /**
     * Removes every row of each selected message id, so excess 1 can delete three rows.
     */
    @Query("DELETE FROM seen_cache WHERE msgIdHex IN (SELECT msgIdHex FROM seen_cache ORDER BY expiresAtWallMs ASC LIMIT :excess)")
    suspend fun deleteOldest(excess: Int)
}
