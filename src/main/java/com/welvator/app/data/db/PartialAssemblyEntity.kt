/*
 * Room row that tracks an inbound message being reassembled from fragments, with its header
 * fields, source neighbor and timeout.
 */
package com.welvator.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Because the bitmap is an Int, it can mark fragment indices 0 to 31 only.
 */
@Entity(tableName = "partial_assemblies")
data class PartialAssemblyEntity(
    @PrimaryKey val msgIdHex: String,
    val version: Int,
    val msgType: Int,
    val immutableFlags: Int,
    val fragTotal: Int,
    val totalEncryptedLen: Int,
    val relayExpirySec: Long,
    val sourceNeighborKey: String,
    val firstSeenWallMs: Long,
    val timeoutAtWallMs: Long,
    /** Bitmap of received fragment indices. */
    val receivedBitmap: Int,
)
