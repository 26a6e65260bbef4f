/*
 * Builds the byte strings that identities and messages are hashed, signed and encrypted over.
 * These cover key IDs and fingerprints from an identity's two public keys, mailbox tags, payload
 * hashes, the 194-byte signed layout, recipient tags, AEAD key and nonce, and the 81-byte AAD. The
 * functions keep no state beyond the constant ASCII tags, and most of them put their own tag in
 * front of the input before calling the supplied CryptoBackend. Outputs of computePayloadHash,
 * computeRecipientTag and quantizeRelayExpirySec have the sizes expected by the payloadHash,
 * recipientTag and relayExpirySec inputs of the two layout builders.
 */
package com.welvator.core.crypto

import com.welvator.core.store.Bytes
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Version 1 cryptographic operations of the protocol. Every domain-separation tag
 * and fixed byte layout is expressed here exactly once.
 */
object ProtocolCrypto {

    // --- Domain-separation tags (version 1) ---

    private val DOMAIN_KEYID = "welvator.v1.keyid".toByteArray(Charsets.US_ASCII)

    /**
     * Each tag is a distinct prefix, so the same keys hashed for different roles, such as key ID
     * and fingerprint, give unrelated digests.
     */
    private val DOMAIN_FINGERPRINT = "welvator.v1.fingerprint".toByteArray(Charsets.US_ASCII)

    private val DOMAIN_PAYLOAD = "welvator.v1.payload".toByteArray(Charsets.US_ASCII)

    private val DOMAIN_SIGN = "welvator.v1.sign".toByteArray(Charsets.US_ASCII)

    private val DOMAIN_HKDF_SALT = "welvator.v1.envelope.hkdf.salt".toByteArray(Charsets.US_ASCII)

    private val DOMAIN_AEAD_KEY = "welvator.v1.envelope.aead.key".toByteArray(Charsets.US_ASCII)

    private val DOMAIN_AEAD_NONCE = "welvator.v1.envelope.aead.nonce".toByteArray(Charsets.US_ASCII)

    private val DOMAIN_RCPT_TAG = "welvator.v1.rcpt".toByteArray(Charsets.US_ASCII)

    private val DOMAIN_AEAD_AAD = "welvator.v1.aead".toByteArray(Charsets.US_ASCII)

    private val DOMAIN_NOSTR_MAILBOX = "welvator.v1.nostr.mailbox".toByteArray(Charsets.US_ASCII)

    /**
     * keyId = SHA-256("welvator.v1.keyid" || ed25519PublicKey || x25519PublicKey)[0..7]
     */
    fun deriveKeyId(
        crypto: CryptoBackend,
        ed25519Pk: ByteArray,
        x25519Pk: ByteArray,
    ): Bytes {
        // Only the two public key sizes are checked; the input is the tag followed by 64 key
        // bytes.
        require(ed25519Pk.size == 32 && x25519Pk.size == 32) { "Public keys must be 32 bytes" }
        val input = ByteArray(DOMAIN_KEYID.size + 64)
        System.arraycopy(DOMAIN_KEYID, 0, input, 0, DOMAIN_KEYID.size)
        System.arraycopy(ed25519Pk, 0, input, DOMAIN_KEYID.size, 32)
        System.arraycopy(x25519Pk, 0, input, DOMAIN_KEYID.size + 32, 32)
        val hash = crypto.sha256(input)
        // Keeps the first KEY_ID_BYTES (8) of the 32-byte digest, the exact size PublicIdentity
        // requires for keyId.
        return Bytes.copyOf(hash.copyOfRange(0, PublicIdentity.KEY_ID_BYTES))
    }

