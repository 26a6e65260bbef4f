/*
 * Abstracts the crypto the core needs: random bytes, SHA-256, HMAC, Ed25519 signing, X25519
 * agreement, and ChaCha20-Poly1305 with 12-byte or 24-byte nonces. Implementations supply every
 * member except zeroize, which has a default.
 */
package com.welvator.core.crypto

interface CryptoBackend {
    fun randomBytes(size: Int): ByteArray
    fun sha256(data: ByteArray): ByteArray
    fun hmacSha256(key32: ByteArray, message: ByteArray): ByteArray
    fun constantTimeEquals(left: ByteArray, right: ByteArray): Boolean

    fun ed25519GenerateKeyPair(): KeyPairBytes
    fun ed25519PublicFromSeed(seed32: ByteArray): ByteArray
    fun ed25519SignDetached(message: ByteArray, seed32: ByteArray): ByteArray
    fun ed25519VerifyDetached(signature64: ByteArray, message: ByteArray, publicKey32: ByteArray): Boolean

    fun x25519GenerateKeyPair(): KeyPairBytes
    fun x25519PublicFromPrivate(privateKey32: ByteArray): ByteArray
    /**
     * The result is nullable, so an implementation can report a failed agreement with null.
     */
    fun x25519ScalarMult(privateKey32: ByteArray, peerPublicKey32: ByteArray): ByteArray?

    fun chaCha20Poly1305Encrypt(
        key32: ByteArray,
        nonce12: ByteArray,
        plaintext: ByteArray,
        aad: ByteArray
    ): ByteArray

    /**
     * The result is nullable, so callers must handle null instead of plaintext.
     */
    fun chaCha20Poly1305Decrypt(
        key32: ByteArray,
        nonce12: ByteArray,
        ciphertextAndTag: ByteArray,
        aad: ByteArray
    ): ByteArray?

    fun xChaCha20Poly1305Encrypt(
        key32: ByteArray,
        nonce24: ByteArray,
        plaintext: ByteArray,
        aad: ByteArray
    ): ByteArray

    /**
     * Like the 12-byte form, callers must check for null before using the result.
     */
    fun xChaCha20Poly1305Decrypt(
        key32: ByteArray,
        nonce24: ByteArray,
        ciphertextAndTag: ByteArray,
        aad: ByteArray
    ): ByteArray?

    fun zeroize(data: ByteArray) {
        // Overwrites the caller's array in place, so it must not be read as key material
        // afterwards.
        data.fill(0)
    }
}
