/*
 * Reduces each batch of message rows to one summary message per peer before passing it on.
 */
package com.welvator.app.data.store

import com.welvator.app.data.db.MessageEntity
import com.welvator.core.store.StoredMessage
import kotlinx.coroutines.flow.FlowCollector

/**
 * Uses the newest row per peer, newest conversations first.
 */
class ConversationsSummaryMapCollector(
    private val collector: FlowCollector<List<StoredMessage>>,
) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(value: List<MessageEntity>) {
        // Groups from groupBy are never empty, so maxBy cannot throw; on equal createdAtMs the
        // earlier row in the batch wins.
        collector.emit(
            value
                .groupBy { it.peerEd25519Hex }
                .values
                .map { rows -> rows.maxBy { it.createdAtMs }.toModel() }
                .sortedByDescending { it.timestamps.createdAtMs },
        )
    }
}
