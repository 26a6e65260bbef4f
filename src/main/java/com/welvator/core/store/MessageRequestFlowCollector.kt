/*
 * Keeps only request messages from each upstream list and re-emits them oldest-first by
 * createdAtMs, with ties kept in upstream order.
 */
package com.welvator.core.store

import kotlinx.coroutines.flow.FlowCollector

internal class MessageRequestFlowCollector(
    private val collector: FlowCollector<List<StoredMessage>>,
) : FlowCollector<List<StoredMessage>> {
    override suspend fun emit(value: List<StoredMessage>) {
        collector.emit(
            value
                .filter { it.isRequest }
                .sortedBy { it.timestamps.createdAtMs }   // oldest-first
        )
    }
}
