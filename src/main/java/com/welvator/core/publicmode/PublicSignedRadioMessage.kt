/*
 * Holds the fields of a decoded public frame whose signature has verified.
 */
package com.welvator.core.publicmode

import com.welvator.core.store.Bytes

data class PublicSignedRadioMessage(
    val msgId: Bytes,
    val callsign: String,
    val createdAtMs: Long,
    val senderEd25519Pk: Bytes,
    val plaintext: String,
    val signature: Bytes,
)
