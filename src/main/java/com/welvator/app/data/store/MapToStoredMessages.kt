package com.welvator.app.data.store

import com.welvator.app.data.db.MessageEntity
import com.welvator.core.store.StoredMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Maps each emitted list of entities to a list of [StoredMessage] models.
 */
fun Flow<List<MessageEntity>>.mapToStoredMessages(): Flow<List<StoredMessage>> =
    map { list ->
        list.map { it.toModel() }
    }
