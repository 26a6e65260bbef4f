/*
 * Implements MessageStore on a Room database: Bytes identifiers are turned into lowercase hex
 * strings for the DAO, and returned rows are mapped back to models. Reads are DAO Flows, some
 * wrapped in mapping flow classes. Writes that read a row and then update it run inside
 * db.withTransaction, so the check and the write see the same state. Partial assemblies are kept
 * as a meta row with a received bitmap plus one row per fragment.
 */
package com.welvator.app.data.store

import androidx.room.withTransaction
import com.welvator.app.data.db.WelvaTorDatabase
import com.welvator.app.data.db.PartialFragmentEntity
import com.welvator.core.service.TransportKind
import com.welvator.core.store.Bytes
import com.welvator.core.store.MessageStore
import com.welvator.core.store.PartialAssemblyMeta
import com.welvator.core.store.StoredDeliveryStatus
import com.welvator.core.store.StoredMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RoomMessageStore(private val db: WelvaTorDatabase) : MessageStore {
    internal val dao = db.messageDao()

    internal companion object {
        // Delivery status names that count as still pending; they are compared against the stored
        // deliveryStatus strings.
        val PENDING_STATUS_NAMES: Set<String> =
            setOf("QUEUED", "SENT", "SENT_UNCONFIRMED")
    }

    override fun observeConversation(peerEd25519Pk: Bytes): Flow<List<StoredMessage>> =
        dao.observeConversation(peerEd25519Pk.toHexLower()).mapToStoredMessages()

    override fun observeConversationsSummary(): Flow<List<StoredMessage>> =
        ConversationsSummaryMapFlow(dao.observeAllNonRequests())

    override fun observeMessageRequests(): Flow<List<StoredMessage>> =
        MessageRequestsMapFlow(dao.observeRequests())

    override suspend fun getMessage(msgId: Bytes): StoredMessage? =
        dao.getById(msgId.toHexLower())?.toModel()

    override suspend fun hasDeliveredMarker(msgId: Bytes): Boolean =
        dao.countDeliveredMarker(msgId.toHexLower()) > 0

    /**
     * The helper gets the transaction scope, so its reads and writes all commit together or none
     * do.
     */
    override suspend fun commitVerifiedInboundMessage(message: StoredMessage): Boolean =
        db.withTransaction { commitVerifiedInboundMessageInTransaction(message, this) }

    override suspend fun commitVerifiedReceipt(
        receiptMsgId: Bytes,
        receiptExpiresAtMs: Long,
        ackedMsgId: Bytes,
        receiptSenderEd25519Pk: Bytes,
        deliveredAtMs: Long,
        viaTransport: TransportKind,
    ): Boolean = db.withTransaction {
        commitVerifiedReceiptInTransaction(
            receiptMsgId, receiptExpiresAtMs, ackedMsgId, receiptSenderEd25519Pk, deliveredAtMs,
            viaTransport, this,
        )
    }

    /**
     * A missing message is skipped, and DELIVERED_CONFIRMED is never overwritten here.
     */
    override suspend fun recordOutboundTransportSend(msgId: Bytes, transport: TransportKind, status: StoredDeliveryStatus) {
        db.withTransaction {
            val existing = dao.getById(msgId.toHexLower()) ?: return@withTransaction
            if (existing.deliveryStatus == "DELIVERED_CONFIRMED") return@withTransaction
            // A plain SENT does not replace SENT_UNCONFIRMED. For example, stored SENT_UNCONFIRMED
            // plus SENT stays SENT_UNCONFIRMED, while stored SENT_UNCONFIRMED plus QUEUED becomes
            // QUEUED.
            val nextStatus = if (existing.deliveryStatus == "SENT_UNCONFIRMED" &&
                status == StoredDeliveryStatus.SENT) {
                StoredDeliveryStatus.SENT_UNCONFIRMED
            } else {
                status
            }
            // The new transport is added to the parsed CSV and written back in the same upsert as
            // the status.
            val updatedTransports = parseTransportsCsv(existing.transportsUsedCsv) + transport
            dao.upsert(
                existing.copy(
                    deliveryStatus = nextStatus.name,
                    transportsUsedCsv = encodeTransportsCsv(updatedTransports),
                ),
            )
        }
    }

    override suspend fun markExpired(msgId: Bytes) {
        db.withTransaction {
            val existing = dao.getById(msgId.toHexLower()) ?: return@withTransaction
            // A confirmed delivery is never turned into EXPIRED; every other status is.
            if (existing.deliveryStatus != "DELIVERED_CONFIRMED") {
                dao.upsert(existing.copy(deliveryStatus = "EXPIRED"))
            }
        }
    }

    override suspend fun countActivePartialsForNeighbor(sourceNeighborKey: String): Int =
        dao.countPartialsForNeighbor(sourceNeighborKey)

    override suspend fun countTotalActivePartials(): Int = dao.countAllPartials()

    override suspend fun getPartialMeta(msgId: Bytes): PartialAssemblyMeta? =
        dao.getPartialMeta(msgId.toHexLower())?.toModel()

    override suspend fun upsertPartialFragment(meta: PartialAssemblyMeta, fragIndex: Int, fragPayload: Bytes): PartialAssemblyMeta? =
        db.withTransaction {
            val idHex = meta.msgId.toHexLower()
            val existing = dao.getPartialMeta(idHex)?.toModel()
            // The header must stay the same for every fragment of a message; null marks a conflict.
            if (existing != null && existing.header != meta.header) return@withTransaction null
            // At most 64 assemblies are kept; a new one evicts the oldest by first-seen time.
            if (existing == null && dao.countAllPartials() >= 64) {
                // Eviction removes the oldest assembly's meta and fragments inside this same
                // transaction, before the new assembly is written.
                dao.findOldestPartialMsgId()?.let { deletePartialInTransaction(Bytes.fromHex(it), this) }
            }
            val payloadHex = fragPayload.toHexLower()
            // The same bytes for the same index are accepted again; different bytes are a conflict.
            val prior = dao.getPartialFragment(idHex, fragIndex)
            if (prior != null && prior.payloadHex != payloadHex) return@withTransaction null
            dao.upsertPartialFragment(PartialFragmentEntity(idHex, fragIndex, payloadHex))
            // The stored meta wins over the incoming one, so the bitmap keeps building across
            // calls; the incoming meta is only used for the first fragment.
            val base = existing ?: meta
            // Each fragment index sets its own bit. For example, bitmap 0b0101 with fragIndex 3
            // becomes 0b1101, and a repeated index leaves the bitmap unchanged.
            val updated = base.copy(receivedBitmap = base.receivedBitmap or (1 shl fragIndex))
            dao.upsertPartialMeta(updated.toEntity())
            updated
        }

    override suspend fun getAllPartialFragments(msgId: Bytes): List<Bytes> =
        dao.getAllPartialFragments(msgId.toHexLower()).map { Bytes.fromHex(it.payloadHex) }

    override suspend fun deletePartial(msgId: Bytes) {
        db.withTransaction { deletePartialInTransaction(msgId, this) }
    }

    /**
     * For each expired id, its fragments are deleted before its meta row. The result is the number
     * of assemblies removed, which is 0 when none have expired.
     */
    override suspend fun pruneExpiredPartials(nowWallMs: Long): Int = db.withTransaction {
        val expired = dao.findExpiredPartialIds(nowWallMs)
        for (id in expired) {
            dao.deletePartialFragments(id)
            dao.deletePartialMeta(id)
        }
        expired.size
    }

    override suspend fun pruneExpiredDeliveredMarkers(nowWallMs: Long): Int =
        dao.deleteExpiredDeliveredMarkers(nowWallMs - 5 * 60_000L)

    override suspend fun markConversationRead(peerEd25519Pk: Bytes) {
        dao.markConversationRead(peerEd25519Pk.toHexLower())
    }

    override suspend fun clearConversation(peerEd25519Pk: Bytes) {
        dao.deleteConversationMessages(peerEd25519Pk.toHexLower())
    }

    override suspend fun clearAllMessages() {
        dao.deleteAllMessages()
    }

    /**
     * Counts unread inbound messages per peer among the non-request rows, keyed by the decoded
     * peer key. Peers with no unread messages do not appear in the map.
     */
    override fun observeUnreadCounts(): Flow<Map<Bytes, Int>> =
        dao.observeAllNonRequests()
            .map { list ->
                list.filter { it.direction == "INBOUND" && !it.isRead }
                    .groupingBy { Bytes.fromHex(it.peerEd25519Hex) }
                    .eachCount()
            }

    override fun observePendingCountsByPeer(): Flow<Map<Bytes, Int>> =
        PendingCountsMapFlow(dao.observeAllNonRequests())
}
