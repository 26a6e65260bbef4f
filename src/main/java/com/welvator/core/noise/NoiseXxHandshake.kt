/*
 * Runs one side of the three-message Noise XX handshake, keeping the symmetric state (hash h,
 * chaining key ck, optional key k and its nonce n) that every token updates. Each writeMessage or
 * readMessage call checks initiator and step, then adds or parses ephemeral and static keys. It
 * feeds each X25519 result into ck and k through hkdf2 and encrypts or decrypts with h as
 * associated data. The initiator must call write, read, write and the responder read, write, read;
 * any other order throws. Once step is 3, split derives the transport keys and wipes handshake
 * secrets.
 */
package com.welvator.core.noise

import com.welvator.core.crypto.CryptoBackend
import com.welvator.core.store.Bytes
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * **Noise_XX_25519_ChaChaPoly_SHA256** handshake state machine.
 *
 * Handshake messages are produced by [writeMessage] and consumed by
 * [readMessage]; [split] derives the transport ciphers.
 */
class NoiseXxHandshake(
    private val crypto: CryptoBackend,
    private val initiator: Boolean,
    private val localStaticPrivate32: ByteArray,
    private val localStaticPublic32: ByteArray,
) {
    /**
     * Running transcript hash; it is the associated data for every handshake AEAD call and becomes
     * the session's handshake hash.
     */
    private var h: ByteArray
    /**
     * Chaining key; every DH output is mixed into it, and split expands it into the transport
     * keys.
     */
    private var ck: ByteArray
    /**
     * Null until the first DH, so the msg1 payload travels in clear while still being hashed.
     */
    private var k: ByteArray? = null
    /**
     * Handshake nonce counter, reset to 0 whenever k changes.
     */
    private var n: Long = 0L

    private var localEphPriv: ByteArray? = null
    private var localEphPub: ByteArray? = null
    private var remoteEphPub: ByteArray? = null
    /**
     * Learned from the decrypted static key in msg2 or msg3; split requires it.
     */
    private var remoteStaticPub: ByteArray? = null

    /**
     * Counts processed messages on both sides: 0 before msg1, then 3 once msg3 is written or read.
     */
    private var step: Int = 0

    init {
        val nameBytes = PROTOCOL_NAME.toByteArray(Charsets.US_ASCII)
        // The protocol name is exactly 32 ASCII bytes, so this branch runs and copyOf adds no
        // padding.
        h = if (nameBytes.size <= 32) {
            nameBytes.copyOf(32)
        } else {
            crypto.sha256(nameBytes)
        }
        // ck starts equal to h but as a separate array, because ck is later wiped while h keeps
        // changing.
        ck = h.copyOf()
        // Mix in an empty prologue.
        mixHash(ByteArray(0))
    }

    /**
     * Write the next handshake message.
     *
     * Initiator sends msg1 (`-> e`), responder sends msg2 (`<- e, ee, s, es`),
     * initiator sends msg3 (`-> s, se`).
     *
     * @param payload optional Noise payload T (may be empty).
     */
    fun writeMessage(payload: ByteArray = ByteArray(0)): ByteArray {
        val out = mutableListOf<Byte>()
        // The branch depends on both role and step, so each side can only produce its own message
        // at the right point.
        when {
            initiator && step == 0 -> {
                // msg1: -> e
                val eph = crypto.x25519GenerateKeyPair()
                localEphPriv = eph.privateKey
                localEphPub = eph.publicKey
                out.addAll(eph.publicKey.toList())
                mixHash(eph.publicKey)
                // payload cleartext until k set
                out.addAll(encryptAndHash(payload).toList())
                step = 1
            }
            !initiator && step == 1 -> {
                // msg2: <- e, ee, s, es
                val eph = crypto.x25519GenerateKeyPair()
                localEphPriv = eph.privateKey
                localEphPub = eph.publicKey
                out.addAll(eph.publicKey.toList())
                mixHash(eph.publicKey)
                // ee mixes the DH of both ephemerals; from here k is set, so the static key below
                // is sent encrypted.
                dhAndMixKey(eph.privateKey, requireNotNull(remoteEphPub)) // ee

                // The encrypted static key is 32 bytes plus a 16-byte tag, which the initiator
                // reads as one 48-byte block.
                val encS = encryptAndHash(localStaticPublic32)
                out.addAll(encS.toList())
                // es on the responder side uses its static private key with the initiator's
                // ephemeral, which matches the initiator's DH of its ephemeral with this static
                // key.
                dhAndMixKey(localStaticPrivate32, requireNotNull(remoteEphPub)) // es
                out.addAll(encryptAndHash(payload).toList())
                step = 2
            }
            initiator && step == 2 -> {
                // msg3: -> s, se
                val encS = encryptAndHash(localStaticPublic32)
                out.addAll(encS.toList())
                // se on the initiator side uses its static private key with the responder's
                // ephemeral, which matches the responder's DH of its ephemeral with this static
                // key.
                dhAndMixKey(localStaticPrivate32, requireNotNull(remoteEphPub)) // se
                out.addAll(encryptAndHash(payload).toList())
                step = 3
            }
            else -> throw IllegalStateException(
                "Invalid Noise XX write step=$step initiator=$initiator",
            )
        }
        // With empty payloads, msg1 is 32 bytes and msg2 is 32 + 48 + 16 = 96 bytes.
        return out.toByteArray()
    }

    /**
     * Process an incoming handshake message and return decrypted payload.
     */
    fun readMessage(message: ByteArray): ByteArray {
        var pos = 0
        return when {
            // The first 32 bytes are the initiator ephemeral; the rest is returned as the payload
            // unchanged, because k is still null.
            !initiator && step == 0 -> {
                // msg1
                require(message.size >= 32) { "Truncated Noise XX msg 1" }
                remoteEphPub = message.copyOfRange(0, 32)
                pos = 32
                mixHash(remoteEphPub!!)
                val pt = decryptAndHash(message.copyOfRange(pos, message.size))
                step = 1
                pt
            }
            initiator && step == 1 -> {
                // msg2: e(32) || encrypt(s(32)+tag) || encrypt(payload)
                require(message.size >= 32 + 48) { "Truncated Noise XX msg 2" }
                var off = 0
                remoteEphPub = message.copyOfRange(off, off + 32)
                off += 32
                mixHash(remoteEphPub!!)
                // ee must be mixed before decrypting s, because s was encrypted under the key
                // derived from it.
                dhAndMixKey(requireNotNull(localEphPriv), remoteEphPub!!) // ee
                val encS = message.copyOfRange(off, off + 32 + 16)
                off += 32 + 16
                // If authentication fails, decryptAndHash throws SecurityException and the
                // handshake stops.
                remoteStaticPub = decryptAndHash(encS)
                dhAndMixKey(requireNotNull(localEphPriv), remoteStaticPub!!) // es
                // The payload ciphertext is whatever follows the first 80 bytes.
                val pt = decryptAndHash(message.copyOfRange(off, message.size))
                step = 2
                pt
            }
            !initiator && step == 2 -> {
                // msg3: encrypt(s(32)+tag) || encrypt(payload)
                require(message.size >= 48) { "Truncated Noise XX msg 3" }
                var off = 0
                // msg3 starts with the initiator's 48-byte encrypted static key.
                val encS = message.copyOfRange(off, off + 32 + 16)
                off += 32 + 16
                remoteStaticPub = decryptAndHash(encS)
                dhAndMixKey(requireNotNull(localEphPriv), remoteStaticPub!!) // se
                val pt = decryptAndHash(message.copyOfRange(off, message.size))
                step = 3
                pt
            }
            else -> throw IllegalStateException(
                "Invalid Noise XX read step=$step initiator=$initiator",
            )
        }
    }

    /** After the third message, derive transport ciphers. */
    fun split(): NoiseTransportSession {
        require(step == 3) { "Noise XX handshake not complete" }
        // The transport keys come from the final ck with empty input; the initiator sends with the
        // first key and receives with the second, and the responder does the reverse.
        val (k1, k2) = hkdf2(ck, ByteArray(0))
        // The ephemeral private key, k and ck are wiped; the static keys stay with the caller.
        localEphPriv?.let(crypto::zeroize)
        k?.let(crypto::zeroize)
        crypto.zeroize(ck)
        val sendKey = if (initiator) k1 else k2
        val recvKey = if (initiator) k2 else k1
        return NoiseTransportSession(
            sendCipher = NoiseCipherState(crypto, sendKey),
            recvCipher = NoiseCipherState(crypto, recvKey),
            remoteStaticPublicKey = Bytes.copyOf(requireNotNull(remoteStaticPub)),
            handshakeHash = Bytes.copyOf(h),
        )
    }

    // ---- Noise symmetric state primitives (SHA-256) ----------------------

    private fun mixHash(data: ByteArray) {
        // h becomes SHA-256 of the old h followed by data.
        h = crypto.sha256(h + data)
    }

    private fun dhAndMixKey(priv32: ByteArray, pub32: ByteArray) {
        // A null scalar-multiplication result counts as a low-order key and stops the handshake.
        val dh = crypto.x25519ScalarMult(priv32, pub32)
            ?: throw IllegalStateException("Low-order X25519 key in Noise handshake")
        val (newCk, newK) = hkdf2(ck, dh)
        crypto.zeroize(dh)
        crypto.zeroize(ck)
        // The old ck and k are wiped before their replacements are stored.
        k?.let(crypto::zeroize)
        ck = newCk
        k = newK
        // Each new key starts again at nonce 0.
        n = 0L
    }

    private fun encryptAndHash(plaintext: ByteArray): ByteArray {
        val key = k
        if (key == null) {
            // HasKey() == false: pass through and mix into h.
            mixHash(plaintext)
            return plaintext
        }
        // Uses the same nonce layout as the transport cipher: four zero bytes, then n in
        // little-endian order.
        val nonce = ByteBuffer.allocate(12)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0)
            .putLong(n++)
            .array()
        val ct = crypto.chaCha20Poly1305Encrypt(
            key,
            nonce,
            plaintext,
            h,
        )
        // The ciphertext, not the plaintext, is hashed, so that sender and receiver mix the same
        // bytes.
        mixHash(ct)
        return ct
    }

    private fun decryptAndHash(ciphertext: ByteArray): ByteArray {
        val key = k
        if (key == null) {
            // With no key yet, the bytes are hashed and returned as the plaintext.
            mixHash(ciphertext)
            return ciphertext
        }
        val nonce = ByteBuffer.allocate(12)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0)
            .putLong(n++)
            .array()
        val pt = crypto.chaCha20Poly1305Decrypt(
            key,
            nonce,
            ciphertext,
            h,
        ) ?: throw SecurityException("Noise XX AEAD authentication failed")
        // Hashes the received ciphertext so that h matches the sender's encryptAndHash.
        mixHash(ciphertext)
        return pt
    }

    private fun hkdf2(chainingKey32: ByteArray, ikm: ByteArray): Pair<ByteArray, ByteArray> {
        // HKDF with HMAC-SHA256 first extracts a temporary key from ck and ikm. It then expands
        // that key into two outputs, the second chained from the first.
        val tempKey = crypto.hmacSha256(chainingKey32, ikm)
        val out1 = crypto.hmacSha256(tempKey, byteArrayOf(0x01))
        val out2 = crypto.hmacSha256(tempKey, out1 + byteArrayOf(0x02))
        crypto.zeroize(tempKey)
        return out1 to out2
    }

    private companion object {
        /**
         * Noise protocol identifier. Zero-padded to 32 bytes when at most
         * 32 ASCII bytes long, otherwise hashed with SHA-256.
         */
        const val PROTOCOL_NAME: String = "Noise_XX_25519_ChaChaPoly_SHA256"
    }
}
