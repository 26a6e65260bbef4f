/*
 * Converts public frame bytes to and from two wire forms: a KISS byte stream, and 16-bit PCM audio
 * keyed between a mark tone and a space tone. Both encoders first pass the frame to
 * AmateurRadioPublicCodec.rejectEncryptedFrame. They then surround it with a two-byte big-endian
 * length and a CRC-16 from TinyAudioFrameCodec, and the matching decoders recheck both before
 * returning a payload. The audio receiver scans for a two-byte preamble, refines the timing, reads
 * the length, then decodes each byte with a small per-byte timing correction, deciding every bit
 * by comparing Goertzel power at the two tones. No mutable state outlives a call: phase and write
 * position exist only inside one modulation.
 */
package com.welvator.transport.radio

import com.welvator.core.compact.TinyAudioFrameCodec
import com.welvator.core.publicmode.AmateurRadioPublicCodec
import java.io.ByteArrayOutputStream
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Goertzel-based AFSK modem.
 *
 * KISS EXPORT
 * -----------
 * This class also provides KISS-style framing
 * with escaping of:
 *  - FEND
 *  - FESC
 *  - TFEND
 *  - TFESC
 */
class AcousticAfskRadioModem(
    val sampleRateHz: Int = DEFAULT_SAMPLE_RATE_HZ,
    val markFreqHz: Double = MARK_FREQ_HZ,
    val spaceFreqHz: Double = SPACE_FREQ_HZ,
    val samplesPerBit: Int = DEFAULT_SAMPLES_PER_BIT,
) {
    companion object {

        const val DEFAULT_SAMPLE_RATE_HZ = 44100
        const val MARK_FREQ_HZ = 1200.0
        const val SPACE_FREQ_HZ = 2200.0
        /**
         * The defaults give 44100 / 73 ≈ 604 bits per second. One bit period holds about 1.99
         * cycles of the mark tone and 3.64 cycles of the space tone.
         */
        const val DEFAULT_SAMPLES_PER_BIT = 73

        /**
         * Sent right after the lead-in. The receiver must decode both bytes exactly, in this
         * order, before it reads a length.
         */
        private val PREAMBLE = byteArrayOf(0x7E.toByte(), 0x80.toByte())

        /**
         * Peak sample value. Since sin stays within ±1, samples stay within ±24000, so the clamp
         * to ±32767 in appendTone never changes a sample.
         */
        private const val AMPLITUDE = 24_000.0
        /**
         * Duration of the steady mark tone sent before the first framed bit. At 44100 Hz this is
         * 44100 * 180 / 1000 = 7938 samples.
         */
        private const val LEAD_IN_MS = 180
        /**
         * Samples searched on each side of a rough preamble hit when refining timing. It is also
         * the slack required beyond the end of a frame before that frame is decoded.
         */
        private const val TIMING_SEARCH_RADIUS = 12

        /* KISS special bytes */
        private const val KISS_FEND = 0xC0
        private const val KISS_FESC = 0xDB
        private const val KISS_TFEND = 0xDC
        private const val KISS_TFESC = 0xDD
    }

    /* ───────────────────────────────────────────────── */
    /* KISS ENCODING                                    */
    /* ───────────────────────────────────────────────── */

    fun encodeKissFrame(
        publicFrameBytes: ByteArray
    ): ByteArray {

        AmateurRadioPublicCodec.rejectEncryptedFrame(
            publicFrameBytes
        )

        // The CRC covers only the payload, not the length bytes, which is also what
        // decodeKissFrame recomputes.
        val crc =
            TinyAudioFrameCodec.crc16Ccitt(
                publicFrameBytes
            )

        // The layout is length high, length low, payload, CRC high, CRC low, so a 3-byte payload
        // gives 7 bytes. The masks keep only the low 16 bits of the size.
        val unescaped = ByteArray(
            publicFrameBytes.size + 2 + 2
        )

        /* frame length */

        unescaped[0] =
            ((publicFrameBytes.size ushr 8) and 0xFF).toByte()

        unescaped[1] =
            (publicFrameBytes.size and 0xFF).toByte()

        /* payload */

        publicFrameBytes.copyInto(
            destination = unescaped,
            destinationOffset = 2,
        )

        /* CRC */

        unescaped[
            unescaped.size - 2
        ] = ((crc ushr 8) and 0xFF).toByte()

        unescaped[
            unescaped.size - 1
        ] = (crc and 0xFF).toByte()

        // Escaping runs after the CRC is placed, so length and CRC bytes equal to FEND or FESC are
        // escaped as well. For example, payload C0 01 DB becomes C0 00 00 03 DB DC 01 DB DD, then
        // the escaped CRC, then a closing C0.
        val output =
            ByteArrayOutputStream()

        /* KISS prefix */

        output.write(KISS_FEND)

        /* KISS command byte */

        output.write(0x00)

        for (byte in unescaped) {

            when (
                byte.toInt() and 0xFF
            ) {

                KISS_FEND -> {

                    output.write(
                        KISS_FESC
                    )

                    output.write(
                        KISS_TFEND
                    )
                }

                KISS_FESC -> {

                    output.write(
                        KISS_FESC
                    )

                    output.write(
                        KISS_TFESC
                    )
                }

                else -> {

                    output.write(
                        byte.toInt() and 0xFF
                    )
                }
            }
        }

        /* KISS suffix */

        output.write(KISS_FEND)

        return output.toByteArray()
    }

    /* ───────────────────────────────────────────────── */
    /* KISS DECODING                                    */
    /* ───────────────────────────────────────────────── */

    fun decodeKissFrame(
        kissBytes: ByteArray
    ): ByteArray? {

        // The outermost FEND bytes bound the frame, so anything before the first or after the last
        // is ignored.
        val first =
            kissBytes.indexOfFirst {
                (it.toInt() and 0xFF) ==
                        KISS_FEND
            }

        val last =
            kissBytes.indexOfLast {
                (it.toInt() and 0xFF) ==
                        KISS_FEND
            }

        // At least one byte must sit between the command byte and the closing FEND. The command
        // byte at first + 1 is skipped without its value being checked.
        if (
            first < 0 ||
            last <= first + 2
        ) {
            return null
        }

        /* strip KISS command byte */

        val unescaped =
            unescapeKiss(
                bytes = kissBytes,
                start = first + 2,
                end = last,
            ) ?: return null

        // Two length bytes, at least one payload byte and two CRC bytes make five.
        if (unescaped.size < 5) {
            return null
        }

        val declaredLen =
            ((unescaped[0].toInt() and 0xFF)
                    shl 8) or
                    (unescaped[1].toInt() and 0xFF)

        // Accepts declared lengths 1 to 340 only. The unescaped body must hold exactly the
        // declared payload plus four bytes, so extra or missing bytes yield null.
        if (
            declaredLen !in
            1 until 341 ||
            unescaped.size !=
            declaredLen + 4
        ) {
            return null
        }

        val payload =
            unescaped.copyOfRange(
                fromIndex = 2,
                toIndex = 2 + declaredLen,
            )

        val rxCrc =
            ((unescaped[
                2 + declaredLen
            ].toInt() and 0xFF)
                    shl 8) or
                    (unescaped[
                        3 + declaredLen
                    ].toInt() and 0xFF)

        val expectedCrc =
            TinyAudioFrameCodec.crc16Ccitt(
                payload
            )

        // Returns null on a CRC mismatch; otherwise returns the copy made by copyOfRange.
        return payload.takeIf {
            rxCrc == expectedCrc
        }
    }

    /* ───────────────────────────────────────────────── */
    /* AFSK PIPELINE                                    */
    /* ───────────────────────────────────────────────── */

    fun modulateToPcm16(
        publicFrameBytes:
        ByteArray
    ): ShortArray {

        // Only this public entry calls rejectEncryptedFrame. The internal variant below modulates
        // whatever bytes it is given.
        AmateurRadioPublicCodec.rejectEncryptedFrame(
            publicFrameBytes
        )

        return modulateRawFrameUncheckedForTesting(
            publicFrameBytes
        )
    }

    /**
     * Builds preamble, length high, length low, payload, CRC high, CRC low, so N payload bytes
     * make N + 6 framed bytes, each sent as eight tone runs after the mark lead-in.
     */
    internal fun modulateRawFrameUncheckedForTesting(
        rawPayload: ByteArray
    ): ShortArray {

        val crc =
            TinyAudioFrameCodec.crc16Ccitt(
                rawPayload
            )

        val framed =
            ByteArray(
                PREAMBLE.size +
                        2 +
                        rawPayload.size +
                        2
            )

        PREAMBLE.copyInto(
            destination =
                framed
        )

        framed[
            PREAMBLE.size
        ] = ((
                rawPayload.size
                        ushr 8
                ) and 0xFF).toByte()

        framed[
            PREAMBLE.size + 1
        ] = (
                rawPayload.size and 0xFF
                ).toByte()

        rawPayload.copyInto(
            destination =
                framed,
            destinationOffset =
                PREAMBLE.size + 2
        )

        framed[
            PREAMBLE.size +
                    2 +
                    rawPayload.size
        ] = ((
                crc ushr 8
                ) and 0xFF).toByte()

        framed[
            PREAMBLE.size +
                    3 +
                    rawPayload.size
        ] = (crc and 0xFF)
            .toByte()

        val leadInSamples =
            (sampleRateHz *
                    LEAD_IN_MS) / 1000

        // Holds one run of samplesPerBit samples per bit plus the lead-in, and appendTone fills it
        // exactly. For a 10-byte payload at the defaults: 16 * 8 * 73 + 7938 = 17282 samples.
        val pcm =
            ShortArray(
                framed.size *
                        8 *
                        samplesPerBit +
                        leadInSamples
            )

        // Phase carries over between tone runs, so the waveform stays continuous at every bit
        // boundary instead of jumping when the frequency changes.
        var phase = 0.0

        var outIdx = 0

        fun appendTone(
            freqHz: Double,
            sampleCount: Int
        ) {

            // Radians advanced per sample. The mark tone at 44100 Hz advances about 0.171.
            val phaseIncrement =
                (2.0 * Math.PI *
                        freqHz) /
                        sampleRateHz

            repeat(sampleCount) {

                pcm[outIdx++] =
                    (
                            sin(phase) *
                                    AMPLITUDE
                            )
                        .toInt()
                        .coerceIn(
                            -32767,
                            32767
                        )
                        .toShort()

                phase +=
                    phaseIncrement

                // Wrapping keeps phase near the range 0 to 2π instead of letting it grow over
                // thousands of samples.
                if (
                    phase >
                    2.0 *
                    Math.PI
                ) {

                    phase -=
                        2.0 *
                                Math.PI
                }
            }
        }

        appendTone(
            freqHz =
                markFreqHz,
            sampleCount =
                leadInSamples
        )

        // Bits go out most significant first, 1 as mark and 0 as space, which is the order
        // decodeByteAt shifts them back in.
        framed.forEach {

            val value =
                it.toInt() and 0xFF

            for (
            bitPos in
            7 downTo 0
            ) {

                val bit =
                    (value ushr
                            bitPos) and 1

                appendTone(
                    freqHz =
                        if (bit == 1) {
                            markFreqHz
                        } else {
                            spaceFreqHz
                        },
                    sampleCount =
                        samplesPerBit
                )
            }
        }

        return pcm
    }

    /**
     * Scans from the start and returns the payload at the first position where both preamble bytes
     * decode and the frame's CRC matches. Returns null if no position qualifies.
     */
    fun demodulateFromPcm16(
        samples: ShortArray
    ): ByteArray? {

        // Smallest span worth scanning: the preamble, the length and three more bytes. At 73
        // samples a bit this is 7 * 8 * 73 = 4088 samples.
        val minimumSamples =
            (
                    PREAMBLE.size +
                            2 +
                            3
                    ) *
                    8 *
                    samplesPerBit

        if (
            samples.size <
            minimumSamples
        ) return null

        // Steps a sixth of a bit, 12 samples at the defaults. Any true start therefore lies at
        // most 6 samples from a scan position, inside the ±12 refinement window.
        val scanStride =
            (samplesPerBit / 6)
                .coerceAtLeast(1)

        var offset = 0

        while (
            offset +
            minimumSamples <=
            samples.size
        ) {

            if (
                !matchesPreambleAt(
                    samples,
                    offset
                )
            ) {

                offset += scanStride

                continue
            }

            // A preamble match that then fails the length or CRC checks does not end the scan. The
            // scan advances one stride and continues.
            val frame =
                tryDecodeAt(
                    samples,
                    offset
                )

            if (
                frame != null
            ) {

                return frame
            }

            offset += scanStride
        }

        return null
    }

    /**
     * Treats the position as a preamble only when the two bytes decode to exactly 0x7E and then
     * 0x80, with no tolerance for bit errors.
     */
    private fun matchesPreambleAt(
        samples: ShortArray,
        offset: Int
    ): Boolean {

        val first =
            decodeByteAt(
                samples,
                offset
            )

        val second =
            decodeByteAt(
                samples,
                offset +
                        samplesPerBit *
                        8
            )

        return (
                first ==
                        (
                                PREAMBLE[0]
                                        .toInt() and
                                        0xFF
                                ) &&

                        second ==
                        (
                                PREAMBLE[1]
                                        .toInt() and
                                        0xFF
                                )
                )
    }

    /**
     * roughOffset is a position where the preamble already matched. Returns null when the declared
     * length is outside 1 to 340, or when the whole frame plus TIMING_SEARCH_RADIUS would run past
     * the end of samples.
     */
    private fun tryDecodeAt(
        samples: ShortArray,
        roughOffset: Int
    ): ByteArray? {

        val refinedOffset =
            refineTimingOffset(
                samples =
                    samples,
                roughOffset =
                    roughOffset
            )

        // The length bytes follow the two preamble bytes, 2 * 8 * 73 = 1168 samples after the
        // refined start at the defaults.
        val payloadLenOffset =
            refinedOffset +
                    PREAMBLE.size *
                    8 *
                    samplesPerBit

        val lenHi =
            decodeByteAt(
                samples,
                payloadLenOffset
            )

        val lenLo =
            decodeByteAt(
                samples,
                payloadLenOffset +
                        samplesPerBit *
                        8
            )

        val payloadLen =
            (lenHi shl 8) or lenLo

        val totalBytes =
            PREAMBLE.size +
                    2 +
                    payloadLen +
                    2

        if (
            payloadLen !in
            1 until 341 ||
            refinedOffset +
            totalBytes *
            8 *
            samplesPerBit +
            TIMING_SEARCH_RADIUS >
            samples.size
        ) return null

        // The payload begins two bytes, 16 bit periods, after the first length byte.
        return decodeTrackedPayload(
            samples =
                samples,
            firstPayloadOffset =
                payloadLenOffset +
                        samplesPerBit *
                        16,
            payloadLen =
                payloadLen
        )
    }

    /**
     * Walks the payload one byte at a time, letting nudgeByteCursor shift the cursor before each
     * byte so small timing drift does not accumulate. The two CRC bytes are read straight after
     * the last payload byte, without that adjustment.
     */
    private fun decodeTrackedPayload(
        samples: ShortArray,
        firstPayloadOffset: Int,
        payloadLen: Int
    ): ByteArray? {

        var cursor =
            firstPayloadOffset

        val payload =
            ByteArray(
                payloadLen
            )

        repeat(payloadLen) {

            cursor =
                nudgeByteCursor(
                    samples,
                    cursor
                )

            payload[it] =
                decodeByteAt(
                    samples,
                    cursor
                ).toByte()

            cursor +=
                samplesPerBit *
                        8
        }

        val crcHi =
            decodeByteAt(
                samples,
                cursor
            )

        val crcLo =
            decodeByteAt(
                samples,
                cursor +
                        samplesPerBit *
                        8
            )

        val rxCrc =
            (crcHi shl 8) or
                    crcLo

        val expectedCrc =
            TinyAudioFrameCodec.crc16Ccitt(
                payload
            )

        return payload.takeIf {
            rxCrc ==
                    expectedCrc
        }
    }

    /**
     * Tries every second sample within ±12 of roughOffset and keeps the candidate where both
     * preamble bytes still decode and their summed byteConfidence is highest. Returns roughOffset
     * when no candidate matches.
     */
    private fun refineTimingOffset(
        samples: ShortArray,
        roughOffset: Int
    ): Int {

        var bestOffset =
            roughOffset

        // Starting below zero lets any matching candidate win, even one scoring 0.
        var bestScore =
            -1.0

        val start =
            (
                    roughOffset -
                            TIMING_SEARCH_RADIUS
                    )
                .coerceAtLeast(0)

        // Caps the search so both preamble bytes fit inside the samples. If the cap falls below
        // start, the loop does not run.
        val end =
            (
                    roughOffset +
                            TIMING_SEARCH_RADIUS
                    )
                .coerceAtMost(
                    samples.size -
                            samplesPerBit *
                            16
                )

        for (
        candidate in
        start..end step 2
        ) {

            if (
                !matchesPreambleAt(
                    samples,
                    candidate
                )
            ) {

                continue
            }

            val score =
                byteConfidence(
                    samples,
                    candidate
                ) +
                        byteConfidence(
                            samples,
                            candidate +
                                    samplesPerBit *
                                    8
                        )

            if (
                score >
                bestScore
            ) {

                bestScore =
                    score

                bestOffset =
                    candidate
            }
        }

        return bestOffset
    }

    /**
     * Compares the cursor against positions 2 samples earlier and 2 samples later. The earlier
     * position is tried first, and the later one must then beat whichever score is current.
     */
    private fun nudgeByteCursor(
        samples: ShortArray,
        cursor: Int
    ): Int {

        var bestCursor =
            cursor

        var bestScore =
            byteConfidence(
                samples,
                cursor
            )

        listOf(-2, 2).forEach { delta ->

            val candidate =
                cursor + delta

            if (
                candidate < 0 ||
                candidate +
                samplesPerBit *
                8 >
                samples.size
            ) return@forEach

            val score =
                byteConfidence(
                    samples,
                    candidate
                )

            // A move is taken only when it scores more than 8% above the best so far, so near-ties
            // leave the cursor where it is.
            if (
                score >
                bestScore * 1.08
            ) {

                bestScore =
                    score

                bestCursor =
                    candidate
            }
        }

        return bestCursor
    }

    /**
     * Sums, over eight bits, how clearly one tone dominates. Each bit adds |mark - space| / (mark
     * + space + 1), a value from 0 up to just under 1, so a byte scores below 8.
     */
    private fun byteConfidence(
        samples: ShortArray,
        offset: Int
    ): Double {

        var total =
            0.0

        repeat(8) { bit ->

            val bitOffset =
                offset +
                        bit *
                        samplesPerBit

            val mark =
                goertzelPower(
                    samples,
                    bitOffset,
                    samplesPerBit,
                    markFreqHz
                )

            val space =
                goertzelPower(
                    samples,
                    bitOffset,
                    samplesPerBit,
                    spaceFreqHz
                )

            // The +1 keeps silence, where both powers are 0, at a score of 0 instead of dividing
            // by zero.
            total +=
                kotlin.math.abs(
                    mark - space
                ) /
                        (
                                mark +
                                        space +
                                        1.0
                                )
        }

        return total
    }

    /**
     * Rebuilds a byte from eight consecutive bit periods starting at offset, with the first period
     * as the high bit. The result is 0 to 255.
     */
    private fun decodeByteAt(
        samples: ShortArray,
        offset: Int
    ): Int {

        var value =
            0

        repeat(8) { bit ->

            val bitOffset =
                offset +
                        bit *
                        samplesPerBit

            val mark =
                goertzelPower(
                    samples,
                    bitOffset,
                    samplesPerBit,
                    markFreqHz
                )

            val space =
                goertzelPower(
                    samples,
                    bitOffset,
                    samplesPerBit,
                    spaceFreqHz
                )

            // Equal powers read as a 0 bit, including periods past the end of samples, where both
            // powers are 0.
            value =
                (value shl 1) or
                        if (
                            mark > space
                        ) 1 else 0
        }

        return value
    }

    /**
     * Runs the Goertzel recurrence over length samples and returns the squared magnitude of the
     * freqHz component. The value is not normalised, so it is only meaningful compared with
     * another call over the same span.
     */
    private fun goertzelPower(
        samples: ShortArray,
        offset: Int,
        length: Int,
        freqHz: Double
    ): Double {

        val coeff =
            2.0 *
                    cos(
                        2.0 *
                                Math.PI *
                                freqHz /
                                sampleRateHz
                    )

        var q1 =
            0.0

        var q2 =
            0.0

        // Clamps at the end of samples. A window running off the end uses fewer samples, and a
        // window starting past the end yields 0.
        val endExclusive =
            min(
                offset + length,
                samples.size
            )

        for (
        i in
        offset until endExclusive
        ) {

            val q0 =
                samples[i].toDouble() +
                        coeff * q1 -
                        q2

            q2 = q1
            q1 = q0
        }

        return (
                q1 * q1 +
                        q2 * q2 -
                        coeff * q1 * q2
                )
    }

    /* ───────────────────────────────────────────────── */
    /* KISS INTERNAL HELPERS                            */
    /* ───────────────────────────────────────────────── */

    private fun unescapeKiss(
        bytes: ByteArray,
        start: Int,
        end: Int
    ): ByteArray? {

        // Maps FESC TFEND back to FEND and FESC TFESC back to FESC. Any other byte after FESC, or
        // a FESC that is the last byte before end, makes the whole result null.
        val out =
            ByteArrayOutputStream()

        var i = start

        while (i < end) {

            val byte =
                bytes[i].toInt() and 0xFF

            if (
                byte == KISS_FESC
            ) {

                if (
                    i + 1 >= end
                ) return null

                when (
                    bytes[
                        i + 1
                    ].toInt() and 0xFF
                ) {

                    KISS_TFEND ->
                        out.write(
                            KISS_FEND
                        )

                    KISS_TFESC ->
                        out.write(
                            KISS_FESC
                        )

                    else ->
                        return null
                }

                i += 2

                continue
            }

            // Bytes other than FESC pass through unchanged, including any FEND that appears
            // between start and end.
            out.write(byte)

            i++
        }

        return out.toByteArray()
    }
}
