package com.welvator.transport.audio

/**
 * Local speaker and microphone readiness for the ultrasonic hop.
 */
data class AudioCalibrationStatus(
    val isCalibrated: Boolean = false,
    val volumeFraction: Float = 0f,
    val noiseFloor: AudioNoiseFloor = AudioNoiseFloor.UNKNOWN,
    val micPermissionGranted: Boolean = false,
) {
    fun isVolumeAdequate(): Boolean = volumeFraction >= MIN_VOLUME_FRACTION

    companion object {
        const val MIN_VOLUME_FRACTION = 0.5f
    }
}
