package com.welvator.core.store

import com.welvator.core.service.TransportKind
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Message-domain contract: inbound committed rows, chunk reassembly, status writes, reads.
 */
interface MessageStore {

    suspend fun recordOutboundTransportSend(msgId: Bytes, transport: TransportKind, status: StoredDeliveryStatus)

    /** True if a delivered marker exists for this msg_id. */
    suspend fun hasDeliveredMarker(msgId: Bytes): Boolean

    suspend fun pruneExpiredPartials(nowWallMs: Long): Int
    suspend fun pruneExpiredDeliveredMarkers(nowWallMs: Long): Int

    /** Null on miss. */
    suspend fun getMessage(msgId: Bytes): StoredMessage?

    suspend fun markExpired(msgId: Bytes)

    suspend fun deletePartial(msgId: Bytes)

    /** No-op by default. */
    suspend fun markConversationRead(peerEd25519Pk: Bytes) {}

    /** No-op by default. */
    suspend fun clearConversation(peerEd25519Pk: Bytes) {}

    /** No-op by default. */
    suspend fun clearAllMessages() {}

    /**
     * These observers have no default, so every implementation must supply them, unlike the no-op
     * helpers above.
     */
    fun observeConversation(peerEd25519Pk: Bytes): Flow<List<StoredMessage>>
    fun observeMessageRequests(): Flow<List<StoredMessage>>

    fun observeConversationsSummary(): Flow<List<StoredMessage>>

    /** Per-peer unread counts; empty by default. */
    fun observeUnreadCounts(): Flow<Map<Bytes, Int>> = flowOf(emptyMap())

    /** Per-peer pending counts; empty by default. */
    fun observePendingCountsByPeer(): Flow<Map<Bytes, Int>> = flowOf(emptyMap())

    suspend fun commitVerifiedInboundMessage(message: StoredMessage): Boolean

    /**
     * The receipt has its own msg id and expiry, separate from the acked message's id.
     */
    suspend fun commitVerifiedReceipt(
        receiptMsgId: Bytes,
        receiptExpiresAtMs: Long,
        ackedMsgId: Bytes,
        receiptSenderEd25519Pk: Bytes,
        deliveredAtMs: Long,
        viaTransport: TransportKind,
    ): Boolean

    /**
     * Callers use the returned meta in place of the one passed in.
     */
    suspend fun upsertPartialFragment(meta: PartialAssemblyMeta, fragIndex: Int, fragPayload: Bytes): PartialAssemblyMeta?
    suspend fun getPartialMeta(msgId: Bytes): PartialAssemblyMeta?
    suspend fun getAllPartialFragments(msgId: Bytes): List<Bytes>
    /**
     * Counts one source neighbour's active partials; the next method counts across all neighbours.
     */
    suspend fun countActivePartialsForNeighbor(sourceNeighborKey: String): Int
    suspend fun countTotalActivePartials(): Int
}
