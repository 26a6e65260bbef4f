package com.welvator.core.rotation

import com.welvator.core.store.Bytes

/**
 * Key rotation statement signed by both old and new keys.
 */
data class KeyRotationStatement(
    val version: Int = 1,
    /** Old Ed25519 public key. */
    val oldEd25519Pk: Bytes,
    /** Old key ID. */
    val oldKeyId: Bytes,
    /** New Ed25519 public key. */
    val newEd25519Pk: Bytes,
    /** New X25519 public key. */
    val newX25519Pk: Bytes,
    /** New key ID. */
    val newKeyId: Bytes,
    /** Unix timestamp when rotation was issued (milliseconds). */
    val issuedAtMs: Long,
    /** Expiry time (milliseconds). */
    val expiresAtMs: Long,
    /** Signature by old key. */
    val oldKeySignature: Bytes,
    /** Signature by new key. */
    val newKeySignature: Bytes
)