    /**
     * fingerprint = hex-upper(SHA-256("welvator.v1.fingerprint" || ed25519 || x25519)[0..14]), grouped
     * as 6 groups of 5 hex chars separated by '-'.
     */
    fun deriveFingerprint(
        crypto: CryptoBackend,
        ed25519Pk: ByteArray,
        x25519Pk: ByteArray,
    ): String {
        require(ed25519Pk.size == 32 && x25519Pk.size == 32) { "Public keys must be 32 bytes" }
        val input = ByteArray(DOMAIN_FINGERPRINT.size + 64)
        System.arraycopy(DOMAIN_FINGERPRINT, 0, input, 0, DOMAIN_FINGERPRINT.size)
        System.arraycopy(ed25519Pk, 0, input, DOMAIN_FINGERPRINT.size, 32)
        System.arraycopy(x25519Pk, 0, input, DOMAIN_FINGERPRINT.size + 32, 32)
        val hash = crypto.sha256(input)
        // 15 bytes give 30 uppercase hex characters.
        val hex = Bytes.copyOf(hash.copyOfRange(0, 15)).toHexLower().uppercase()
        // 6 groups of 5 chars = 30 hex = 15 bytes
        return (0 until 30 step 5).joinToString("-") { hex.substring(it, it + 5) }
    }

    /**
     * Normalizes a fingerprint string for comparison: strips whitespace and hyphens
     * and converts the rest to uppercase.
     */
    fun normalizeFingerprint(fingerprint: String): String {
        // For example " abcde-12345 " becomes "ABCDE12345", and a deriveFingerprint result reduces
        // to its 30 hex characters.
        return fingerprint.filterNot { it.isWhitespace() || it == '-' }.uppercase()
    }

    /**
     * Derives the per-recipient Nostr mailbox tag from the recipient's public X25519 key and a day bucket.
     * tag = "om1-m-" + hex-lower(HMAC-SHA256(recipientX25519Pk, DOMAIN_NOSTR_MAILBOX || dayBucket_u64be)[0..15])
     */
    fun deriveNostrMailboxTag(crypto: CryptoBackend, recipientX25519Pk: ByteArray, dayBucket: Long): String {
        require(recipientX25519Pk.size == 32) { "recipientX25519Pk must be 32 bytes" }
        // The tag is followed by dayBucket as 8 big-endian bytes, so the same key yields a
        // different tag for each bucket value.
        val msg = ByteBuffer.allocate(DOMAIN_NOSTR_MAILBOX.size + 8)
            .order(ByteOrder.BIG_ENDIAN)
            .put(DOMAIN_NOSTR_MAILBOX)
            .putLong(dayBucket)
            .array()
        // The HMAC key is the recipient's public X25519 key itself.
        val digest = crypto.hmacSha256(recipientX25519Pk, msg)
        // 16 bytes become 32 lowercase hex characters, giving a 38-character tag.
        return "om1-m-" + Bytes.copyOf(digest.copyOfRange(0, 16)).toHexLower()
    }

    /**
     * relayExpirySec() = ceil(expiresAtMs / 3600_000) * 3600. All Nostr expirations quantize to whole UTC hours.
     */
    fun quantizeRelayExpirySec(expiresAtMs: Long): Long {
        // Rounds up to the next full hour for non-negative input: 7_200_001 ms gives (7_200_001 +
        // 3_599_999) / 3_600_000 = 3 hours, so 10800 s, while exactly 7_200_000 ms stays at 7200
        // s.
        val ceilHours = (expiresAtMs + 3600_000L - 1) / 3600_000L
        return ceilHours * 3600L
    }

    /**
     * payloadHash = SHA-256("welvator.v1.payload" || msgTypeByte || bodyCanonicalBytes)
     */
    fun computePayloadHash(
        crypto: CryptoBackend,
        msgType: Int,
        bodyCanonicalBytes: ByteArray,
    ): ByteArray {
        // An empty body is accepted, and then only the tag and the type byte are hashed.
        val input = ByteArray(DOMAIN_PAYLOAD.size + 1 + bodyCanonicalBytes.size)
        System.arraycopy(DOMAIN_PAYLOAD, 0, input, 0, DOMAIN_PAYLOAD.size)
        // Only the low 8 bits of msgType are kept, so 1 and 257 produce the same hash.
        input[DOMAIN_PAYLOAD.size] = msgType.toByte()
        System.arraycopy(
            bodyCanonicalBytes, 0, input, DOMAIN_PAYLOAD.size + 1, bodyCanonicalBytes.size,
        )
        return crypto.sha256(input)
    }

