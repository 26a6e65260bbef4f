/*
 * Connects the platform audio stack to an AFSK modem. On send, the wrapped modem turns a frame
 * into 16-bit PCM, which is played through a one-shot static AudioTrack. On receive, microphone
 * audio is recorded into a fixed-length sample array and handed back to the modem for
 * demodulation. Both paths run on the IO dispatcher and create, use and release their audio object
 * within one call, so no audio state is kept between calls.
 */
package com.welvator.transport.radio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Android bridge for the acoustic AFSK path: plays modulated frames through an
 * AudioTrack and captures microphone audio for demodulation.
 */
class AndroidAcousticRadioModem(
    context: Context,
    val modem: AcousticAfskRadioModem = AcousticAfskRadioModem()
) : AcousticRadioModem {
    private val appContext = context.applicationContext

    fun hasRecordAudioPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Modulation runs inside playPcm16's runCatching, so a modulation failure also yields false
     * instead of throwing.
     */
    override suspend fun modulatePublicFrame(bytes: ByteArray): Boolean =
        playPcm16(modem.sampleRateHz, AudioAttributes.CONTENT_TYPE_SPEECH) { modem.modulateToPcm16(bytes) }

    /** Plays the mono 16-bit clip that [pcmOf] builds once at [sampleRateHz]; any failure gives false. */
    internal suspend fun playPcm16(sampleRateHz: Int, contentType: Int, pcmOf: () -> ShortArray): Boolean {
        return withContext(Dispatchers.IO) {
            runCatching {
                val pcm = pcmOf()
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(contentType)
                    .build()
                val format = AudioFormat.Builder()
                    .setSampleRate(sampleRateHz)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
                // A static track must hold the whole clip: two bytes per sample, so 8,000 samples
                // need a 16,000-byte buffer.
                val track = AudioTrack.Builder()
                    .setAudioAttributes(attrs)
                    .setAudioFormat(format)
                    .setBufferSizeInBytes(pcm.size * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()
                try {
                    // 16-bit samples in native byte order, the form a static track loads from a buffer.
                    val pcmBytes = ByteBuffer.allocateDirect(pcm.size * 2).order(ByteOrder.nativeOrder())
                    pcmBytes.asShortBuffer().put(pcm)
                    track.write(pcmBytes, pcmBytes.remaining(), AudioTrack.WRITE_BLOCKING)
                    track.play()
                    // play returns at once, so this wait keeps the track alive until the clip
                    // ends. For example, 24,000 samples at 48,000 Hz wait 500 ms plus 120 ms.
                    // Without it, the finally block would stop playback immediately.
                    Thread.sleep((pcm.size * 1000L / sampleRateHz) + 120L)
                } finally {
                    // Stop and release are wrapped separately, so a failing stop still lets
                    // release run and neither error replaces the result.
                    runCatching { track.stop() }
                    runCatching { track.release() }
                }
                true
            }.getOrDefault(false)
        }
    }

    /**
     * Capture mono audio for a bounded period and return demodulated bytes,
     * or null when the record permission is missing or the recorder cannot start.
     */
    suspend fun listenAndDemodulateOnce(durationMs: Long = 8_000L): ByteArray? {
        return withContext(Dispatchers.IO) {
            // Permission is checked before any recorder is created, so a missing grant returns
            // null without touching AudioRecord.
            if (!hasRecordAudioPermission()) return@withContext null
            // A null capture skips demodulation; otherwise the modem's result is returned
            // unchanged.
            capturePcm16(modem.sampleRateHz, durationMs)?.let(modem::demodulateFromPcm16)
        }
    }

    /** Records mono 16-bit audio at [sampleRateHz] for [durationMs]; null when the recorder cannot start. */
    internal fun capturePcm16(sampleRateHz: Int, durationMs: Long): ShortArray? {
        // For example, 8,000 ms at 44,100 Hz gives 352,800 samples; zero or negative durations are
        // raised to 4,410 samples.
        val sampleCount = ((sampleRateHz.toLong() * durationMs) / 1000L).toInt().coerceAtLeast(4_410)
        val minBuf = AudioRecord.getMinBufferSize(
            sampleRateHz,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        val recorder = runCatching {
            // The recorder buffer is the larger of twice the minimum and sampleRateHz bytes.
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRateHz,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf * 2, sampleRateHz)
            )
        }.getOrNull() ?: return null
        // Construction can succeed yet leave the recorder uninitialized; it is released here
        // rather than read from.
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            runCatching { recorder.release() }
            return null
        }
        val captured = ShortArray(sampleCount)
        try {
            recorder.startRecording()
            var cursor = 0
            while (cursor < sampleCount) {
                // Each read takes at most 4,096 samples and never goes past the array end. A zero
                // or negative result ends capture early, and the unfilled tail stays zero but is
                // still returned.
                val read = recorder.read(captured, cursor, minOf(4_096, sampleCount - cursor))
                if (read <= 0) break
                cursor += read
            }
        } finally {
            runCatching { recorder.stop() }
            runCatching { recorder.release() }
        }
        return captured
    }
}
