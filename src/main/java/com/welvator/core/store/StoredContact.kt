/*
 * Immutable contact record; verifiedAtMs and previousKeyId are nullable and default to null when
 * omitted.
 */
package com.welvator.core.store

data class StoredContact(
    val ed25519Pk: Bytes,
    val x25519Pk: Bytes,
    val keyId: Bytes,
    val displayName: String,
    val trustState: ContactTrustState,
    val fingerprint: String,
    val addedAtMs: Long,
    val verifiedAtMs: Long? = null,
    val previousKeyId: Bytes? = null,
)