    /**
     * Canonical signed byte layout (payloadHash form) with a fixed field order 1..12.
     *
     * Version 1 total: 16 + 1 + 1 + 16 + 32 + 32 + 8 + 32 + 8 + 8 + 8 + 32 = 194 bytes
     */
    fun buildCanonicalSignedBytes(
        protocolVersion: Int,
        msgType: Int,
        msgId: ByteArray,
        senderIdentity: PublicIdentity,
        recipientEd25519Pk: ByteArray,
        recipientKeyId: ByteArray,
        createdAtMs: Long,
        expiresAtMs: Long,
        payloadHash: ByteArray,
    ): ByteArray {
        // Only msgId and payloadHash are size-checked; the 194 bytes are filled exactly only when
        // recipientEd25519Pk is 32 and recipientKeyId is 8 bytes, and longer values make put throw
        // BufferOverflowException.
        require(msgId.size == 16 && payloadHash.size == 32)
        val buf = ByteBuffer.allocate(
            194,
        )
            .order(ByteOrder.BIG_ENDIAN)
        buf.put(DOMAIN_SIGN)
        buf.put(protocolVersion.toByte())
        buf.put(msgType.toByte())
        buf.put(msgId)
        // These three fields already have sizes 32, 32 and 8, enforced by PublicIdentity's init.
        buf.put(senderIdentity.ed25519PublicKey.toByteArray())
        buf.put(senderIdentity.x25519PublicKey.toByteArray())
        buf.put(senderIdentity.keyId.toByteArray())
        buf.put(recipientEd25519Pk)
        buf.put(recipientKeyId)
        // Both timestamps are written as signed 8-byte big-endian longs.
        buf.putLong(createdAtMs)
        buf.putLong(expiresAtMs)
        buf.put(payloadHash)
        return buf.array()
    }

    /**
     * recipientTag = HMAC-SHA256(recipientX25519Pk, DOMAIN_RCPT_TAG || messageId || ephemeralSenderX25519Pk)[0..7]
     */
    fun computeRecipientTag(
        crypto: CryptoBackend,
        recipientX25519Pk: ByteArray,
        msgId: ByteArray,
        ephPk: ByteArray,
    ): ByteArray {
        // Exactly 16 bytes of msgId and 32 of ephPk are copied; shorter arrays make arraycopy
        // throw, and extra bytes are ignored.
        val msg = ByteArray(DOMAIN_RCPT_TAG.size + 16 + 32)
        System.arraycopy(DOMAIN_RCPT_TAG, 0, msg, 0, DOMAIN_RCPT_TAG.size)
        System.arraycopy(msgId, 0, msg, DOMAIN_RCPT_TAG.size, 16)
        System.arraycopy(ephPk, 0, msg, DOMAIN_RCPT_TAG.size + 16, 32)
        val tag32 = crypto.hmacSha256(recipientX25519Pk, msg)
        // The 32-byte HMAC is cut to 8 bytes.
        return tag32.copyOfRange(0, 8)
    }

