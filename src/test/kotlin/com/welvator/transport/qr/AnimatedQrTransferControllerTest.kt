/*
 * Tests the animated QR transfer. A payload is encoded into QR frames with added repair frames,
 * and the controller rebuilds it from scanned text while rejecting oversized transfers and streams
 * whose payload fails the announced hash.
 */
package com.welvator.transport.qr

import com.welvator.app.data.crypto.LazySodiumAndroidBackend
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AnimatedQrTransferControllerTest {
    private val crypto = LazySodiumAndroidBackend()

    @Test
    fun framesOverTheSizeCapOrFailingTheHashAreNotAccepted() {
        val payload = crypto.randomBytes(1_000)
        // In 320-byte blocks, 1,000 bytes spans four blocks (3 × 320 + 40), and four repair frames
        // are added.
        val frames = AnimatedQrTransferController.encodePayloadToQrFrames(crypto, payload, blockSize = 320, repairFrameCount = 4)

        // A length one byte over MAX_TRANSFER_BYTES makes decoding return null.
        val oversized = frames[0].copy(totalLengthBytes = AnimatedQrFrame.MAX_TRANSFER_BYTES + 1)
        assertNull(AnimatedQrFrame.decodeFromQrText(oversized.encodeToQrText()))

        // A stream announcing another hash never completes, though every frame decodes.
        val wrongHash = AnimatedQrTransferController(AnimatedQrTransferController.coreFountainDecoderBridge(crypto))
        frames.forEach { assertNull(wrongHash.onScannedQrText(it.copy(expectedHashHex = "00".repeat(32)).encodeToQrText())) }
        // Every frame still counts as a unique received frame, although none of them completes the
        // transfer.
        assertEquals(frames.size, wrongHash.progress.value.receivedUniqueFrames)

        // Dropping two source frames is recovered from the repair frames.
        val controller = AnimatedQrTransferController(AnimatedQrTransferController.coreFountainDecoderBridge(crypto))
        // firstNotNullOfOrNull stops at the first scan that returns the rebuilt payload.
        val rebuilt = frames.filterIndexed { i, _ -> i != 0 && i != 2 }
            .firstNotNullOfOrNull { controller.onScannedQrText(it.encodeToQrText()) }
        assertArrayEquals(payload, rebuilt)
    }
}
