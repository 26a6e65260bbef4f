/*
 * Represents one chunk of a transfer shown as an animated QR sequence, converted to and from a
 * single pipe-separated text line. encodeToQrText writes seven fields in order: the prefix,
 * transfer id, total length, expected hash, frame index, minimum frame count and the payload as
 * unpadded URL-safe Base64. decodeFromQrText splits on the same separator in the same order and
 * returns null for any malformed field. Equality and hashing look at the payload bytes' content.
 */
package com.welvator.transport.qr

import java.util.Base64

data class AnimatedQrFrame(
    val transferId: String,
    val totalLengthBytes: Int,
    val expectedHashHex: String,
    val frameIndex: Int,
    val minRequiredFrames: Int,
    val payloadBytes: ByteArray
) {
    fun encodeToQrText(): String {
        // The URL-safe alphabet without padding uses no + / or = characters, and none of its
        // characters is the | separator.
        val encodedPayload: String = Base64.getUrlEncoder().withoutPadding().encodeToString(payloadBytes)
        return listOf(
            QR_FRAME_PREFIX,
            transferId,
            totalLengthBytes.toString(),
            expectedHashHex,
            frameIndex.toString(),
            minRequiredFrames.toString(),
            encodedPayload
        ).joinToString("|")
    }

    // Payload bytes are compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is AnimatedQrFrame) {
            return false
        }
        return transferId == other.transferId &&
            totalLengthBytes == other.totalLengthBytes &&
            expectedHashHex == other.expectedHashHex &&
            frameIndex == other.frameIndex &&
            minRequiredFrames == other.minRequiredFrames &&
            payloadBytes.contentEquals(other.payloadBytes)
    }

    /**
     * Uses contentHashCode so that frames that are equal under equals also share a hash.
     */
    override fun hashCode(): Int {
        var result: Int = transferId.hashCode()
        result = 31 * result + totalLengthBytes
        result = 31 * result + expectedHashHex.hashCode()
        result = 31 * result + frameIndex
        result = 31 * result + minRequiredFrames
        result = 31 * result + payloadBytes.contentHashCode()
        return result
    }

    companion object {
        const val QR_FRAME_PREFIX: String = "OMQR1"
        const val MIN_FRAME_BYTES: Int = 300
        const val MAX_FRAME_BYTES: Int = 600
        const val MAX_TRANSFER_BYTES: Int = 16 * 1024

        fun decodeFromQrText(text: String): AnimatedQrFrame? {
            // Only text with exactly six separators gives seven parts; an extra or missing |
            // yields null.
            val parts: List<String> = text.trim().split('|')
            if (parts.size != 7 || parts[0] != QR_FRAME_PREFIX) {
                return null
            }

            // The length must fall in 1..16384, so "0" and "20000" both return null.
            val totalLengthBytes: Int = parts[2].toIntOrNull()?.takeIf { it in 1..MAX_TRANSFER_BYTES } ?: return null
            val frameIndex: Int = parts[4].toIntOrNull()?.takeIf { it >= 0 } ?: return null
            val minRequiredFrames: Int = parts[5].toIntOrNull()?.takeIf { it >= 1 } ?: return null
            // An invalid Base64 string throws, and runCatching turns that into null; an empty
            // decoded payload is rejected too.
            val payloadBytes: ByteArray = runCatching { Base64.getUrlDecoder().decode(parts[6]) }
                .getOrNull()
                ?.takeIf { it.isNotEmpty() }
                ?: return null

            return AnimatedQrFrame(
                transferId = parts[1],
                totalLengthBytes = totalLengthBytes,
                expectedHashHex = parts[3],
                frameIndex = frameIndex,
                minRequiredFrames = minRequiredFrames,
                payloadBytes = payloadBytes
            )
        }
    }
}
