/*
 * Builds and parses the only frame format allowed in amateur-radio public mode: a plaintext
 * message tagged with a callsign and signed with Ed25519. createAndSign checks the callsign and
 * text, writes the fields big-endian, then appends a 64-byte signature over SIGN_DOMAIN plus those
 * bytes. decodeAndVerify runs rejectEncryptedFrame first, then reads the same fields in the same
 * order and verifies the signature.
 */
package com.welvator.core.publicmode

import com.welvator.core.crypto.CryptoBackend
import com.welvator.core.crypto.KeyStore
import com.welvator.core.store.Bytes
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Sole allowed codec for amateur-radio public mode.
 *
 * Layout:
 * ```
 *  Offset Size Field
 *   0      1   version (0x01)
 *   1      1   msg_type (0x80 PUBLIC_SIGNED)
 *   2     16   msg_id
 *  18      8   created_at_ms (u64 BE)
 *  26     32   sender_ed25519_pk
 *  58      1   callsign_len (3..13)
 *  59      N   callsign (uppercase ASCII)
 *  59+N    2   text_len (u16 BE, 1..200)
 *  +T          text (UTF-8)
 *  +64         ed25519_sig (detached, 64 B)
 * ```
 */
object AmateurRadioPublicCodec {
    const val PUBLIC_MSG_TYPE: Int = 0x80
    const val PUBLIC_VERSION: Int = 0x01
    const val MAX_PUBLIC_TEXT_BYTES: Int = 200
    /**
     * Prepended only to the bytes that are signed and verified, never written into the frame, so
     * both sides must use identical bytes.
     */
    private val SIGN_DOMAIN = "welvator.v1.public.radio".toByteArray(Charsets.US_ASCII)
    /**
     * A base of 3 to 10 letters or digits plus an optional dash and one or two digits, so any
     * match is 3 to 13 ASCII bytes, the range decode accepts for callsign_len.
     */
    private val CALLSIGN_REGEX = Regex("^[A-Z0-9]{3,10}(-[0-9]{1,2})?$")

    /**
     * Trims and uppercases before matching, so " ab1cd " passes, but the callsign put in the frame
     * must be normalized separately.
     */
    fun isValidAmateurCallsign(callsign: String): Boolean =
        CALLSIGN_REGEX.matches(callsign.trim().uppercase())

    /**
     * Builds + signs a public amateur-radio frame. Throws if [callsign] is not a valid
     * licensed callsign, or [plaintext] is not 1..200 UTF-8 bytes.
     */
    suspend fun createAndSign(
        crypto: CryptoBackend,
        keyStore: KeyStore,
        callsign: String,
        plaintext: String,
        createdAtMs: Long,
        msgIdOverride: Bytes? = null,
    ): ByteArray {
        val normalized = callsign.trim().uppercase()
        require(isValidAmateurCallsign(normalized)) {
            "Valid licensed amateur radio callsign is required to transmit in public mode: '$callsign'"
        }
        val text = plaintext.toByteArray(Charsets.UTF_8)
        require(text.size in 1..MAX_PUBLIC_TEXT_BYTES) { "Public radio plaintext must be 1..200 UTF-8 bytes" }
        val callsignBytes = normalized.toByteArray(Charsets.US_ASCII)
        val msgId = msgIdOverride ?: Bytes.copyOf(crypto.randomBytes(16))
        val identity = keyStore.getOrCreateIdentity()

        // Capacity is the exact sum of the fields; callsign "AB1CD" (5 bytes) with 10 text bytes
        // gives 59 + 5 + 2 + 10 = 76, then 140 with the signature.
        val unsigned = ByteBuffer.allocate(
            1 + 1 + 16 + 8 + 32 + 1 + callsignBytes.size + 2 + text.size,
        ).order(ByteOrder.BIG_ENDIAN).apply {
            put(PUBLIC_VERSION.toByte())
            put(PUBLIC_MSG_TYPE.toByte())
            put(msgId.toByteArray())
            putLong(createdAtMs)
            put(identity.ed25519PublicKey.toByteArray())
            // Fits one byte because a valid callsign is at most 13 bytes, and the text length of
            // at most 200 fits the u16.
            put(callsignBytes.size.toByte())
            put(callsignBytes)
            putShort(text.size.toShort())
            put(text)
        }.array()

        // Signs SIGN_DOMAIN followed by the unsigned bytes, exactly what decodeAndVerify passes to
        // the verifier.
        val sig = keyStore.signCanonicalBytes(Bytes.copyOf(SIGN_DOMAIN + unsigned)).toByteArray()
        return unsigned + sig
    }

