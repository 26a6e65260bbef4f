/*
 * Room row holding one received fragment payload as hex, keyed by message id and index.
 */
package com.welvator.app.data.db

import androidx.room.Entity

@Entity(tableName = "partial_fragments", primaryKeys = ["msgIdHex", "fragIndex"])
data class PartialFragmentEntity(
    val msgIdHex: String,
    val fragIndex: Int,
    val payloadHex: String,
)
