/*
 * Holds one identity's public Ed25519 and X25519 keys with its key ID, and rejects wrong sizes
 * when constructed.
 */
package com.welvator.core.crypto

import com.welvator.core.store.Bytes

data class PublicIdentity(
    val ed25519PublicKey: Bytes,
    val x25519PublicKey: Bytes,
    val keyId: Bytes,
) {
    /**
     * Any instance therefore carries 32-, 32- and 8-byte fields.
     */
    init {
        require(ed25519PublicKey.size == PUBLIC_KEY_BYTES) { "Ed25519 public key must be 32 bytes" }
        require(x25519PublicKey.size == PUBLIC_KEY_BYTES) { "X25519 public key must be 32 bytes" }
        require(keyId.size == KEY_ID_BYTES) { "keyId must be 8 bytes" }
    }

    companion object {
        const val PUBLIC_KEY_BYTES = 32

        const val KEY_ID_BYTES = 8
    }
}
