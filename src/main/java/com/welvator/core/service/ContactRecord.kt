package com.welvator.core.service

/**
 * No field here is validated; only the ContactId enforces a non-blank value.
 */
data class ContactRecord(
    val id: ContactId,
    val displayName: String,
    val ed25519PublicKeyHex: String,
    val x25519PublicKeyHex: String,
    val keyId: String,
    val fingerprint: String,
    val verificationStatus: VerificationStatus,
    val relation: ContactRelation,
    /** The previous key id, if any. Null in the normal case. */
    val previousKeyId: String? = null,
    val addedAtEpochMillis: Long,
    val verifiedAtEpochMillis: Long? = null,
)
