package com.welvator.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Also handles partial fragment assembly and delivered markers, not just the messages table.
 */
@Dao
interface MessageDao {

    // Accepted messages (not requests) for a given peer, oldest first
    @Query("SELECT * FROM messages WHERE peerEd25519Hex = :peerHex AND isRequest = 0 ORDER BY createdAtMs ASC")
    fun observeConversation(peerHex: String): Flow<List<MessageEntity>>

    // All accepted messages across all conversations
    @Query("SELECT * FROM messages WHERE isRequest = 0 ORDER BY createdAtMs ASC")
    fun observeAllNonRequests(): Flow<List<MessageEntity>>

    // Requests section: messages held back as requests, newest first
    @Query("SELECT * FROM messages WHERE isRequest = 1 ORDER BY createdAtMs DESC")
    fun observeRequests(): Flow<List<MessageEntity>>

    /**
     * REPLACE rewrites the whole row on a msgIdHex clash, so a status change must pass every field
     * again.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: MessageEntity)

    // Delete all messages for a peer
    @Query("DELETE FROM messages WHERE peerEd25519Hex = :peerHex")
    suspend fun deleteConversationMessages(peerHex: String)

    // Clear requests section for a peer
    @Query("DELETE FROM messages WHERE peerEd25519Hex = :peerHex AND isRequest = 1")
    suspend fun clearRequestsForPeer(peerHex: String)

    // Marks every unread message in the conversation with [peerHex] as read
    @Query("UPDATE messages SET isRead = 1 WHERE peerEd25519Hex = :peerHex AND isRead = 0")
    suspend fun markConversationRead(peerHex: String)

    @Query("SELECT * FROM messages WHERE msgIdHex = :msgIdHex LIMIT 1")
    suspend fun getById(msgIdHex: String): MessageEntity?

    @Query("DELETE FROM messages")
    suspend fun deleteAllMessages()

    // --- Partial fragment assembly ---

    @Query("SELECT * FROM partial_assembly WHERE msgIdHex = :msgIdHex LIMIT 1")
    suspend fun getPartialMeta(msgIdHex: String): PartialAssemblyEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPartialMeta(meta: PartialAssemblyEntity)

    /**
     * A fragment with the same primary key overwrites the stored one, so a re-received fragment
     * does no harm.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPartialFragment(frag: PartialFragmentEntity)

    @Query("SELECT * FROM partial_fragments WHERE msgIdHex = :msgIdHex AND fragIndex = :fragIndex LIMIT 1")
    suspend fun getPartialFragment(msgIdHex: String, fragIndex: Int): PartialFragmentEntity?

    @Query("SELECT * FROM partial_fragments WHERE msgIdHex = :msgIdHex ORDER BY fragIndex")
    suspend fun getAllPartialFragments(msgIdHex: String): List<PartialFragmentEntity>

    /**
     * Clears only partial_assembly; fragments for the same message need deletePartialFragments
     * too.
     */
    @Query("DELETE FROM partial_assembly WHERE msgIdHex = :msgIdHex")
    suspend fun deletePartialMeta(msgIdHex: String)

    @Query("DELETE FROM partial_fragments WHERE msgIdHex = :msgIdHex")
    suspend fun deletePartialFragments(msgIdHex: String)

    /**
     * Count how many assemblies are currently open from [neighborKey].
     */
    @Query("SELECT COUNT(*) FROM partial_assembly WHERE neighborKey = :neighborKey")
    suspend fun countPartialsForNeighbor(neighborKey: String): Int

    /**
     * Count all open partial assemblies across all neighbors.
     */
    @Query("SELECT COUNT(*) FROM partial_assembly")
    suspend fun countAllPartials(): Int

    /**
     * Return the msg_id of the oldest open partial assembly (by createdAt), or null if none.
     */
    @Query("""
        SELECT msgIdHex FROM partial_assembly
        ORDER BY createdAt ASC
        LIMIT 1
    """)
    /**
     * Returns null on an empty table; among rows with equal createdAt, which one comes back is not
     * defined.
     */
    suspend fun findOldestPartialMsgId(): String?

    /**
     * Return msg_ids of all partial assemblies whose abandonAt has passed.
     */
    @Query("SELECT msgIdHex FROM partial_assembly WHERE abandonAt < :nowWallMs")
    suspend fun findExpiredPartialIds(nowWallMs: Long): List<String>

    // --- Delivered markers: duplicate suppression ---

    @Query("SELECT COUNT(*) FROM delivered_markers WHERE msgIdHex = :msgIdHex")
    suspend fun countDeliveredMarker(msgIdHex: String): Int

    /**
     * IGNORE keeps the existing row, so a repeat marker never extends the original expiresAtMs.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun upsertDeliveredMarker(marker: DeliveredMarkerEntity)

    /**
     * The comparison is strict: a marker whose expiresAtMs equals cutoffMs survives this pass.
     * Returns the number of rows removed.
     */
    @Query("DELETE FROM delivered_markers WHERE expiresAtMs < :cutoffMs")
    suspend fun deleteExpiredDeliveredMarkers(cutoffMs: Long): Int
}
