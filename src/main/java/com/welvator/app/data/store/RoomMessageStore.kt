package com.welvator.app.data.store

import androidx.room.withTransaction
import com.welvator.app.data.db.DeliveredMarkerEntity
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
    private val dao = db.messageDao()

    private companion object {
        // Statuses counted as still awaiting delivery by observePendingCountsByPeer.
        val PENDING_STATUS_NAMES: Set<String> =
            setOf("QUEUED", "SENT", "SENT_UNCONFIRMED")
    }

    override fun observeConversation(peerEd25519Pk: Bytes): Flow<List<StoredMessage>> =
        dao.observeConversation(peerEd25519Pk.toHexLower())
            .map { list -> list.map { it.toModel() } }

    override fun observeConversationsSummary(): Flow<List<StoredMessage>> =
        dao.observeAllNonRequests()
            .map { list ->
                list.groupBy { it.peerEd25519PkHex }
                    .values
                    .map { group -> group.maxBy { it.createdAtMs }.toModel() }
                    .sortedByDescending { it.createdAtMs }
            }

    override fun observeMessageRequests(): Flow<List<StoredMessage>> =
        dao.observeRequests().map { list -> list.map { it.toModel() } }

    override suspend fun getMessage(msgId: Bytes): StoredMessage? =
        dao.getById(msgId.toHexLower())?.toModel()

    override suspend fun hasDeliveredMarker(msgId: Bytes): Boolean =
        dao.countDeliveredMarker(msgId.toHexLower()) > 0

    override suspend fun commitVerifiedInboundMessage(message: StoredMessage): Boolean = db.withTransaction {
        // A delivered marker means this id was already committed, so a repeated delivery returns
        // false and writes nothing.
        if (dao.countDeliveredMarker(message.msgId.toHexLower()) > 0) return@withTransaction false
        val existing = dao.getById(message.msgId.toHexLower())
        // An existing TEXT row is never overwritten; a row of any other kind with the same id is
        // replaced by the incoming message.
        if (existing != null && existing.kind == "TEXT") return@withTransaction false
        dao.upsert(message.toEntity())
        dao.upsertDeliveredMarker(
            DeliveredMarkerEntity(
                msgIdHex = message.msgId.toHexLower(),
                receiptMsgIdHex = null,
                expiresAtMs = message.receiptExpiresAtMs ?: (message.createdAtMs + 300_000L),
            ),
        )
        true
    }

    override suspend fun commitVerifiedReceipt(
        receiptMsgId: Bytes,
        receiptExpiresAtMs: Long,
        ackedMsgId: Bytes,
        receiptSenderEd25519Pk: Bytes,
        deliveredAtMs: Long,
        viaTransport: TransportKind,
    ): Boolean = db.withTransaction {
        // Receipts are deduplicated by their own id. The marker is written before the acked
        // message is looked up, so a replayed receipt is rejected even if the first copy changed
        // nothing.
        if (dao.countDeliveredMarker(receiptMsgId.toHexLower()) > 0) return@withTransaction false
        dao.upsertDeliveredMarker(
            DeliveredMarkerEntity(
                msgIdHex = receiptMsgId.toHexLower(),
                receiptMsgIdHex = null,
                expiresAtMs = receiptExpiresAtMs,
            ),
        )
        // Returns true when the acked message is unknown: the receipt still counts as consumed.
        val existing = dao.getById(ackedMsgId.toHexLower()) ?: return@withTransaction true
        // Only the conversation peer may confirm delivery of the acked message.
        if (existing.peerEd25519PkHex != receiptSenderEd25519Pk.toHexLower()) return@withTransaction true
        val newStatus = "DELIVERED_CONFIRMED"
        val updatedTransports = encodeTransportsCsv(parseTransportsCsv(existing.transportsUsedCsv) + viaTransport)
        dao.upsert(
            existing.copy(
                deliveryStatus = newStatus,
                deliveredAtMs = deliveredAtMs,
                transportsUsedCsv = updatedTransports,
            ),
        )
        true
    }

    override suspend fun recordOutboundTransportSend(msgId: Bytes, transport: TransportKind, status: StoredDeliveryStatus) {
        db.withTransaction {
            val existing = dao.getById(msgId.toHexLower()) ?: return@withTransaction
            // DELIVERED_CONFIRMED is final; later send reports never downgrade it.
            if (existing.deliveryStatus == "DELIVERED_CONFIRMED") return@withTransaction
            // A plain SENT report does not overwrite the weaker SENT_UNCONFIRMED state.
            val nextStatus = if (existing.deliveryStatus == "SENT_UNCONFIRMED" &&
                status == StoredDeliveryStatus.SENT) {
                StoredDeliveryStatus.SENT_UNCONFIRMED
            } else {
                status
            }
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
            // Expiry never replaces a confirmed delivery.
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

    override suspend fun upsertPartialFragment(meta: PartialAssemblyMeta, fragIndex: Int, fragPayload: Bytes): PartialAssemblyMeta =
        db.withTransaction {
            dao.insertPartialFragment(
                PartialFragmentEntity(meta.msgIdHex, fragIndex, fragPayload.toHexLower()),
            )
            // Returns the stored meta after the insert, or the caller's meta if no meta row
            // exists.
            dao.getPartialMeta(meta.msgIdHex)?.toModel()
                ?: meta
        }

    override suspend fun getAllPartialFragments(msgId: Bytes): List<Bytes> =
        dao.getAllPartialFragments(msgId.toHexLower()).map { Bytes.fromHex(it.payloadHex) }

    override suspend fun deletePartial(msgId: Bytes) {
        // Fragments and meta go together in one transaction, so neither is left without the other.
        db.withTransaction {
            dao.deletePartialFragments(msgId.toHexLower())
            dao.deletePartialMeta(msgId.toHexLower())
        }
    }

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

    override fun observeUnreadCounts(): Flow<Map<Bytes, Int>> =
        dao.observeAllNonRequests()
            .map { list ->
                list.filter { it.kind == "TEXT" && !it.isRead && !it.isOutbound }
                    .groupBy { Bytes.fromHex(it.peerEd25519PkHex) }
                    .mapValues { it.value.size }
            }

    override fun observePendingCountsByPeer(): Flow<Map<Bytes, Int>> =
        dao.observeAllNonRequests()
            .map { list ->
                list.filter { it.isOutbound && it.kind == "TEXT" && it.deliveryStatus in PENDING_STATUS_NAMES }
                    .groupBy { Bytes.fromHex(it.peerEd25519PkHex) }
                    .mapValues { it.value.size }
            }
}
