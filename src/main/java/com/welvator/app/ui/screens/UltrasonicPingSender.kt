/*
 * Builds a tiny fingerprint frame from the local identity, refreshes the adapter's calibration,
 * sends the frame, and turns the send result into a status string. Calibration is updated right
 * before the send, so the adapter checks the frame against current volume and permission.
 */
package com.welvator.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.welvator.app.WelvaTorServiceLocator
import com.welvator.core.compact.TinyAudioFrame
import com.welvator.core.compact.TinyAudioFrameCodec
import com.welvator.core.compact.TinyAudioFrameType
import com.welvator.core.store.Bytes
import com.welvator.transport.audio.AndroidUltrasonicAudioModem
import com.welvator.transport.audio.AudioCalibrationStatus
import com.welvator.transport.audio.AudioSendResult
import com.welvator.transport.audio.UltrasonicAudioAdapter

internal class UltrasonicPingSender(
    private val adapter: UltrasonicAudioAdapter,
    private val modem: AndroidUltrasonicAudioModem,
    private val calibration: State<AudioCalibrationStatus>,
    private val audioStatus: MutableState<String>,
) {
    suspend fun send() {
        // Keeps at most 23 fingerprint characters, so "FP:" plus that is at most 26 characters. A
        // fixed fallback is used when there is no identity or fingerprint.
        val fp = WelvaTorServiceLocator.service.localIdentity.value
            ?.fingerprint?.take(23) ?: "WELVATOR-PING"
        val frame = TinyAudioFrameCodec.encode(
            TinyAudioFrame(
                type = TinyAudioFrameType.FINGERPRINT,
                shortMsgId = Bytes.copyOf(byteArrayOf(0x01, 0x02, 0x03, 0x04)),
                payload = Bytes.copyOf("FP:$fp".toByteArray(Charsets.UTF_8)),
            ),
        )
        // Unlike the listeners, permission is checked live and the noise floor is the last known
        // value.
        adapter.updateCalibration(
            volumeFraction = modem.currentMediaVolumeFraction(),
            noiseFloor = calibration.value.noiseFloor,
            micPermissionGranted = modem.hasRecordAudioPermission(),
        )
        val result = adapter.sendTinyPayload(frame)
        audioStatus.value = when (result) {
            is AudioSendResult.Transmitted -> "Emitted ${frame.size}B ultrasonic ping"
            is AudioSendResult.Rejected -> "Rejected: ${result.reason}"
        }
    }
}
