/*
 * Rejects payloads that are empty, too large, or sent while the latest calibration looks unusable,
 * and passes the rest to an injected UltrasonicModemBridge with a bounded number of attempts.
 * Calibration is held in a MutableStateFlow that updateCalibration overwrites and callers can
 * observe through calibration. sendTinyPayload reads it once per call, so an update only affects
 * sends that start afterwards.
 */
package com.welvator.transport.audio

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Experimental ultrasonic adapter for a last-resort control channel.
 *
 * Objective:
 * - tiny payloads only (<=64B), targeted for ~50B benchmark payloads.
 */
class UltrasonicAudioAdapter(
    private val modemBridge: UltrasonicModemBridge,
    private val maxRetries: Int = DEFAULT_MAX_RETRIES
) {

    companion object {
        const val TRANSPORT_ID = "audio-ultrasonic"

        const val MAX_TINY_PAYLOAD_BYTES = 64

        const val TARGET_BENCHMARK_BYTES = 50

        const val DEFAULT_MAX_RETRIES = 3
    }

    private val _calibration = MutableStateFlow(AudioCalibrationStatus())
    val calibration: StateFlow<AudioCalibrationStatus> = _calibration.asStateFlow()

    fun updateCalibration(
        volumeFraction: Float,
        noiseFloor: AudioNoiseFloor,
        micPermissionGranted: Boolean
    ) {
        // Replaces the whole status, always passing true as the first argument; the volume is
        // clamped, so 1.3 becomes 1.0 and -0.2 becomes 0.0.
        _calibration.value = AudioCalibrationStatus(
            true,
            volumeFraction.coerceIn(0f, 1f),
            noiseFloor,
            micPermissionGranted
        )
    }

    /**
     * Send a tiny burst over ultrasonic FSK modem bridge, if local calibration suggests usability.
     */
    suspend fun sendTinyPayload(payload: ByteArray): AudioSendResult {
        val cal = _calibration.value
        // Checks run in this order and the first failing one sets the message, so an oversized
        // payload is rejected before calibration is looked at.
        return when {
            payload.isEmpty() -> AudioSendResult.Rejected("Audio payload must not be empty")
            payload.size > MAX_TINY_PAYLOAD_BYTES ->
                AudioSendResult.Rejected("Payload ${payload.size}B exceeds ultrasonic cap ($MAX_TINY_PAYLOAD_BYTES B)")
            !cal.isVolumeAdequate() ->
                AudioSendResult.Rejected("Speaker volume too low for ultrasonic hop (increase to >= 50%)")
            cal.noiseFloor == AudioNoiseFloor.TOO_NOISY ->
                AudioSendResult.Rejected("Environment too noisy for experimental ultrasonic hop")
            else -> {
                // Sends a copy, so later changes to the caller's array cannot alter the bytes
                // being retried.
                val frame = payload.copyOf()
                transmitWithRetries(frame)
            }
        }
    }

    /**
     * Tries the modem bridge up to [maxRetries] times; on success reports the attempt number that succeeded.
     */
    private suspend fun transmitWithRetries(payload: ByteArray): AudioSendResult {
        // Zero means no attempt succeeded, since attempts are numbered from 1; if maxRetries is 0
        // or less the loop never runs and the result is Rejected.
        var succeededAttempt = 0
        for (attempt in 1..maxRetries) {
            if (modemBridge.emitTonePayload(payload)) {
                succeededAttempt = attempt
                break
            }
        }
        return if (succeededAttempt > 0) {
            AudioSendResult.Transmitted(succeededAttempt)
        } else {
            AudioSendResult.Rejected("Ultrasonic tone transmit failed after $maxRetries attempts")
        }
    }
}