    /** Decodes + verifies a public frame. Throws on encrypted frames or invalid signatures. */
    fun decodeAndVerify(crypto: CryptoBackend, rawFrame: ByteArray): PublicSignedRadioMessage {
        rejectEncryptedFrame(rawFrame)
        // The fixed fields total 125 bytes (59 header, 2 text length, 64 signature), so a frame no
        // longer than that cannot hold a callsign and text.
        require(rawFrame.size > 125) { "Truncated public radio message" }
        val unsigned = rawFrame.copyOfRange(0, rawFrame.size - 64)
        val sig = rawFrame.copyOfRange(rawFrame.size - 64, rawFrame.size)
        val buf = ByteBuffer.wrap(unsigned).order(ByteOrder.BIG_ENDIAN)
        val version = buf.get().toInt() and 0xff
        val msgType = buf.get().toInt() and 0xff
        require(version == PUBLIC_VERSION && msgType == PUBLIC_MSG_TYPE) { "Invalid public radio header" }
        val msgIdBytes = ByteArray(16); buf.get(msgIdBytes)
        val createdAtMs = buf.getLong()
        val senderPk = ByteArray(32); buf.get(senderPk)
        val callsignLen = buf.get().toInt() and 0xff
        // Requiring two bytes beyond the callsign ensures the text_len read below stays inside the
        // buffer.
        require(callsignLen in 3..13 && buf.remaining() >= callsignLen + 2) { "Invalid callsign length" }
        val callsignBytes = ByteArray(callsignLen); buf.get(callsignBytes)
        val callsign = String(callsignBytes, Charsets.US_ASCII)
        require(isValidAmateurCallsign(callsign)) { "Invalid callsign in public radio message" }
        val textLen = buf.short.toInt() and 0xffff
        // Remaining must equal textLen exactly, so any extra bytes before the signature are
        // rejected.
        require(textLen in 1..MAX_PUBLIC_TEXT_BYTES && buf.remaining() == textLen) { "Invalid public text length" }
        val textBytes = ByteArray(textLen); buf.get(textBytes)
        val plaintext = String(textBytes, Charsets.UTF_8)

        // Verified against the sender key carried in the frame, over the same domain-prefixed
        // bytes.
        val signed = crypto.ed25519VerifyDetached(sig, SIGN_DOMAIN + unsigned, senderPk)
        require(signed) { "Invalid Ed25519 signature on public radio message" }

        return PublicSignedRadioMessage(Bytes.copyOf(msgIdBytes), callsign, createdAtMs, Bytes.copyOf(senderPk), plaintext, Bytes.copyOf(sig))
    }

    /**
     * Rejects any WelvaTor encrypted envelope (byte 1 = `0x20`, byte 2 = `0x01` or `0x02`)
     * and any frame whose byte 1 is not PUBLIC_SIGNED at the radio framing boundary.
     */
    fun rejectEncryptedFrame(rawFrame: ByteArray) {
        if (rawFrame.size < 3) {
            throw EncryptedPayloadForbiddenInPublicModeException("Frame too short to be a valid public radio frame")
        }
        // Byte 1 is msg_type in the public layout, while an encrypted envelope carries 0x20 there
        // and its own type in byte 2.
        val publicMsgType = rawFrame[1].toInt() and 0xff
        val msgType = rawFrame[2].toInt() and 0xff
        val isEncryptedEnvelope = publicMsgType == 0x20 && (msgType == 0x01 || msgType == 0x02)
        if (isEncryptedEnvelope) {
            throw EncryptedPayloadForbiddenInPublicModeException(
                "Refused encrypted WelvaTor envelope (msg_type=0x${msgType.toString(16)}) on public adapter",
            )
        }
        if (publicMsgType != PUBLIC_MSG_TYPE) {
            throw EncryptedPayloadForbiddenInPublicModeException(
                "Public radio accepts only PUBLIC_SIGNED (0x80); rejected 0x${publicMsgType.toString(16)}",
            )
        }
    }
}
