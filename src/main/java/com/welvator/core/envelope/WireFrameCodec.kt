/*
 * Converts between encrypted blobs and a big-endian frame format made of a fixed 32-byte header,
 * an optional header extension running up to headerLen, and a fragment payload.
 * fragmentEncryptedBlob slices a blob and frames each slice through encode. parseAndValidate reads
 * the header from fixed offsets, sends version 1 to strict checks, and sends higher versions to a
 * relay-only forward-compatible path. decrementTtlForRelay and computeDedupeContentDigest work on
 * raw frame bytes, so they rely on the offsets encode writes: flags at 3, ttl at 4, and payload
 * length at 28..29. The object holds no state.
 */
package com.welvator.core.envelope

import com.welvator.core.crypto.CryptoBackend
import com.welvator.core.store.Bytes
import java.nio.ByteBuffer
import java.nio.ByteOrder

object WireFrameCodec {

    fun encode(
        header: WireHeader,
        totalEncryptedLen: Int,
        fragPayload: ByteArray,
        headerExt: ByteArray = byteArrayOf(),
    ): ByteArray {
        // msgId fills bytes 8..23, and any other size would shift the expiry and length fields
        // that follow it.
        require(header.msgId.size == 16) { "msgId must be 16 bytes" }
        // The header length byte has to describe the 32 fixed bytes plus the extension, or a
        // reader would split header and payload at the wrong offset.
        require(header.headerLen == 32 + headerExt.size) { "headerLen must equal 32 + headerExt.size" }
        val buf = ByteBuffer.allocate(header.headerLen + fragPayload.size).order(ByteOrder.BIG_ENDIAN)
        // Each one-byte field keeps only its low 8 bits, and the parser reads it back as unsigned
        // 0..255.
        buf.put(header.version.toByte())
        buf.put(header.headerLen.toByte())
        buf.put(header.msgType.toByte())
        buf.put(header.flags.toByte())
        buf.put(header.ttl.toByte())
        buf.put(header.fragIndex.toByte())
        buf.put(header.fragTotal.toByte())
        buf.put(header.reserved.toByte())
        buf.put(header.msgId.toByteArray())
        // Four bytes at offset 24; values up to 0xFFFFFFFF round-trip because the parser masks
        // them back into an unsigned long.
        buf.putInt(header.relayExpirySec.toInt())
        // Bytes 28..29 hold this fragment's payload length and bytes 30..31 hold the whole blob's
        // length.
        buf.putShort(fragPayload.size.toShort())
        buf.putShort(totalEncryptedLen.toShort())
        // The extension sits between offset 32 and headerLen, ahead of the payload.
        if (headerExt.isNotEmpty()) buf.put(headerExt)
        buf.put(fragPayload)
        return buf.array()
    }

    /**
     * Parses the fixed 32-byte header and validates the frame. Version 1 frames go through
     * the strict v1 validator; higher versions are accepted only when they keep the v1
     * field layout and bounds, and are otherwise rejected as UNSUPPORTED_VERSION.
     */
    fun parseAndValidate(
        frame: ByteArray,
        nowWallSec: Long,
        maxFragPayloadBytes: Int = 448,
    ): ParsedWireFrame {
        // Anything shorter than the fixed header cannot be read at all.
        if (frame.size < 32) throw ProtocolException(ProtocolError.MALFORMED_FRAME)
        val buf = ByteBuffer.wrap(frame).order(ByteOrder.BIG_ENDIAN)
        // Masking reads each byte as unsigned, so 0xFF gives 255 rather than -1.
        val version = buf.get().toInt() and 0xFF
        val headerLen = buf.get().toInt() and 0xFF
        val msgType = buf.get().toInt() and 0xFF
        val flags = buf.get().toInt() and 0xFF
        val ttl = buf.get().toInt() and 0xFF
        val fragIndex = buf.get().toInt() and 0xFF
        val fragTotal = buf.get().toInt() and 0xFF
        val reserved = buf.get().toInt() and 0xFF
        val msgIdBytes = ByteArray(16).also { buf.get(it) }
        // Masking gives an unsigned 32-bit value, so bytes FF FF FF FF yield 4294967295.
        val relayExpirySec = buf.int.toLong() and 0xFFFF_FFFFL
        val payloadLen = buf.short.toInt() and 0xFFFF
        val totalEncryptedLen = buf.short.toInt() and 0xFFFF

        if (version == 0) throw ProtocolException(ProtocolError.UNSUPPORTED_VERSION)
        val header = WireHeader(
            version = version,
            headerLen = headerLen,
            msgType = msgType,
            flags = flags,
            ttl = ttl,
            fragIndex = fragIndex,
            fragTotal = fragTotal,
            reserved = reserved,
            msgId = Bytes.copyOf(msgIdBytes),
            relayExpirySec = relayExpirySec,
        )

        // Versions 2..255 return from here, and the result is marked relay-only.
        if (version > 1) {
            return validateForwardCompat(frame, header, payloadLen, totalEncryptedLen, nowWallSec, maxFragPayloadBytes)
        }

        // Strict v1 validation.
        validateV1(frame, header, payloadLen, totalEncryptedLen, nowWallSec, maxFragPayloadBytes)
        // v1 requires headerLen 32, so the extension is empty and the payload starts at offset 32.
        return ParsedWireFrame(
            header = header,
            payloadLen = payloadLen,
            totalEncryptedLen = totalEncryptedLen,
            headerExt = Bytes.copyOf(byteArrayOf()),
            fragPayload = Bytes.copyOf(frame.copyOfRange(headerLen, frame.size)),
            forwardCompatRelayOnly = false,
            rawBytes = Bytes.copyOf(frame),
        )
    }

