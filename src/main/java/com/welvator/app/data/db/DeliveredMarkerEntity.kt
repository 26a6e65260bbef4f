package com.welvator.app.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A marker recording that a specific message ID already arrived here, used to
 * suppress duplicates. The row is kept until [expiresAtMs].
 */
@Entity(
    tableName = "delivered_markers",
    indices = [Index("expiresAtMs")],
)
/**
 * The primary key allows at most one marker per message ID; the index on expiresAtMs serves the
 * expiry delete.
 */
data class DeliveredMarkerEntity(
    @PrimaryKey val msgIdHex: String,
    val expiresAtMs: Long,
)
