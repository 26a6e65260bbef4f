/*
 * Messages, delivery markers and partial fragment assemblies live in insertion-ordered maps keyed
 * by message id. Every change to the message map ends with emitLocked, which publishes a fresh
 * list snapshot to a state flow, and the observe functions derive filtered or grouped views from
 * that flow without taking the lock. Delivery markers record ids already committed, so repeats can
 * be rejected, and they are pruned apart from the messages. Partial assemblies keep header
 * metadata and fragment bytes in two maps that are always added to and removed together, and they
 * never reach the flow.
 */
package com.welvator.core.store

import com.welvator.core.service.TransportKind
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Concurrent in-memory [MessageStore]. All suspending functions are serialized through a
 * single [Mutex] so that duplicate commits, partial assembly, and delivery-marker operations
 * are atomic.
 *
 * [messagesFlow] is only updated inside `mutex.withLock`, after the internal maps have been
 * changed, so observers always see a consistent snapshot.
 */
class InMemoryMessageStore : MessageStore {
    private val mutex = Mutex()
    /**
     * Overwriting an existing key keeps its original position, so a message's order is set by its
     * first insertion, not its latest update.
     */
    private val messages = LinkedHashMap<Bytes, StoredMessage>()
    /**
     * Maps an id to its expiry in ms; clearConversation and clearAllMessages leave these intact,
     * so a cleared message is still rejected as a duplicate until its marker is pruned.
     */
    private val deliveredMarkers = LinkedHashMap<Bytes, Long>()
    private val partialMetas = LinkedHashMap<Bytes, PartialAssemblyMeta>()
    private val partialFragments = LinkedHashMap<Bytes, MutableMap<Int, Bytes>>()
    private val messagesFlow = MutableStateFlow<List<StoredMessage>>(emptyList())

    /** Inserts a locally originated message (outbound) without signature verification. */
    internal suspend fun insertOutboundMessage(message: StoredMessage) {
        mutex.withLock {
            messages[message.msgId] = message
            emitLocked()
        }
    }

    /**
     * Promotes all message-request rows from [peerEd25519Pk] to the normal conversation
     * list in this store. No-op if none exist.
     */
    internal suspend fun clearRequestsForPeer(peerEd25519Pk: Bytes) {
        mutex.withLock {
            var changed = false
            messages.forEach { (id, m) ->
                if (m.conversationPeerEd25519Pk == peerEd25519Pk && m.isRequest) {
                    // Replacing the value of an existing key is not a structural change, so it
                    // does not disturb this iteration.
                    messages[id] = m.copy(isRequest = false)
                    changed = true
                }
            }
            if (changed) {
                emitLocked()
            }
        }
    }

    /** Empties all messages, delivery markers, and partial bookkeeping. */
    suspend fun clearAll() {
        mutex.withLock {
            messages.clear()
            deliveredMarkers.clear()
            partialMetas.clear()
            partialFragments.clear()
            emitLocked()
        }
    }

    override suspend fun clearConversation(peerEd25519Pk: Bytes) {
        mutex.withLock {
            // removeIf reports whether anything was removed, so observers are notified only on a
            // real change.
            if (messages.entries.removeIf { it.value.conversationPeerEd25519Pk == peerEd25519Pk }) {
                emitLocked()
            }
        }
    }

    override suspend fun clearAllMessages() {
        mutex.withLock {
            if (messages.isNotEmpty()) {
                messages.clear()
                emitLocked()
            }
        }
    }

    /**
     * Runs on the published snapshot outside the mutex, so filtering never blocks writers.
     */
    override fun observeConversation(peerEd25519Pk: Bytes): Flow<List<StoredMessage>> =
        messagesFlow.map { all -> all.filter { it.conversationPeerEd25519Pk == peerEd25519Pk } }

    // Latest (last inserted) non-request message per conversation peer.
    override fun observeConversationsSummary(): Flow<List<StoredMessage>> =
        messagesFlow.map { all ->
            all.filter { !it.isRequest }
                .groupBy { it.conversationPeerEd25519Pk }
                .values
                .map { it.last() }
        }

    override fun observeMessageRequests(): Flow<List<StoredMessage>> =
        messagesFlow.map { all -> all.filter { it.isRequest } }

    override suspend fun getMessage(msgId: Bytes): StoredMessage? = mutex.withLock { messages[msgId] }

    override suspend fun hasDeliveredMarker(msgId: Bytes): Boolean = mutex.withLock {
        deliveredMarkers.containsKey(msgId)
    }

