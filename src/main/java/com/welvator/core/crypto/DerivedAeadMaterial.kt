/*
 * Holds a derived key, an AEAD key and a nonce as raw arrays. zeroize wipes all three in place
 * through the backend.
 */
package com.welvator.core.crypto

data class DerivedAeadMaterial(
    val prk: ByteArray,
    val aeadKey: ByteArray,
    val aeadNonce: ByteArray
) {
    fun zeroize(crypto: CryptoBackend) {
        crypto.zeroize(prk)
        crypto.zeroize(aeadKey)
        crypto.zeroize(aeadNonce)
    }
}
