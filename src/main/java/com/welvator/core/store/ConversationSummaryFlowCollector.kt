/*
 * Reduces each upstream list to the newest non-request message per peer and emits those
 * newest-first, forming the conversations list.
 */
package com.welvator.core.store

import kotlinx.coroutines.flow.FlowCollector

internal class ConversationSummaryFlowCollector(
    private val collector: FlowCollector<List<StoredMessage>>,
) : FlowCollector<List<StoredMessage>> {
    override suspend fun emit(value: List<StoredMessage>) {
        // Groups are never empty, so maxBy cannot throw; when createdAtMs values are equal it
        // keeps the first-listed message.
        collector.emit(
            value
                .filter { !it.isRequest }
                .groupBy { it.conversationPeerEd25519Pk }
                .map { (_, thread) -> thread.maxBy { it.timestamps.createdAtMs } }
                .sortedByDescending { it.timestamps.createdAtMs }
        )
    }
}
