package com.welvator.app.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Status strings must match the literals QueueDao filters on, such as SENT, EXPIRED and
 * RELAY_ACCEPTED.
 */
@Entity(tableName = "queue_entries")
data class QueueEntryEntity(
    @PrimaryKey val entryKeyHex: String,
    val msgIdHex: String,
    val msgType: Int,
    /** Hex-encoded raw X25519 public key bytes of the recipient. */
    @ColumnInfo(defaultValue = "")
    val recipientX25519Hex: String?,
    /** True for entries relayed on behalf of third parties. */
    @ColumnInfo(defaultValue = "0")
    val isRelayedThirdParty: Boolean,
    val sourcePeerHint: String?,
    val createdAtMs: Long,
    @ColumnInfo(defaultValue = "0")
    val expiresAtMs: Long,
    @ColumnInfo(defaultValue = "0")
    val relayExpirySec: Long,
    val attemptCount: Int,
    val nextRetryAtMs: Long,
    val status: String,
)
