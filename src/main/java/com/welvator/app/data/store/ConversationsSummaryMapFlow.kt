package com.welvator.app.data.store

import com.welvator.app.data.db.MessageEntity
import com.welvator.core.store.StoredMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Room flow adapter mapping message rows to one summary message per conversation.
 */
class ConversationsSummaryMapFlow(
    private val upstream: Flow<List<MessageEntity>>,
) : Flow<List<StoredMessage>> {
    /**
     * Each collect call wraps the downstream collector anew, so every upstream emission yields
     * exactly one summary list.
     */
    override suspend fun collect(collector: FlowCollector<List<StoredMessage>>) {
        upstream.collect(ConversationsSummaryMapCollector(collector))
    }
}
