/*
 * Turns 1 to 64 payload bytes into 16-bit PCM using two-tone frequency-shift keying, and recovers
 * them from recorded samples. modulateToPcm16 builds a frame of preamble, length byte, payload and
 * a big-endian CRC from TinyAudioFrameCodec, preceded by a lead-in tone. demodulateFromPcm16 first
 * differences the samples and scans for the preamble, then refines the timing. It decodes each
 * byte by comparing Goertzel energies at the two frequencies, nudging the cursor as it goes, and
 * accepts the payload only when the CRC matches.
 */
package com.welvator.transport.audio

import com.welvator.core.compact.TinyAudioFrameCodec
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class UltrasonicFskModem(
    val sampleRateHz: Int = DEFAULT_SAMPLE_RATE_HZ,
    val freqZeroHz: Double = DEFAULT_FREQ_ZERO_HZ,
    val freqOneHz: Double = DEFAULT_FREQ_ONE_HZ,
    val samplesPerBit: Int = DEFAULT_SAMPLES_PER_BIT
) {
    fun modulateToPcm16(payload: ByteArray): ShortArray {
        // The length travels in one byte, and the decoder rejects lengths outside 1..64, so both
        // sides agree on this bound.
        require(payload.size in 1..64) {
            "Ultrasonic payload must be 1..64 bytes"
        }

        // CRC covers the length byte followed by the payload.
        val crcInput = ByteArray(payload.size + 1).also { input ->
            input[0] = payload.size.toByte()
            System.arraycopy(payload, 0, input, 1, payload.size)
        }
        val crc = TinyAudioFrameCodec.crc16Ccitt(crcInput)

        // Frame layout: preamble | length | payload | CRC high | CRC low
        val framedBytes = ByteArray(PREAMBLE.size + 1 + payload.size + 2).also { out ->
            System.arraycopy(PREAMBLE, 0, out, 0, PREAMBLE.size)
            var cursor = PREAMBLE.size
            out[cursor++] = payload.size.toByte()
            System.arraycopy(payload, 0, out, cursor, payload.size)
            cursor += payload.size
            // The CRC is written high byte first, and decodeTrackedPayload rebuilds it in the same
            // order.
            out[cursor++] = ((crc ushr 8) and 0xFF).toByte()
            out[cursor] = (crc and 0xFF).toByte()
        }

        // With defaults the lead-in is 44100 * 180 / 1000 = 7938 samples. A 50-byte payload makes
        // a 55-byte frame, so totalSamples = 55 * 8 * 264 + 7938 = 124098.
        val leadInSamplesCount = (sampleRateHz * LEAD_IN_MS) / 1000
        val totalSamples = framedBytes.size * 8 * samplesPerBit + leadInSamplesCount
        val pcm = ShortArray(totalSamples)
        var sampleIndex = 0
        // Phase carries over through the lead-in and every bit, so a change of frequency does not
        // make the waveform jump.
        var phase = 0.0
        var stepForFreq = (freqZeroHz * 2.0 * PI) / sampleRateHz
        repeat(leadInSamplesCount) {
            val value = sin(phase) * AMPLITUDE
            pcm[sampleIndex++] = value.toInt().coerceIn(-32767, 32767).toShort()
            phase += stepForFreq
            if (phase > 2.0 * PI) {
                phase -= 2.0 * PI
            }
        }
        for (byte in framedBytes) {
            val value = byte.toInt() and 0xFF
            // Bits are sent most significant first, matching the left shifts in decodeByteAt.
            for (bit in 7 downTo 0) {
                val isOne = ((value ushr bit) and 0x01) == 1
                val freq = if (isOne) freqOneHz else freqZeroHz
                stepForFreq = (freq * 2.0 * PI) / sampleRateHz
                repeat(samplesPerBit) { sampleInBit ->
                    val envelope = edgeEnvelope(sampleInBit, samplesPerBit)
                    val waveform = sin(phase) * envelope
                    val scaled = waveform * AMPLITUDE
                    pcm[sampleIndex++] = scaled.toInt().coerceIn(-32767, 32767).toShort()
                    phase += stepForFreq
                    if (phase > 2.0 * PI) {
                        phase -= 2.0 * PI
                    }
                }
            }
        }

        return pcm
    }

    fun demodulateFromPcm16(samples: ShortArray): ByteArray? {
        // The smallest frame is the preamble plus four bytes (12672 samples with defaults), so any
        // shorter buffer is rejected before filtering.
        if (samples.size < (PREAMBLE.size + 4) * 8 * samplesPerBit) return null
        val normalized = highPassPreEmphasis(samples)
        // Candidate starts advance by an eighth of a bit, which is 33 samples with defaults.
        val scanStep = (samplesPerBit / 8).coerceAtLeast(1)
        val minSpan = (PREAMBLE.size + 4) * 8 * samplesPerBit
        var offset = 0
        while (offset + minSpan <= normalized.size) {
            // A preamble hit that fails validation does not stop the scan; the first frame whose
            // CRC checks out is returned.
            if (matchesPreambleAt(normalized, offset)) {
                val decodedFrame = tryDecodeFrameAt(normalized, offset)
                if (decodedFrame != null) {
                    return decodedFrame
                }
            }
            offset += scanStep
        }

        return null
    }

    /**
     * Samples are scaled to about -1..1 before the root mean square, so a constant 16384 gives 0.5
     * and an empty array gives 0.
     */
    fun measureNoiseRms(samples: ShortArray): Float {
        if (samples.isEmpty()) return 0f
        var power = 0.0
        samples.forEach { sample ->
            val normalized = sample.toDouble() / 32768.0
            power += normalized * normalized
        }
        return sqrt(power / samples.size).toFloat()
    }

    /**
     * Computes out[i] = x[i] - x[i-1], with a starting previous value of 0, which removes any
     * constant offset before tone detection.
     */
    private fun highPassPreEmphasis(samples: ShortArray): DoubleArray {
        val out = DoubleArray(samples.size)
        var previous = 0.0
        for (i in samples.indices) {
            val current = samples[i].toDouble()
            out[i] = current - previous
            previous = current
        }
        return out
    }

    /**
     * Decodes the two byte slots at this offset and compares them with both preamble bytes. Near
     * the array end the Goertzel windows are shortened rather than failing.
     */
    private fun matchesPreambleAt(samples: DoubleArray, startOffset: Int): Boolean {
        val decoded0 = decodeByteAt(samples, startOffset)
        val decoded1 = decodeByteAt(samples, startOffset + samplesPerBit * 8)
        return decoded0 == (PREAMBLE[0].toInt() and 0xFF) && decoded1 == (PREAMBLE[1].toInt() and 0xFF)
    }

    private fun tryDecodeFrameAt(samples: DoubleArray, startOffset: Int): ByteArray? {
        val stableOffset = refineTimingOffset(samples, startOffset)
        val header = decodeByteAt(samples, stableOffset + PREAMBLE.size * 8 * samplesPerBit)
        // The byte after the preamble is the length, and a value outside 1..64 marks a false
        // preamble hit.
        if (header !in 1..64) return null
        val requiredSamples =
            stableOffset + (PREAMBLE.size + 1 + header + 2) * 8 * samplesPerBit + TIMING_SEARCH_RADIUS
        if (requiredSamples > samples.size) return null

        val payloadStart = stableOffset + (PREAMBLE.size + 1) * 8 * samplesPerBit
        return decodeTrackedPayload(samples, payloadStart, header)
    }

    private fun decodeTrackedPayload(
        samples: DoubleArray,
        firstPayloadOffset: Int,
        payloadLen: Int
    ): ByteArray? {
        val payload = ByteArray(payloadLen)
        var cursor = firstPayloadOffset
        for (i in payload.indices) {
            // Each byte starts one byte after the previous, possibly nudged, position, so
            // corrections add up across the payload.
            cursor = nudgeByteCursor(samples, cursor)
            payload[i] = decodeByteAt(samples, cursor).toByte()
            cursor += 8 * samplesPerBit
        }
        val crcHigh = decodeByteAt(samples, cursor)
        val crcLow = decodeByteAt(samples, cursor + 8 * samplesPerBit)
        val receivedCrc = (crcHigh shl 8) or crcLow

        val validationBytes = ByteArray(payloadLen + 1).also { bytes ->
            bytes[0] = payloadLen.toByte()
            System.arraycopy(payload, 0, bytes, 1, payloadLen)
        }
        val expectedCrc = TinyAudioFrameCodec.crc16Ccitt(validationBytes)
        // Returning null on a mismatch lets demodulateFromPcm16 keep scanning.
        return if (receivedCrc == expectedCrc) payload else null
    }

    /**
     * Tries every fourth offset within ±20 samples and keeps the one where the preamble still
     * decodes and has the highest summed byteConfidence. Any match beats the starting score of -1.
     * If nothing matches, or the clamped range is empty, the rough offset is returned.
     */
    private fun refineTimingOffset(samples: DoubleArray, roughOffset: Int): Int {
        var bestOffset = roughOffset
        var bestScore = -1.0
        val minOffset = (roughOffset - TIMING_SEARCH_RADIUS).coerceAtLeast(0)
        val maxOffset = (roughOffset + TIMING_SEARCH_RADIUS).coerceAtMost(samples.size - samplesPerBit * 16)
        for (candidate in minOffset..maxOffset step 4) {
            if (!matchesPreambleAt(samples, candidate)) continue
            val score = byteConfidence(samples, candidate) +
                byteConfidence(samples, candidate + 8 * samplesPerBit)
            if (score > bestScore) {
                bestScore = score
                bestOffset = candidate
            }
        }
        return bestOffset
    }

    // Shifts the byte cursor by a few samples when that clearly improves tone separation.
    private fun nudgeByteCursor(samples: DoubleArray, cursor: Int): Int {
        var bestOffset = cursor
        var bestScore = byteConfidence(samples, cursor)
        for (delta in listOf(-3, 3)) {
            val candidate = cursor + delta
            if (candidate < 0 || candidate + 8 * samplesPerBit > samples.size) continue
            val score = byteConfidence(samples, candidate)
            // -3 is tried before +3, and each must beat the best score so far by 8%; for example,
            // a score of 5.0 needs more than 5.4 before the cursor moves.
            if (score > bestScore * 1.08) {
                bestScore = score
                bestOffset = candidate
            }
        }
        return bestOffset
    }

    private fun byteConfidence(samples: DoubleArray, offset: Int): Double {
        var score = 0.0
        repeat(8) { bit ->
            val sectionStart = offset + bit * samplesPerBit
            val zeroEnergy = goertzelPower(samples, sectionStart, samplesPerBit, freqZeroHz)
            val oneEnergy = goertzelPower(samples, sectionStart, samplesPerBit, freqOneHz)
            // Each bit adds |one - zero| / (one + zero + 1), a value from 0 to just under 1. The
            // +1 prevents division by zero on silence.
            score += abs(oneEnergy - zeroEnergy) / (oneEnergy + zeroEnergy + 1.0)
        }
        return score
    }

    private fun decodeByteAt(samples: DoubleArray, startOffset: Int): Int {
        var acc = 0
        for (bit in 0..7) {
            val sectionStart = startOffset + bit * samplesPerBit
            val zeroEnergy = goertzelPower(samples, sectionStart, samplesPerBit, freqZeroHz)
            val oneEnergy = goertzelPower(samples, sectionStart, samplesPerBit, freqOneHz)
            acc = (acc shl 1) or if (oneEnergy > zeroEnergy) 1 else 0
        }
        return acc
    }

    // Goertzel filter: signal power at targetFreqHz over the given sample window.
    private fun goertzelPower(
        samples: DoubleArray,
        offset: Int,
        length: Int,
        targetFreqHz: Double
    ): Double {
        val coeff = 2.0 * cos(2.0 * PI * targetFreqHz / sampleRateHz)
        var q0: Double
        var q1 = 0.0
        var q2 = 0.0
        val end = min(offset + length, samples.size)
        for (i in offset until end) {
            q0 = samples[i] + coeff * q1 - q2
            q2 = q1
            q1 = q0
        }
        // Gives the squared magnitude from the last two filter states; callers only compare these
        // values with each other.
        return q2 * q2 + q1 * q1 - coeff * q1 * q2
    }

    private fun edgeEnvelope(index: Int, total: Int): Double {
        // Uses a raised-cosine ramp over a tenth of the bit at each end. With 264 samples the
        // taper is 26: index 0 gives 0, index 26 reaches 1, and index 263 gives 0 again.
        val taper = (total / 10).coerceAtLeast(1)
        return when {
            index < taper -> (1.0 - cos((PI * index) / taper)) * 0.5
            index >= total - taper -> {
                val tail = total - 1 - index
                (1.0 - cos((PI * tail) / taper)) * 0.5
            }
            else -> 1.0
        }
    }

    companion object {
        const val DEFAULT_SAMPLE_RATE_HZ = 44_100
        const val DEFAULT_FREQ_ZERO_HZ = 14_800.0
        const val DEFAULT_FREQ_ONE_HZ = 16_000.0
        /**
         * At 44100 Hz, 264 samples per bit is about 167 bits per second.
         */
        const val DEFAULT_SAMPLES_PER_BIT = 264

        private const val LEAD_IN_MS = 180
        private const val AMPLITUDE = 26_000.0
        private const val TIMING_SEARCH_RADIUS = 20
        private val PREAMBLE = byteArrayOf(0xAA.toByte(), 0x55)
    }
}
