/*
 * Stores a verified inbound message at most once, using a delivered marker keyed by its lowercase
 * hex id to reject repeats.
 */
package com.welvator.app.data.store

import com.welvator.app.data.db.DeliveredMarkerEntity
import com.welvator.core.store.StoredMessage

suspend fun commitVerifiedInboundMessageInTransaction(
    message: StoredMessage,
    store: RoomMessageStore,
): Boolean {
    val msgIdHex = message.msgId.toHexLower()
    // Already delivered once: drop the duplicate.
    if (store.dao.countDeliveredMarker(msgIdHex) > 0) return false

    store.dao.upsert(message.toEntity())
    store.dao.upsertDeliveredMarker(
        DeliveredMarkerEntity(
            msgIdHex = msgIdHex,
            expiresAtMs = message.timestamps.expiresAtMs,
        )
    )
    // Clears leftover partial fragments and metadata for this id; true means the message was newly
    // stored.
    store.dao.deletePartialFragments(msgIdHex)
    store.dao.deletePartialMeta(msgIdHex)
    return true
}
