/*
 * Wraps a row flow so collecting it collects upstream and converts each batch before it reaches
 * the caller.
 */
package com.welvator.app.data.store

import com.welvator.app.data.db.MessageEntity
import com.welvator.core.store.StoredMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Room flow adapter mapping message rows to stored messages.
 */
class MessageRequestsMapFlow(
    private val upstream: Flow<List<MessageEntity>>,
) : Flow<List<StoredMessage>> {
    override suspend fun collect(collector: FlowCollector<List<StoredMessage>>) {
        // Each collect builds its own adapter, so collectors share nothing.
        upstream.collect(MessageRequestsMapCollector(collector))
    }
}