    /**
     * A present marker means this id was already committed, and false tells the caller not to
     * process it again.
     */
    override suspend fun commitVerifiedInboundMessage(message: StoredMessage): Boolean = mutex.withLock {
        if (deliveredMarkers.containsKey(message.msgId)) {
            return@withLock false
        }
        messages[message.msgId] = message
        deliveredMarkers[message.msgId] = message.timestamps.expiresAtMs
        // The message is complete, so any fragment assembly under the same id is dropped.
        partialMetas.remove(message.msgId)
        partialFragments.remove(message.msgId)
        emitLocked()
        true
    }

    override suspend fun commitVerifiedReceipt(
        receiptMsgId: Bytes,
        receiptExpiresAtMs: Long,
        ackedMsgId: Bytes,
        receiptSenderEd25519Pk: Bytes,
        deliveredAtMs: Long,
        viaTransport: TransportKind
    ): Boolean = mutex.withLock {
        // The receipt's own marker is stored before any check, so a repeated receipt is remembered
        // even when it acks nothing or fails validation.
        deliveredMarkers[receiptMsgId] = receiptExpiresAtMs
        partialMetas.remove(receiptMsgId)
        partialFragments.remove(receiptMsgId)

        val original = messages[ackedMsgId] ?: return@withLock false
        // Only the peer of the original conversation may confirm its delivery.
        if (original.conversationPeerEd25519Pk != receiptSenderEd25519Pk) {
            return@withLock false
        }
        // Later receipts for an already confirmed message change nothing and report false.
        if (original.deliveryStatus == StoredDeliveryStatus.DELIVERED_CONFIRMED) {
            return@withLock false
        }
        messages[ackedMsgId] = original.copy(
            timestamps = original.timestamps.copy(savedAtMs = deliveredAtMs),
            deliveryStatus = StoredDeliveryStatus.DELIVERED_CONFIRMED,
            transportsUsed = original.transportsUsed + viaTransport
        )
        emitLocked()
        true
    }

    override suspend fun recordOutboundTransportSend(
        msgId: Bytes,
        transport: TransportKind,
        status: StoredDeliveryStatus
    ) = mutex.withLock {
        // An unknown id is ignored with no emission.
        val existing = messages[msgId] ?: return@withLock
        if (existing.deliveryStatus == StoredDeliveryStatus.DELIVERED_CONFIRMED) {
            return@withLock
        }
        // Only the step from SENT_UNCONFIRMED back to SENT is held off; any other pair takes the
        // new status, e.g. existing SENT with incoming QUEUED becomes QUEUED.
        val nextStatus = when {
            existing.deliveryStatus == StoredDeliveryStatus.SENT_UNCONFIRMED &&
                status == StoredDeliveryStatus.SENT -> StoredDeliveryStatus.SENT_UNCONFIRMED
            else -> status
        }
        messages[msgId] = existing.copy(
            deliveryStatus = nextStatus,
            transportsUsed = existing.transportsUsed + transport
        )
        emitLocked()
    }

    /**
     * A confirmed delivery outranks expiry, so it is left as is.
     */
    override suspend fun markExpired(msgId: Bytes) = mutex.withLock {
        val existing = messages[msgId] ?: return@withLock
        if (existing.deliveryStatus == StoredDeliveryStatus.DELIVERED_CONFIRMED) {
            return@withLock
        }
        messages[msgId] = existing.copy(deliveryStatus = StoredDeliveryStatus.EXPIRED)
        emitLocked()
    }

    override suspend fun countActivePartialsForNeighbor(sourceNeighborKey: String): Int = mutex.withLock {
        partialMetas.values.count { it.sourceNeighborKey == sourceNeighborKey }
    }

    override suspend fun countTotalActivePartials(): Int = mutex.withLock { partialMetas.size }

    override suspend fun getPartialMeta(msgId: Bytes): PartialAssemblyMeta? = mutex.withLock {
        partialMetas[msgId]
    }

