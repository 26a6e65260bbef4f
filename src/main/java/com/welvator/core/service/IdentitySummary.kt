/*
 * Immutable local-identity snapshot that MessagingService publishes through localIdentity and
 * returns from setDisplayName.
 */
package com.welvator.core.service

public data class IdentitySummary(
    val displayName: String,
    val ed25519PublicKeyHex: String,
    val x25519PublicKeyHex: String,
    val keyId: String,
    val fingerprint: String,
    val contactCardPayload: String
)
