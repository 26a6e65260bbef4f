package com.welvator.app.data.store

import com.welvator.app.data.db.MessageEntity
import com.welvator.core.store.StoredMessage
import kotlinx.coroutines.flow.FlowCollector

/**
 * Keeps entity order, and forwards an empty entity list as an empty model list.
 */
class ObserveConversationMapCollector(
    private val downstream: FlowCollector<List<StoredMessage>>,
) : FlowCollector<List<MessageEntity>> {
    /**
     * Maps the entities to models and emits them downstream.
     *
     * @param value the entities to be emitted.
     */
    override suspend fun emit(value: List<MessageEntity>) {
        downstream.emit(
            value.map { entity ->
                entity.toModel()
            },
        )
    }
}
