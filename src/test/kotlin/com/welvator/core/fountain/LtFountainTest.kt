/*
 * Encodes a 5,000-byte payload into LT fountain frames with 400-byte blocks, then passes each
 * frame through its byte encoding before decoding. This stops as soon as the decoder returns the
 * rebuilt payload.
 */
package com.welvator.core.fountain

import com.welvator.app.data.crypto.LazySodiumAndroidBackend
import org.junit.Assert.assertArrayEquals
import org.junit.Test

class LtFountainTest {
    private val crypto = LazySodiumAndroidBackend()

    @Test
    fun framesThroughTheWireFormatRebuildThePayload() {
        val payload = crypto.randomBytes(5_000)
        val encoder = LtFountainEncoder(crypto, payload, blockSize = 400)
        val decoder = LtFountainDecoder(crypto)
        var result: ByteArray? = null
        var index = 0
        // 5,000 / 400 gives 13 source blocks. The cap of 200 frames only bounds the loop; the
        // assertion then fails on a null result.
        while (result == null && index < 200) {
            val wire = encoder.generateFrame(index++).encodeBytes()
            result = decoder.addFrame(FountainFrame.decodeBytes(wire))
        }
        assertArrayEquals(payload, result)
    }
}
