/*
 * Runs one seven-second ultrasonic listen, feeds the measured noise floor back into the adapter's
 * calibration, and writes progress and the decoded result to shared status.
 */
package com.welvator.app.ui.screens

import androidx.compose.runtime.MutableState
import com.welvator.transport.audio.AndroidUltrasonicAudioModem
import com.welvator.transport.audio.UltrasonicAudioAdapter

internal class MicPermissionDecoder(
    private val modem: AndroidUltrasonicAudioModem,
    private val adapter: UltrasonicAudioAdapter,
    private val audioStatus: MutableState<String>,
) {
    suspend fun listen() {
        // Set before the suspending listen, so the UI shows this text for the whole wait.
        audioStatus.value = "Listening 7s for ultrasonic ping..."
        val (floor, frame) = modem.listenAndDecode(durationMs = 7_000L)
        // Permission is passed as true without checking, so callers must already hold it.
        adapter.updateCalibration(
            volumeFraction = modem.currentMediaVolumeFraction(),
            noiseFloor = floor,
            micPermissionGranted = true,
        )
        audioStatus.value = formatDecodedUltrasonic(frame, floor.name)
    }
}
