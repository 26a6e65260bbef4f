package com.welvator.core.store

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Returns a reactive query that observes all non-request messages for a peer
 * identity, sorted thread-chronologically.
 *
 * ## Thread-chronological order
 *
 * Messages are ordered oldest-first by creation time (ascending).
 */
class ConversationFlow(
    private val source: Flow<List<StoredMessage>>,
    private val peerEd25519Pk: Bytes,               // peer identity pubkey
) : Flow<List<StoredMessage>> {
    /**
     * Each collection wraps its own collector, so every subscriber receives this peer's filtered
     * and sorted list on each source emission.
     */
    override suspend fun collect(collector: FlowCollector<List<StoredMessage>>) =
        source.collect(ConversationFlowCollector(collector, peerEd25519Pk))
}
