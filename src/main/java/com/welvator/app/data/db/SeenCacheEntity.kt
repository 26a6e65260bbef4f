package com.welvator.app.data.db

import androidx.room.Entity

/**
 * One seen (msg_id, fragment) pair with the digest of its content, kept until [expiresAtWallMs].
 */
@Entity(tableName = "seen_cache", primaryKeys = ["msgIdHex", "fragIndex"])
data class SeenCacheEntity(
    val msgIdHex: String,
    val fragIndex: Int,
    val digestHex: String,
    val expiresAtWallMs: Long,
)