    override suspend fun upsertPartialFragment(
        meta: PartialAssemblyMeta,
        fragIndex: Int,
        fragPayload: Bytes
    ): PartialAssemblyMeta? = mutex.withLock {
        // A stored meta holds state from earlier fragments, and is used below in place of the
        // incoming one.
        val existing = partialMetas[meta.msgId]
        // Header must be stable for the message; do not allow orphan fragment state from a forged/wrong header.
        if (existing != null && existing.header != meta.header) {
            return@withLock null
        }
        // At most 64 assemblies are kept; a new one evicts the oldest by first-seen time.
        if (existing == null && partialMetas.size >= 64) {
            // minByOrNull picks the first entry among equal times, which is the earliest inserted.
            val oldest = partialMetas.minByOrNull { it.value.firstSeenWallMs }?.key
            if (oldest != null) {
                partialMetas.remove(oldest)
                partialFragments.remove(oldest)
            }
        }
        // Creates the fragment map on first use of this id, including right after an eviction.
        val frags = partialFragments.getOrPut(meta.msgId) { mutableMapOf() }
        val priorFragmentSameIndex = frags[fragIndex]
        // Idempotent: same bytes for the same index are accepted again; different bytes are rejected.
        if (priorFragmentSameIndex != null && priorFragmentSameIndex != fragPayload) {
            return@withLock null
        }

        frags[fragIndex] = fragPayload
        // Building on the stored meta keeps fields such as firstSeenWallMs from the first
        // fragment; only the bitmap grows.
        val base = existing ?: meta
        // Each index sets one bit, e.g. a bitmap of 0b0101 with index 1 gives 0b0111.
        val updated = base.copy(
            receivedBitmap = base.receivedBitmap or (1 shl fragIndex)
        )
        partialMetas[meta.msgId] = updated
        updated
    }

    /**
     * Fragments come back ordered by index with gaps skipped, e.g. fragTotal 3 holding indexes 0
     * and 2 yields two items.
     */
    override suspend fun getAllPartialFragments(msgId: Bytes): List<Bytes> = mutex.withLock {
        val meta = partialMetas[msgId] ?: return@withLock emptyList()
        val frags = partialFragments[msgId] ?: return@withLock emptyList()
        (0 until meta.header.fragTotal).mapNotNull { frags[it] }
    }

    /**
     * Partial state is not part of the message flow, so nothing is emitted.
     */
    override suspend fun deletePartial(msgId: Bytes): Unit = mutex.withLock {
        partialMetas.remove(msgId)
        partialFragments.remove(msgId)
    }

    override suspend fun pruneExpiredPartials(nowWallMs: Long): Int = mutex.withLock {
        // Ids are collected first so the maps are not changed while being filtered.
        val expired = partialMetas.values
            .filter { meta ->
                val timedOut = nowWallMs > meta.timeoutAtWallMs
                // Relay expiry gets a 5 minute grace period.
                val relayExpired = nowWallMs > meta.header.relayExpirySec * 1000L + 300_000L
                timedOut || relayExpired
            }
            .map { it.msgId }
        expired.forEach { msgId ->
            partialMetas.remove(msgId)
            partialFragments.remove(msgId)
        }
        // Returns how many assemblies were dropped.
        expired.size
    }

    override suspend fun pruneExpiredDeliveredMarkers(nowWallMs: Long): Int = mutex.withLock {
        // Markers outlive their expiry by five minutes, e.g. expiresAtMs 10,000 is removed only
        // once now exceeds 310,000.
        val expired = deliveredMarkers
            .filterValues { expiresAtMs -> nowWallMs > expiresAtMs + 300_000L }
            .keys
            .toList()
        expired.forEach { msgId ->
            deliveredMarkers.remove(msgId)
        }
        expired.size
    }

    /**
     * Only emits when at least one message flipped to read.
     */
    override suspend fun markConversationRead(peerEd25519Pk: Bytes) = mutex.withLock {
        var changed = false
        messages.forEach { (msgId, existing) ->
            if (existing.conversationPeerEd25519Pk == peerEd25519Pk && !existing.isRead) {
                messages[msgId] = existing.copy(isRead = true)
                changed = true
            }
        }
        if (changed) {
            emitLocked()
        }
    }

    /**
     * Request rows are counted too, and peers with no unread messages are absent from the map
     * rather than mapped to zero.
     */
    override fun observeUnreadCounts(): Flow<Map<Bytes, Int>> =
        messagesFlow.map { all ->
            all.filter { !it.isRead }
                .groupingBy { it.conversationPeerEd25519Pk }
                .eachCount()
        }

    /**
     * Peers with nothing pending are absent from the map.
     */
    override fun observePendingCountsByPeer(): Flow<Map<Bytes, Int>> =
        messagesFlow.map { all ->
            all.filter { it.deliveryStatus in PENDING_STATUSES }
                .groupingBy { it.conversationPeerEd25519Pk }
                .eachCount()
        }

    /**
     * Callers must hold the mutex; toList copies the values so later map changes never alter a
     * list observers already hold.
     */
    private fun emitLocked() {
        messagesFlow.value = messages.values.toList()
    }

    private companion object {
        /**
         * Statuses counted as still pending by observePendingCountsByPeer.
         */
        val PENDING_STATUSES = setOf(
            StoredDeliveryStatus.QUEUED,
            StoredDeliveryStatus.SENT,
            StoredDeliveryStatus.SENT_UNCONFIRMED
        )
    }
}
