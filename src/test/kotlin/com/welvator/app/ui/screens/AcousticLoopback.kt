/*
 * Links Robolectric's audio track and audio record shadows, so the PCM written to a track is what
 * the next record read returns. install registers the same object both as the track data listener
 * and as the record source. remove must be called to unregister both, because the hooks are
 * registered on the shadow classes themselves rather than on one instance.
 */
package com.welvator.app.ui.screens

import android.media.AudioFormat
import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/** The air between speaker and microphone: the microphone hears the last burst played, then silence. */
internal class AcousticLoopback : ShadowAudioTrack.OnAudioDataWrittenListener, ShadowAudioRecord.AudioRecordSource {
    /**
     * Volatile because the track writing and the record reading may happen on different threads.
     */
    @Volatile private var heard = ShortArray(0)
    @Volatile private var cursor = 0

    fun install() = apply {
        ShadowAudioTrack.addAudioDataListener(this)
        ShadowAudioRecord.setSource(this)
    }

    fun remove() {
        ShadowAudioTrack.removeAudioDataListener(this)
        ShadowAudioRecord.clearSource()
    }

    /**
     * Restarts reading at the start of the new burst; tests also call this directly to inject
     * audio without playing a track.
     */
    fun hear(pcm: ShortArray) {
        heard = pcm
        cursor = 0
    }

    /**
     * Converts the written bytes into 16-bit samples in native byte order, two bytes per sample;
     * an odd trailing byte is dropped.
     */
    override fun onAudioDataWritten(audioTrack: AudioTrack, audioData: ByteArray, format: AudioFormat) =
        hear(ShortArray(audioData.size / 2).also { ByteBuffer.wrap(audioData).order(ByteOrder.nativeOrder()).asShortBuffer().get(it) })

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        // Always fills the whole request and pads with zeros past the burst. For example, a
        // 300-sample burst read in 256-sample chunks gives 256 samples, then 44 samples plus 212
        // zeros, then only zeros.
        for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = if (cursor < heard.size) heard[cursor++] else 0
        return sizeInShorts
    }
}
