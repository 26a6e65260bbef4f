package com.welvator.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A paired contact. One row per peer.
 */
@Entity(tableName = "contacts")
data class ContactEntity(
    @PrimaryKey val ed25519Hex: String,    // identity key — stable identifier
    val x25519Hex: String,                  // ECDH public key
    val keyIdHex: String,
    val displayName: String,
    val trustState: String,                 // ContactTrustState.name
    val fingerprint: String,
    val addedAtMs: Long,
    val verifiedAtMs: Long?,
    val previousKeyIdHex: String?,          // prior keyId, if any
)
