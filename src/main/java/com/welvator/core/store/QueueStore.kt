package com.welvator.core.store

import kotlinx.coroutines.flow.Flow

/**
 * The store-and-forward queue interface.
 */
interface QueueStore {

    /** Enqueue a full visible chat row and its wire fragments as one durable unit. */
    suspend fun enqueueOutboundAtomic(
        chatMessage: StoredMessage?,
        entry: QueueEntry,
        fragments: List<StoredWireFragment>,
    )

    /** Enrol a third-party relay frame; returns whether it was accepted. */
    suspend fun enqueueRelayFrame(entry: QueueEntry, fragment: StoredWireFragment): Boolean

    /** Return due queue rows only. */
    suspend fun listDueEntries(nowWallMs: Long, limit: Int = 64): List<QueueEntry>

    /** Return pending rows; by default the due rows. */
    suspend fun listPendingEntries(nowWallMs: Long, limit: Int = 64): List<QueueEntry> =
        listDueEntries(nowWallMs, limit)

    /** Return all stored fragments for a msg_id. */
    suspend fun getFragments(msgId: Bytes): List<StoredWireFragment>

    /** Update retry state after a delivery attempt. */
    suspend fun recordRetryScheduled(msgId: Bytes, retryState: QueueRetryState)

    /** Remove a message after delivery confirmation. */
    suspend fun completeAndRemove(msgId: Bytes)

    /** Observe own outbound rows that are not yet terminally delivered or read. */
    fun observePendingOwnCount(): Flow<Int>

    /** Make every due/recompute outbound row eligible for an immediate send pass. */
    suspend fun triggerImmediateRetryForPending(nowWallMs: Long)

    /**
     * Startup/restart hook: returns msg_ids whose payload is missing or corrupt.
     */
    suspend fun recoverAfterRestart(nowWallMs: Long): List<Bytes>

    /**
     * Delete the user's own undelivered queue rows. Does nothing by default.
     */
    suspend fun deleteAllOwnEntries() {}

    /** Delete own queue rows for one recipient. Does nothing by default. */
    suspend fun deleteOwnEntriesForRecipient(recipientX25519Pk: Bytes) {}
}
