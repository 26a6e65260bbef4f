package com.welvator.app.data.keystore

/** Wraps/unwraps key material with a Keystore master key. */
interface KeyWrappingCipher {
    fun wrap(plaintext: ByteArray, aad: ByteArray): ByteArray
    /**
     * aad must equal the value given to wrap for this blob.
     */
    fun unwrap(blob: ByteArray, aad: ByteArray): ByteArray
    fun hasMasterKey(): Boolean
    fun deleteMasterKey()
}
