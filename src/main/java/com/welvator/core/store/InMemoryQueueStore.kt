/*
 * Keeps the outbound send queue in memory: entries keyed by message id, each with its stored wire
 * fragments, plus a state flow that counts pending own entries. Own messages come in through
 * enqueueOutboundAtomic and relayed third-party frames through enqueueRelayFrame, which caps how
 * many relayed frames are held. A sender polls listDueEntries, reads fragments with getFragments,
 * then either records a new retry state or calls completeAndRemove. Every method that touches the
 * maps holds one Mutex, and methods that call updatePendingCountLocked recompute the count from
 * the maps after their change.
 */
package com.welvator.core.store

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class InMemoryQueueStore(
    private val messageStore: InMemoryMessageStore
) : QueueStore {

    private val mutex = Mutex()
    /**
     * Keyed by message id. Relayed frames use the extended key built in enqueueRelayFrame, and the
     * stored entry's msgId is set to that key, so each entry's msgId equals its map key.
     */
    private val entries = mutableMapOf<Bytes, QueueEntry>()
    private val fragments = mutableMapOf<Bytes, List<StoredWireFragment>>()
    /**
     * Count of own, non-relayed entries whose msgType is 1. It is only written while the mutex is
     * held.
     */
    private val pendingOwnCountFlow = MutableStateFlow(0)

    suspend fun clearAll() {
        mutex.withLock {
            entries.clear()
            fragments.clear()
            pendingOwnCountFlow.value = 0
        }
    }

    override suspend fun enqueueOutboundAtomic(
        chatMessage: StoredMessage?,
        entry: QueueEntry,
        fragments: List<StoredWireFragment>
    ) {
        // The chat message insert and both map writes happen under one lock, so no other caller of
        // this store sees an entry without its fragments.
        mutex.withLock {
            if (chatMessage != null) {
                messageStore.insertOutboundMessage(chatMessage)
            }
            entries[entry.msgId] = entry
            this.fragments[entry.msgId] = fragments
            updatePendingCountLocked()
        }
    }

    override suspend fun enqueueRelayFrame(entry: QueueEntry, fragment: StoredWireFragment): Boolean {
        mutex.withLock {
            // Evict the oldest relayed frame (by creation time) once 512 relayed frames are queued
            val relayedEntries = entries.values.filter { it.isRelayedThirdParty }
            // Only one entry is removed per call. With 512 relayed frames queued, one is dropped
            // and the new one is added, which leaves 512.
            if (relayedEntries.size >= 512) {
                val oldest = relayedEntries.minByOrNull { it.createdAtMs }
                if (oldest != null) {
                    entries.remove(oldest.msgId)
                    fragments.remove(oldest.msgId)
                }
            }
            // Appends the fragment index as one byte to the message id, so each relayed fragment
            // gets its own entry. For example, id bytes [a,b] with fragIndex 3 become [a,b,3]. A
            // frame with the same id and index replaces the earlier one.
            val key = Bytes.copyOf(entry.msgId.toByteArray() + fragment.fragIndex.toByte())
            entries[key] = entry.copy(msgId = key)
            this.fragments[key] = listOf(fragment)
            return true
        }
    }

    override suspend fun listDueEntries(nowWallMs: Long, limit: Int): List<QueueEntry> {
        mutex.withLock {
            // Keeps entries that are due, at most 300_000 ms past expiry, and in a sendable
            // status, with the earliest retry first. For example, expiresAtMs 1_000_000 still
            // passes at now 1_250_000 but not at 1_400_000.
            return entries.values
                .filter { it.retryState.nextRetryAtMs <= nowWallMs }
                .filter { it.expiresAtMs + 300_000L >= nowWallMs }
                .filter { it.retryState.status == StoredDeliveryStatus.QUEUED || it.retryState.status == StoredDeliveryStatus.SENT || it.retryState.status == StoredDeliveryStatus.SENT_UNCONFIRMED }
                .sortedBy { it.retryState.nextRetryAtMs }
                .take(limit)
        }
    }

    override suspend fun listPendingEntries(nowWallMs: Long, limit: Int): List<QueueEntry> {
        mutex.withLock {
            // Uses the same expiry grace and status filter as listDueEntries, but ignores the
            // retry time and orders by creation time, oldest first.
            return entries.values
                .filter { it.expiresAtMs + 300_000L >= nowWallMs }
                .filter { it.retryState.status == StoredDeliveryStatus.QUEUED || it.retryState.status == StoredDeliveryStatus.SENT || it.retryState.status == StoredDeliveryStatus.SENT_UNCONFIRMED }
                .sortedBy { it.createdAtMs }
                .take(limit)
        }
    }

    override suspend fun getFragments(msgId: Bytes): List<StoredWireFragment> {
        mutex.withLock {
            return fragments[msgId] ?: emptyList()
        }
    }

    override suspend fun recordRetryScheduled(msgId: Bytes, retryState: QueueRetryState) {
        mutex.withLock {
            // An unknown msgId is ignored and the count is left unchanged.
            entries[msgId]?.let {
                entries[msgId] = it.copy(retryState = retryState)
                updatePendingCountLocked()
            }
        }
    }

    override suspend fun triggerImmediateRetryForPending(nowWallMs: Long) {
        mutex.withLock {
            // Makes every entry due now, including relayed entries and those in non-sendable
            // statuses.
            entries.forEach { (msgId, entry) ->
                entries[msgId] = entry.copy(
                    retryState = entry.retryState.copy(nextRetryAtMs = nowWallMs)
                )
            }
        }
    }

    override suspend fun completeAndRemove(msgId: Bytes) {
        mutex.withLock {
            entries.remove(msgId)
            fragments.remove(msgId)
            updatePendingCountLocked()
        }
    }

    override suspend fun deleteOwnEntriesForRecipient(recipientX25519Pk: Bytes) {
        mutex.withLock {
            // Relayed frames for the same recipient are kept, and only own entries are removed.
            val keysToRemove = entries
                .filterValues { !it.isRelayedThirdParty && it.recipientX25519Pk == recipientX25519Pk }
                .keys
            for (key in keysToRemove) {
                entries.remove(key)
                fragments.remove(key)
            }
            updatePendingCountLocked()
        }
    }

    override suspend fun deleteAllOwnEntries() {
        mutex.withLock {
            val keysToRemove = entries
                .filterValues { !it.isRelayedThirdParty }
                .keys
            for (key in keysToRemove) {
                entries.remove(key)
                fragments.remove(key)
            }
            updatePendingCountLocked()
        }
    }

    override suspend fun recoverAfterRestart(nowWallMs: Long): List<Bytes> {
        mutex.withLock {
            val expiredIds = mutableListOf<Bytes>()
            val iterator = entries.iterator()
            while (iterator.hasNext()) {
                val (msgId, entry) = iterator.next()
                // Unlike the listings, no grace period applies here. Any entry whose expiry is
                // strictly before now is dropped along with its fragments, and its id is returned.
                // Surviving entries become due immediately.
                if (entry.expiresAtMs < nowWallMs) {
                    expiredIds.add(entry.msgId)
                    iterator.remove()
                    fragments.remove(msgId)
                } else {
                    entries[msgId] = entry.copy(
                        retryState = entry.retryState.copy(nextRetryAtMs = nowWallMs)
                    )
                }
            }
            updatePendingCountLocked()
            return expiredIds
        }
    }

    /**
     * Exposes the state flow directly, so collectors get the current count first and then later
     * changes.
     */
    override fun observePendingOwnCount(): Flow<Int> = pendingOwnCountFlow

    private fun updatePendingCountLocked() {
        // Relayed entries never count, so relay enqueues and relay evictions do not need to
        // refresh the flow.
        val ownCount = entries.values.count { !it.isRelayedThirdParty && it.msgType == 1 }
        pendingOwnCountFlow.value = ownCount
    }
}
