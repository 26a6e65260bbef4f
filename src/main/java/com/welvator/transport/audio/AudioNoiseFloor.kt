package com.welvator.transport.audio

import kotlin.math.log10

/**
 * Ambient noise level heard by the microphone, graded from the quietest stretch of a capture.
 */
enum class AudioNoiseFloor {
    UNKNOWN,
    QUIET,
    MODERATE,
    TOO_NOISY;

    companion object {
        private const val QUIET_BELOW_DBFS = -45.0
        private const val MODERATE_BELOW_DBFS = -25.0

        /** Grades an RMS level on the -1..1 scale of UltrasonicFskModem.measureNoiseRms. */
        fun fromRms(rms: Float): AudioNoiseFloor {
            val dbfs = if (rms <= 0f) Double.NEGATIVE_INFINITY else 20.0 * log10(rms.toDouble())
            return when {
                dbfs < QUIET_BELOW_DBFS -> QUIET
                dbfs < MODERATE_BELOW_DBFS -> MODERATE
                else -> TOO_NOISY
            }
        }
    }
}
