/*
 * Narrows every upstream list to one peer's non-request messages and re-emits them oldest-first,
 * giving one downstream emission for each upstream emission.
 */
package com.welvator.core.store

import kotlinx.coroutines.flow.FlowCollector

internal class ConversationFlowCollector(
    private val collector: FlowCollector<List<StoredMessage>>,
    private val peerEd25519Pk: Bytes,
) : FlowCollector<List<StoredMessage>> {
    /**
     * Messages with equal createdAtMs keep their upstream order, because sortedBy is stable.
     */
    override suspend fun emit(value: List<StoredMessage>) {
        collector.emit(
            value
                .filter { it.conversationPeerEd25519Pk == peerEd25519Pk && !it.isRequest }
                .sortedBy { it.timestamps.createdAtMs }   // ascending = thread-chronological
        )
    }
}
