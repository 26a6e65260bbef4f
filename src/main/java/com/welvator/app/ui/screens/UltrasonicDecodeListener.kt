/*
 * Performs a single seven-second ultrasonic decode, then updates adapter calibration with current
 * volume and the measured floor before publishing a formatted result.
 */
package com.welvator.app.ui.screens

import androidx.compose.runtime.MutableState
import com.welvator.transport.audio.AndroidUltrasonicAudioModem
import com.welvator.transport.audio.UltrasonicAudioAdapter

internal class UltrasonicDecodeListener(
    private val modem: AndroidUltrasonicAudioModem,
    private val adapter: UltrasonicAudioAdapter,
    private val audioStatus: MutableState<String>,
) {
    suspend fun listen() {
        audioStatus.value = "Listening 7s for ultrasonic ping..."
        // Suspends for the listen window; the status string stays unchanged meanwhile.
        val (floor, frame) = modem.listenAndDecode(durationMs = 7_000L)
        // Mic permission is reported as granted unchecked; listen() assumes it is held.
        adapter.updateCalibration(
            volumeFraction = modem.currentMediaVolumeFraction(),
            noiseFloor = floor,
            micPermissionGranted = true,
        )
        audioStatus.value = formatDecodedUltrasonic(frame, floor.name)
    }
}