    /**
     * HKDF-Extract + Expand to derive AEAD key material.
     */
    fun deriveAeadMaterial(
        crypto: CryptoBackend,
        sharedSecret: ByteArray,
        ephPk: ByteArray,
        recipientX25519Pk: ByteArray,
        msgId: ByteArray,
    ): DerivedAeadMaterial {
        val salt = hkdfSalt(crypto)
        // HKDF-Extract: the pseudorandom key is HMAC-SHA256 keyed with the derived salt over the
        // shared secret.
        val prk = crypto.hmacSha256(salt, sharedSecret)

        // info context
        val ctx = ByteArray(32 + 32 + 16)
        // The 80-byte context binds the ephemeral key, the recipient key and the message ID, each
        // copied at its fixed length.
        System.arraycopy(ephPk, 0, ctx, 0, 32)
        System.arraycopy(recipientX25519Pk, 0, ctx, 32, 32)
        System.arraycopy(msgId, 0, ctx, 64, 16)

        val keyInfo = ByteArray(DOMAIN_AEAD_KEY.size + ctx.size + 1)
        System.arraycopy(DOMAIN_AEAD_KEY, 0, keyInfo, 0, DOMAIN_AEAD_KEY.size)
        System.arraycopy(ctx, 0, keyInfo, DOMAIN_AEAD_KEY.size, ctx.size)
        // Trailing 0x01 is the HKDF block counter; one 32-byte block is all that is taken.
        keyInfo[keyInfo.size - 1] = 0x01

        val nonceInfo = ByteArray(DOMAIN_AEAD_NONCE.size + ctx.size + 1)
        System.arraycopy(DOMAIN_AEAD_NONCE, 0, nonceInfo, 0, DOMAIN_AEAD_NONCE.size)
        System.arraycopy(ctx, 0, nonceInfo, DOMAIN_AEAD_NONCE.size, ctx.size)
        nonceInfo[nonceInfo.size - 1] = 0x01

        // HKDF-Expand first block for each output; the distinct key and nonce tags give
        // independent values from the same PRK.
        val aeadKey = crypto.hmacSha256(prk, keyInfo)
        val aeadFullNonce = crypto.hmacSha256(prk, nonceInfo)
        // The nonce is the first 24 bytes of the 32-byte block.
        val aeadNonce = aeadFullNonce.copyOfRange(0, 24)

        return DerivedAeadMaterial(prk, aeadKey, aeadNonce)
    }

    /**
     * HKDF salt = SHA-256(domainTag). Deterministic 32-byte salt from domain tag.
     */
    fun hkdfSalt(crypto: CryptoBackend): ByteArray = crypto.sha256(DOMAIN_HKDF_SALT)

    /**
     * AEAD AAD construction (transported/stored canonical form).
     */
    fun buildAeadAad(
        version: Int,
        msgType: Int,
        immutableFlags: Int,
        msgId: ByteArray,
        relayExpirySec: Long,
        totalEncryptedLen: Int,
        recipientTag: ByteArray,
        ephPk: ByteArray,
    ): ByteArray {
        // 16 + 1 + 1 + 1 + 16 + 4 + 2 + 8 + 32 = 81 bytes
        val buf = ByteBuffer.allocate(
            81,
        )
            .order(ByteOrder.BIG_ENDIAN)
        buf.put(DOMAIN_AEAD_AAD)
        buf.put(version.toByte())
        buf.put(msgType.toByte())
        // Keeps only the low 7 bits, so 0xFF is written as 0x7F.
        buf.put((immutableFlags and 0x7F).toByte())
        buf.put(msgId)
        // Only the low 32 bits of relayExpirySec and the low 16 bits of totalEncryptedLen are
        // stored, so a length of 65536 is written as 0.
        buf.putInt(relayExpirySec.toInt())
        buf.putShort(totalEncryptedLen.toShort())
        // An 8-byte recipientTag and a 32-byte ephPk fill the last 40 bytes.
        buf.put(recipientTag)
        buf.put(ephPk)
        return buf.array()
    }

    /**
     * Constant-time check that a byte array is entirely zeros.
     */
    fun isAllZero(bytes: ByteArray): Boolean {
        var acc = 0
        for (b in bytes) {
            // Every byte is ORed with no early exit, so run time depends only on length; an empty
            // array gives true.
            acc = acc or (b.toInt() and 0xFF)
        }
        return acc == 0
    }
}
