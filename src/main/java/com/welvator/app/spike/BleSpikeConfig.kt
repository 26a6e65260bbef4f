package com.welvator.app.spike

import com.welvator.app.service.WelvaTorPermissions
import com.welvator.transport.ble.BleMeshTransportModule
import java.nio.ByteBuffer
import java.util.UUID

/** UUIDs, permissions and the ping frame format of the BLE feasibility spike. */
object BleSpikeConfig {
    val SPIKE_SERVICE_UUID: UUID = UUID.fromString("0000f1c0-0000-1000-8000-00805f9b34fb")
    val SPIKE_TX_CHAR_UUID: UUID = UUID.fromString("0000f1c1-0000-1000-8000-00805f9b34fb")
    val SPIKE_RX_CHAR_UUID: UUID = UUID.fromString("0000f1c2-0000-1000-8000-00805f9b34fb")
    val CCCD_UUID: UUID = BleMeshTransportModule.CCCD_UUID

    /** Ping sizes: one default-MTU write (20 B) up to the mesh's largest frame. */
    val TEST_PAYLOAD_SIZES: List<Int> = listOf(20, 100, 244, 480)

    /** Test frame: 2-byte magic, 4-byte big-endian sequence, then filler up to the asked size. */
    private val MAGIC = byteArrayOf(0x53, 0x50)
    private const val HEADER_BYTES = 6

    fun requiredPermissionsForApi(apiLevel: Int): List<String> = WelvaTorPermissions.meshPermissionsForApi(apiLevel)

    fun buildTestFrame(sequence: Int, payloadSizeBytes: Int): ByteArray {
        val frame = ByteArray(payloadSizeBytes.coerceAtLeast(HEADER_BYTES))
        ByteBuffer.wrap(frame).put(MAGIC).putInt(sequence)
        for (i in HEADER_BYTES until frame.size) frame[i] = i.toByte()
        return frame
    }

    /** The sequence of a frame built by [buildTestFrame], or null for any other bytes. */
    fun parseTestFrameSequence(frame: ByteArray): Int? {
        if (frame.size < HEADER_BYTES || frame[0] != MAGIC[0] || frame[1] != MAGIC[1]) return null
        return ByteBuffer.wrap(frame, 2, 4).int
    }
}
