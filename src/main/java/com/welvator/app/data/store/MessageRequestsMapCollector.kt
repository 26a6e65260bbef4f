/*
 * Converts every message row in a batch to a stored message, keeping order and count, and forwards
 * the list.
 */
package com.welvator.app.data.store

import com.welvator.app.data.db.MessageEntity
import com.welvator.core.store.StoredMessage
import kotlinx.coroutines.flow.FlowCollector

class MessageRequestsMapCollector(
    private val collector: FlowCollector<List<StoredMessage>>,
) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(value: List<MessageEntity>) {
        collector.emit(value.map { it.toModel() })
    }
}