    /**
     * Every failed layout check reports UNSUPPORTED_VERSION. Unlike v1, reserved is not checked,
     * flag bits other than bit 0 may be set, any msgType except 0x00 and 0x80 passes, and
     * totalEncryptedLen only has to fall in 1..4608.
     */
    private fun validateForwardCompat(
        frame: ByteArray,
        header: WireHeader,
        payloadLen: Int,
        totalEncryptedLen: Int,
        nowWallSec: Long,
        maxFragPayloadBytes: Int,
    ): ParsedWireFrame {
        // Fields were read from the v1 offsets; accept only with flag bit 0 set and v1 bounds holding.
        val ok =
            (header.flags and 1) == 1 &&
                header.headerLen in 32..64 &&
                frame.size == header.headerLen + payloadLen &&
                payloadLen in 1..maxFragPayloadBytes &&
                totalEncryptedLen in 1..4608 &&
                header.fragTotal in 1..32 &&
                header.fragIndex < header.fragTotal &&
                header.ttl <= 15 &&
                header.msgType != 0x00 &&
                header.msgType != 0x80
        if (!ok) throw ProtocolException(ProtocolError.UNSUPPORTED_VERSION)
        // Allow 300 seconds of clock skew past the relay expiry.
        if (header.relayExpirySec + 300L < nowWallSec) {
            throw ProtocolException(ProtocolError.EXPIRED)
        }
        // Header extension occupies the bytes between the fixed 32-byte header and headerLen.
        return ParsedWireFrame(
            header = header,
            payloadLen = payloadLen,
            totalEncryptedLen = totalEncryptedLen,
            headerExt = Bytes.copyOf(frame.copyOfRange(32, header.headerLen)),
            fragPayload = Bytes.copyOf(frame.copyOfRange(header.headerLen, frame.size)),
            forwardCompatRelayOnly = true,
            rawBytes = Bytes.copyOf(frame),
        )
    }

    /**
     * Checks run in order and the first failure decides the error. For example, a frame with
     * headerLen 40 and ttl 20 reports MALFORMED_FRAME.
     */
    private fun validateV1(
        frame: ByteArray,
        header: WireHeader,
        payloadLen: Int,
        totalEncryptedLen: Int,
        nowWallSec: Long,
        maxFragPayloadBytes: Int,
    ) {
        requireProto(header.headerLen == 32, ProtocolError.MALFORMED_FRAME)
        requireProto(frame.size == header.headerLen + payloadLen, ProtocolError.MALFORMED_FRAME)
        requireProto(payloadLen in 1..maxFragPayloadBytes, ProtocolError.INVALID_PAYLOAD_LEN)
        requireProto(header.reserved == 0, ProtocolError.INVALID_HEADER_FLAGS)
        // Only flag bit 0 may be set in v1.
        requireProto((header.flags and 0xFE) == 0, ProtocolError.INVALID_HEADER_FLAGS)
        requireProto(header.msgType == 0x01 || header.msgType == 0x02, ProtocolError.UNSUPPORTED_MSG_TYPE)
        requireProto(header.ttl <= 15, ProtocolError.INVALID_TTL)
        requireProto(header.fragTotal in 1..32, ProtocolError.INVALID_FRAGMENT_BOUNDS)
        requireProto(header.fragIndex < header.fragTotal, ProtocolError.INVALID_FRAGMENT_BOUNDS)
        requireProto(totalEncryptedLen in ProtocolConstants.VALID_BLOB_LENS, ProtocolError.INVALID_ENCRYPTED_LEN)
        // A single fragment must carry the entire blob, so its payload length has to equal the
        // total length.
        requireProto(header.fragTotal != 1 || payloadLen == totalEncryptedLen, ProtocolError.SINGLE_FRAG_LEN_MISMATCH)
        // Expiry allows 300 seconds of skew, so relayExpirySec 1000 is still accepted at now 1300.
        requireProto(header.relayExpirySec + 300L >= nowWallSec, ProtocolError.EXPIRED)
    }

