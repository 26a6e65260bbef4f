/*
 * Keeps the send queue in Room. Each queue entry and its wire fragments are stored under a
 * lowercase hex key built from the message id. Writes that touch more than one row or table run
 * inside a Room transaction, so an entry and its fragments are added or removed together. Own
 * messages use the bare message-id key. Every delete path removes the fragments first and then the
 * entry.
 */
package com.welvator.app.data.store

import androidx.room.withTransaction
import com.welvator.app.data.db.WelvaTorDatabase
import com.welvator.core.store.Bytes
import com.welvator.core.store.QueueEntry
import com.welvator.core.store.QueueRetryState
import com.welvator.core.store.QueueStore
import com.welvator.core.store.StoredMessage
import com.welvator.core.store.StoredWireFragment
import kotlinx.coroutines.flow.Flow

class RoomQueueStore(private val db: WelvaTorDatabase) : QueueStore {

    private val queueDao = db.queueDao()
    private val messageDao = db.messageDao()

    /**
     * The chat message (when not null), the queue entry and all of its fragments commit together
     * or not at all. Each fragment row is tied to the entry through the same key.
     */
    override suspend fun enqueueOutboundAtomic(
        chatMessage: StoredMessage?,
        entry: QueueEntry,
        fragments: List<StoredWireFragment>,
    ) {
        db.withTransaction {
            if (chatMessage != null) messageDao.upsert(chatMessage.toEntity())
            val entryKeyHex = entry.msgId.toHexLower()
            queueDao.upsertEntry(entry.toEntity(entryKeyHex))
            queueDao.upsertFragments(fragments.map { it.toEntity(entryKeyHex) })
        }
    }

    /**
     * The eviction and the insert share one transaction, and the method returns true whenever that
     * transaction finishes. For fragIndex 3 the key is the message-id hex plus "03". For fragIndex
     * 300 it is the hex plus "12c", because %02x only pads values shorter than two digits and
     * never truncates.
     */
    override suspend fun enqueueRelayFrame(entry: QueueEntry, fragment: StoredWireFragment): Boolean {
        db.withTransaction {
            // Once the relay queue holds 512 entries, drop the oldest one to make room.
            if (queueDao.countRelayedEntries() >= 512) {
                val oldest = queueDao.findOldestRelayKey()
                if (oldest != null) {
                    queueDao.deleteFragments(oldest)
                    queueDao.deleteEntry(oldest)
                }
            }
            // Relay entries are keyed per fragment: message id followed by the fragment index.
            val entryKeyHex = entry.msgId.toHexLower() + "%02x".format(fragment.fragIndex)
            queueDao.upsertEntry(entry.toEntity(entryKeyHex))
            queueDao.upsertFragments(listOf(fragment.toEntity(entryKeyHex)))
        }
        return true
    }

    override suspend fun listDueEntries(nowWallMs: Long, limit: Int): List<QueueEntry> =
        queueDao.listDueEntries(nowWallMs, limit).map { it.toModel() }

    override suspend fun listPendingEntries(nowWallMs: Long, limit: Int): List<QueueEntry> =
        queueDao.listPendingEntries(nowWallMs, limit).map { it.toModel() }

    override suspend fun getFragments(msgId: Bytes): List<StoredWireFragment> =
        queueDao.getFragments(msgId.toHexLower()).map { it.toModel() }

    /**
     * The status is saved as the enum constant's name, so renaming a constant changes the stored
     * text.
     */
    override suspend fun recordRetryScheduled(msgId: Bytes, retryState: QueueRetryState) {
        queueDao.updateRetry(
            entryKeyHex = msgId.toHexLower(),
            attempts = retryState.attemptCount,
            nextRetryAtMs = retryState.nextRetryAtMs,
            status = retryState.status.name,
        )
    }

    override suspend fun triggerImmediateRetryForPending(nowWallMs: Long) {
        queueDao.resetAllRetryTimers(nowWallMs)
    }

    /**
     * Both deletes share one transaction, so a failure leaves the entry and its fragments intact
     * together.
     */
    override suspend fun completeAndRemove(msgId: Bytes) {
        db.withTransaction {
            val keyHex = msgId.toHexLower()
            queueDao.deleteFragments(keyHex)
            queueDao.deleteEntry(keyHex)
        }
    }

    /**
     * The keys are looked up inside the transaction, so the keys that are read and the rows that
     * are deleted come from the same snapshot.
     */
    override suspend fun deleteOwnEntriesForRecipient(recipientX25519Pk: Bytes) {
        db.withTransaction {
            val keys = queueDao.findOwnKeysForRecipient(recipientX25519Pk.toHexLower())
            for (keyHex in keys) {
                queueDao.deleteFragments(keyHex)
                queueDao.deleteEntry(keyHex)
            }
        }
    }

    override suspend fun deleteAllOwnEntries() {
        db.withTransaction {
            val keys = queueDao.findAllOwnKeys()
            for (keyHex in keys) {
                queueDao.deleteFragments(keyHex)
                queueDao.deleteEntry(keyHex)
            }
        }
    }

    /**
     * Expired rows are deleted first, and then the retry timers of the rows that remain are reset
     * against nowWallMs. The returned ids are decoded from the msgIdHex column, not from the entry
     * key, because a relay key carries an extra index suffix.
     */
    override suspend fun recoverAfterRestart(nowWallMs: Long): List<Bytes> {
        return db.withTransaction {
            val expired = queueDao.findExpiredEntries(nowWallMs)
            for (entry in expired) {
                queueDao.deleteFragments(entry.entryKeyHex)
                queueDao.deleteEntry(entry.entryKeyHex)
            }
            queueDao.resetAllRetryTimers(nowWallMs)
            expired.map { Bytes.fromHex(it.msgIdHex) }
        }
    }

    override fun observePendingOwnCount(): Flow<Int> = queueDao.observePendingOwnCount()
}
