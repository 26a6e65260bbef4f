/*
 * Room access for the send and relay queue: one queue_entries row per entry, plus its ordered
 * frames in queue_fragments. Every query treats status 'SENT' and 'EXPIRED' as finished and any
 * other status as still active. A value of 0 in nextRetryAtMs or expiresAtMs means no retry wait
 * or no expiry. Entries and fragments are stored and deleted by separate calls, so callers must
 * keep the two tables in step.
 */
package com.welvator.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface QueueDao {

    /**
     * Expiry is not checked here, so an entry whose expiresAtMs has passed but is still active can
     * be returned; results are oldest first, capped at limit.
     */
    @Query("SELECT * FROM queue_entries WHERE status != 'SENT' AND status != 'EXPIRED' AND (nextRetryAtMs = 0 OR nextRetryAtMs <= :nowWallMs) ORDER BY createdAtMs ASC LIMIT :limit")
    suspend fun listDueEntries(nowWallMs: Long, limit: Int): List<QueueEntryEntity>

    /**
     * Ignores retry timing but drops entries already past expiry; expiresAtMs 1000 with now 1000
     * is excluded.
     */
    @Query("SELECT * FROM queue_entries WHERE status != 'SENT' AND status != 'EXPIRED' AND (expiresAtMs = 0 OR expiresAtMs > :nowWallMs) ORDER BY createdAtMs ASC LIMIT :limit")
    suspend fun listPendingEntries(nowWallMs: Long, limit: Int): List<QueueEntryEntity>

    @Query("SELECT * FROM queue_fragments WHERE entryKeyHex = :entryKeyHex ORDER BY fragIndex ASC")
    suspend fun getFragments(entryKeyHex: String): List<QueueFragmentEntity>

    /**
     * Relayed third-party entries are excluded, so only this device's own entries match.
     */
    @Query("SELECT entryKeyHex FROM queue_entries WHERE recipientX25519Hex = :recipientX25519Hex AND isRelayedThirdParty = 0")
    suspend fun findOwnKeysForRecipient(recipientX25519Hex: String): List<String>

    @Query("SELECT entryKeyHex FROM queue_entries WHERE isRelayedThirdParty = 0")
    suspend fun findAllOwnKeys(): List<String>

    /**
     * Rows with expiresAtMs 0 never match, and status is not filtered, so an entry already marked
     * EXPIRED keeps returning until deleted.
     */
    @Query("SELECT * FROM queue_entries WHERE expiresAtMs > 0 AND expiresAtMs <= :nowWallMs")
    suspend fun findExpiredEntries(nowWallMs: Long): List<QueueEntryEntity>

    /**
     * Returns null when no relayed entry is in RELAY_ACCEPTED.
     */
    @Query("SELECT entryKeyHex FROM queue_entries WHERE isRelayedThirdParty = 1 AND status = 'RELAY_ACCEPTED' ORDER BY createdAtMs ASC LIMIT 1")
    suspend fun findOldestRelayKey(): String?

    @Query("SELECT COUNT(*) FROM queue_entries WHERE isRelayedThirdParty = 0 AND status != 'SENT' AND status != 'EXPIRED'")
    fun observePendingOwnCount(): Flow<Int>

    /**
     * Counts relayed entries in every status, including finished ones.
     */
    @Query("SELECT COUNT(*) FROM queue_entries WHERE isRelayedThirdParty = 1")
    suspend fun countRelayedEntries(): Int

    /**
     * REPLACE overwrites an existing row with the same entryKeyHex.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertEntry(entry: QueueEntryEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFragments(fragments: List<QueueFragmentEntity>)

    /**
     * Fragments are left behind; pair with deleteFragments.
     */
    @Query("DELETE FROM queue_entries WHERE entryKeyHex = :entryKeyHex")
    suspend fun deleteEntry(entryKeyHex: String)

    @Query("DELETE FROM queue_fragments WHERE entryKeyHex = :entryKeyHex")
    suspend fun deleteFragments(entryKeyHex: String)

    /**
     * Sets all three columns together; an unknown key updates nothing.
     */
    @Query("UPDATE queue_entries SET attemptCount = :attempts, nextRetryAtMs = :nextRetryAtMs, status = :status WHERE entryKeyHex = :entryKeyHex")
    suspend fun updateRetry(entryKeyHex: String, attempts: Int, nextRetryAtMs: Long, status: String)

    /** Makes every pending entry due for retry immediately. */
    @Query("UPDATE queue_entries SET nextRetryAtMs = :nowWallMs WHERE status != 'SENT' AND status != 'EXPIRED'")
    suspend fun resetAllRetryTimers(nowWallMs: Long)
}
