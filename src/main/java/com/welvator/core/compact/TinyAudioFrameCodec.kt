/*
 * Converts TinyAudioFrame to and from a byte layout: magic byte, type code, 4-byte short id,
 * payload length, payload, then a big-endian CRC-16 over all bytes before it. encode builds that
 * body first and appends the CRC. decode checks size, CRC, magic and length in that order, then
 * rebuilds the frame, whose own init checks run again.
 */
package com.welvator.core.compact

import com.welvator.core.store.Bytes

import java.nio.ByteBuffer
import java.nio.ByteOrder

object TinyAudioFrameCodec {
    private const val MAGIC = 0xA4.toByte()

    fun encode(frame: TinyAudioFrame): ByteArray {
        val payload = frame.payload.toByteArray()
        // The 7 header bytes are magic, type, four id bytes and length. The payload size fits one
        // byte because TinyAudioFrame caps it at 48.
        val body = ByteBuffer.allocate(7 + payload.size)
            .order(ByteOrder.BIG_ENDIAN)
            .put(MAGIC)
            .put(frame.type.code.toByte())
            .put(frame.shortMsgId.toByteArray())
            .put(payload.size.toByte())
            .put(payload)
            .array()
        val crc = crc16Ccitt(body)
        return ByteBuffer.allocate(body.size + 2)
            .order(ByteOrder.BIG_ENDIAN)
            .put(body)
            .putShort(crc.toShort())
            .array()
    }

    fun decode(raw: ByteArray): TinyAudioFrame {
        // The smallest frame is 10 bytes: 7 header bytes, 1 payload byte and 2 CRC bytes.
        require(raw.size in 10..TinyAudioFrame.MAX_FRAME_BYTES) {
            "Invalid tiny audio frame size: ${raw.size}"
        }
        val body = raw.copyOfRange(0, raw.size - 2)
        val expectedCrc = ((raw[raw.size - 2].toInt() and 0xFF) shl 8) or (raw[raw.size - 1].toInt() and 0xFF)
        require(crc16Ccitt(body) == expectedCrc) { "Tiny audio CRC-16 mismatch" }
        require(body[0] == MAGIC) { "Invalid tiny audio magic" }

        // fromCode throws IllegalArgumentException for unknown codes, the same exception as the
        // require checks.
        val type = TinyAudioFrameType.fromCode(body[1].toInt() and 0xFF)
        val shortId = Bytes.copyOf(body.copyOfRange(2, 6))
        val payloadLen = body[6].toInt() and 0xFF
        // The length byte must match the body exactly, so extra trailing bytes are rejected too.
        require(payloadLen in 1..TinyAudioFrame.MAX_PAYLOAD_BYTES && body.size == payloadLen + 7) {
            "Invalid tiny audio length"
        }
        val payload = Bytes.copyOf(body.copyOfRange(7, 7 + payloadLen))
        return TinyAudioFrame(type, shortId, payload)
    }

    fun crc16Ccitt(data: ByteArray): Int {
        // CRC-16/CCITT with start value 0xFFFF, polynomial 0x1021 and no final xor. Masking with
        // 0xFFFF keeps the value to 16 bits.
        var crc = 0xFFFF
        data.forEach { b ->
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) {
                crc = if ((crc and 0x8000) != 0) ((crc shl 1) xor 0x1021) and 0xFFFF else (crc shl 1) and 0xFFFF
            }
        }
        return crc
    }
}
