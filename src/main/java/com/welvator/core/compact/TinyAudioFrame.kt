/*
 * Holds one tiny audio frame and checks it when built, so the codec only ever sees a 4-byte id and
 * 1 to 48 payload bytes.
 */
package com.welvator.core.compact

import com.welvator.core.store.Bytes

data class TinyAudioFrame(
    val type: TinyAudioFrameType,
    val shortMsgId: Bytes,
    val payload: Bytes
) {
    init {
        require(shortMsgId.size == 4) { "shortMsgId must be 4 bytes" }
        require(payload.size in 1..MAX_PAYLOAD_BYTES) { "Tiny audio payload must be 1..48 bytes" }
    }

    companion object {
        const val MAX_PAYLOAD_BYTES = 48
        /**
         * Made up of 48 payload bytes, 7 header bytes and 2 CRC bytes.
         */
        const val MAX_FRAME_BYTES = 57
    }
}
