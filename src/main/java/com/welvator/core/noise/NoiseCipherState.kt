/*
 * Encrypts and decrypts one direction of traffic under a fixed 32-byte key with ChaCha20-Poly1305,
 * taking each nonce from a counter, so both peers must process messages in the same order.
 */
package com.welvator.core.noise

import com.welvator.core.crypto.CryptoBackend
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * ChaCha20-Poly1305 cipher with monotonic 12-byte nonce:
 * `00 00 00 00 || counter_le64`.
 */
class NoiseCipherState(
    private val crypto: CryptoBackend,
    private val key32: ByteArray,
) {
    private var nonceCounter: Long = 0L

    fun encryptWithAd(ad: ByteArray, plaintext: ByteArray): ByteArray {
        val nonce = buildNonce(nonceCounter++)
        return crypto.chaCha20Poly1305Encrypt(
            key32,
            nonce,
            plaintext,
            ad,
        )
    }

    fun decryptWithAd(ad: ByteArray, ciphertextAndTag: ByteArray): ByteArray? {
        val nonce = buildNonce(nonceCounter)
        val pt = crypto.chaCha20Poly1305Decrypt(
            key32,
            nonce,
            ciphertextAndTag,
            ad,
        ) ?: return null
        // The counter advances only after authentication succeeds, so a rejected message does not
        // use up a nonce.
        nonceCounter++
        return pt
    }

    fun destroy() {
        crypto.zeroize(key32)
    }

    /**
     * Counter 1 gives the bytes 00 00 00 00 01 00 00 00 00 00 00 00.
     */
    private fun buildNonce(n: Long): ByteArray =
        ByteBuffer.allocate(12)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0)
            .putLong(n)
            .array()
}
