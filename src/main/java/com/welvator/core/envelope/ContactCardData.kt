/*
 * Contact card: version (default 1), display name, two public keys, key id.
 */
package com.welvator.core.envelope

import com.welvator.core.store.Bytes

data class ContactCardData(
    val cardVersion: Int = 1,
    val displayName: String,
    val ed25519Pk: Bytes,
    val x25519Pk: Bytes,
    val keyId: Bytes,
)