    // Returns null when ttl would reach 0; otherwise a copy with the decremented, capped ttl.
    fun decrementTtlForRelay(frame: ByteArray, maxRelayedTtl: Int = 6): ByteArray? {
        // A frame shorter than the header is treated as ttl 0 and yields null.
        val currentTtl = if (frame.size >= 32) frame[4].toInt() and 0xFF else 0
        // Examples: ttl 7 becomes min(6, 6) = 6, ttl 15 becomes 6, ttl 3 becomes 2, and ttl 1 or 0
        // gives null.
        val newTtl = if (currentTtl >= 2) minOf(currentTtl - 1, maxRelayedTtl) else 0
        if (newTtl < 1) return null
        // The frame is copied so the caller's bytes stay unchanged.
        val mutable = frame.copyOf(frame.size)
        mutable[4] = newTtl.toByte()
        return mutable
    }

    // content_digest = sha256(header without the ttl byte and with flag bit 7 cleared || frag_payload)[0..16].
    // Frame layout: header[0..headerLen) || frag_payload.
    // headerExt may be non-empty at positions [32..headerLen).
    fun computeDedupeContentDigest(crypto: CryptoBackend, frame: ByteArray): Bytes {
        require(frame.size >= 32) { "Frame shorter than v1 header" }
        val headerLen = frame[1].toInt() and 0xFF
        val payloadLen = ((frame[28].toInt() and 0xFF) shl 8) or (frame[29].toInt() and 0xFF)
        // Both lengths come from the frame itself, and bytes beyond headerLen + payloadLen are not
        // hashed.
        require(frame.size >= headerLen + payloadLen) { "Truncated frame" }
        // The size is 31 fixed bytes (32 without the ttl byte) plus the extension plus the
        // payload. For headerLen 32 and payload 448, that is 479 bytes.
        val buf = ByteBuffer.allocate((headerLen - 32) + 31 + payloadLen).order(ByteOrder.BIG_ENDIAN)
        buf.put(frame[0])           // version
        buf.put(frame[1])           // header_len
        buf.put(frame[2])           // msg_type
        // Leaving out ttl and clearing bit 7 means copies that differ only in those fields produce
        // the same digest.
        buf.put((frame[3].toInt() and 0x7F).toByte()) // flags without bit 7
        buf.put(frame[5])           // frag_index
        buf.put(frame[6])           // frag_total
        buf.put(frame[7])           // reserved
        buf.put(frame, 8, 24)       // msg_id[16] + relay_expiry_sec[4] + payload_len[2] + total_encrypted_len[2]
        if (headerLen > 32) buf.put(frame, 32, headerLen - 32) // headerExt
        buf.put(frame, headerLen, payloadLen)
        // Only the first 16 bytes of the SHA-256 hash are kept.
        return Bytes.copyOf(crypto.sha256(buf.array()).copyOfRange(0, 16))
    }

    /**
     * Build encoded fragment frames for an already-encrypted blob; this function only
     * frames the given bytes.
     */
    fun fragmentEncryptedBlob(
        msgId: Bytes,
        msgType: Int,
        relayExpirySec: Long,
        encryptedBlob: ByteArray,
        ttl: Int = 7,
        flags: Int = 0,
        fragPayloadSize: Int = 448,
    ): List<ByteArray> {
        require(fragPayloadSize >= 1) { "fragPayloadSize must be >= 1" }
        val totalLen = encryptedBlob.size
        // Ceiling division: a 1000-byte blob with size 448 gives 3 frames carrying 448, 448 and
        // 104 bytes.
        val fragTotal = (totalLen + fragPayloadSize - 1) / fragPayloadSize
        // An empty blob gives 0 fragments and fails, and so does a blob longer than 32 *
        // fragPayloadSize.
        require(fragTotal in 1..32) { "Fragment count $fragTotal exceeds limit 32" }
        val frames = ArrayList<ByteArray>(fragTotal)
        for (idx in 0 until fragTotal) {
            val start = idx * fragPayloadSize
            val end = minOf(start + fragPayloadSize, totalLen)
            val payload = encryptedBlob.copyOfRange(start, end)
            val header = WireHeader(
                version = 1,
                headerLen = 32,
                msgType = msgType,
                flags = flags,
                ttl = ttl,
                fragIndex = idx,
                fragTotal = fragTotal,
                reserved = 0,
                msgId = msgId,
                relayExpirySec = relayExpirySec,
            )
            // Every frame carries the full blob length and uses headerLen 32 with no extension.
            frames.add(encode(header = header, totalEncryptedLen = totalLen, fragPayload = payload))
        }
        return frames
    }

}
