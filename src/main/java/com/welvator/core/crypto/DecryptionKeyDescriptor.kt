/*
 * Describes one X25519 decryption key by its id and public key. Both lengths are checked against
 * PublicIdentity constants when the object is built.
 */
package com.welvator.core.crypto

import com.welvator.core.store.Bytes

data class DecryptionKeyDescriptor(
    val keyId: Bytes,
    val x25519PublicKey: Bytes,
    val isPrimary: Boolean
) {
    init {
        require(keyId.size == PublicIdentity.KEY_ID_BYTES) { "keyId must be 8 bytes" }
        require(x25519PublicKey.size == PublicIdentity.PUBLIC_KEY_BYTES) { "X25519 public key must be 32 bytes" }
    }
}
