/*
 * Exposes pending outbound counts per peer as a flow that recomputes the whole map whenever
 * upstream emits a new batch.
 */
package com.welvator.app.data.store

import com.welvator.app.data.db.MessageEntity
import com.welvator.core.store.Bytes
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Room flow adapter counting pending outbound messages per peer.
 */
class PendingCountsMapFlow(
    private val upstream: Flow<List<MessageEntity>>,
) : Flow<Map<Bytes, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<Bytes, Int>>) {
        // Collection suspends for as long as upstream keeps emitting.
        upstream.collect(PendingCountsMapCollector(collector))
    }
}
