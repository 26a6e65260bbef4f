/*
 * Room row holding one encoded frame of a queue entry as hex, one per entry key and index.
 */
package com.welvator.app.data.db

import androidx.room.Entity

@Entity(tableName = "queue_fragments", primaryKeys = ["entryKeyHex", "fragIndex"])
data class QueueFragmentEntity(
    val entryKeyHex: String,
    /** Denormalized from the parent entry. */
    val msgIdHex: String,
    val fragIndex: Int,
    val fragTotal: Int,
    val frameHex: String,
)
