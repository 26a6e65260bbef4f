/*
 * Names the one-byte frame type codes. fromCode throws IllegalArgumentException for any code
 * outside 0x01 to 0x03.
 */
package com.welvator.core.compact

enum class TinyAudioFrameType(val code: Int) {
    PING(0x01),
    FINGERPRINT(0x02),
    SHORT_TEXT(0x03);

    companion object {
        fun fromCode(code: Int): TinyAudioFrameType {
            return entries.firstOrNull { it.code == code }
                ?: throw IllegalArgumentException("Unknown tiny audio type: $code")
        }
    }
}
