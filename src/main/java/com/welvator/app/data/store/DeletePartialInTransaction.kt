package com.welvator.app.data.store

import com.welvator.core.store.Bytes

/**
 * Clears partial fragments and their metadata for one message id, keyed by lowercase hex.
 */
suspend fun deletePartialInTransaction(msgId: Bytes, store: RoomMessageStore) {
    val hex = msgId.toHexLower()
    store.dao.deletePartialFragments(hex)
    store.dao.deletePartialMeta(hex)
}
