package com.welvator.core.store

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Returns a reactive query that observes all message requests,
 * sorted oldest-first by creation time.
 */
class MessageRequestFlow(
    private val source: Flow<List<StoredMessage>>,
) : Flow<List<StoredMessage>> {
    /**
     * Re-emits the complete request list on every source emission, not just newly arrived
     * requests.
     */
    override suspend fun collect(collector: FlowCollector<List<StoredMessage>>) =
        source.collect(MessageRequestFlowCollector(collector))
}
