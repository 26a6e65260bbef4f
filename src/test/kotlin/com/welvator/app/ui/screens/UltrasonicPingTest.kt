/*
 * Tests the ultrasonic ping path end to end in one process: a sender emits through the Android
 * modem, and a listener decodes from the same modem. AcousticLoopback carries the emitted audio to
 * capture, so it is installed when each test instance is built and removed in tearDown. Speaker
 * volume and the RECORD_AUDIO permission are the two preconditions, and the second test shows each
 * refusal text.
 */
package com.welvator.app.ui.screens

import android.Manifest
import android.app.Application
import android.content.Context
import android.media.AudioManager
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.welvator.transport.audio.AndroidUltrasonicAudioModem
import com.welvator.transport.audio.AudioNoiseFloor
import com.welvator.transport.audio.UltrasonicAudioAdapter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UltrasonicPingTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * JUnit builds a new instance per test, so each test gets its own loopback. tearDown removes
     * it, so it cannot leak into other tests.
     */
    private val air = AcousticLoopback().install()

    @After
    fun tearDown() = air.remove()

    @Test
    fun pingSentAtFullVolumeIsDecodedOnListen() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Maximum music-stream volume clears the sender's check, which asks for at least half.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
        val modem = AndroidUltrasonicAudioModem(app)
        val adapter = UltrasonicAudioAdapter(modem)
        val status = mutableStateOf("")

        // The calibration is wrapped in its own mutable state, built from the adapter's current
        // value.
        UltrasonicPingSender(adapter, modem, mutableStateOf(adapter.calibration.value), status).send()
        assertTrue(status.value, status.value.startsWith("Emitted "))

        UltrasonicDecodeListener(modem, adapter, status).listen()
        assertTrue(status.value, status.value.startsWith("Decoded FINGERPRINT: FP:"))
        // After a clean decode over the loopback, the adapter's calibration reports a QUIET noise
        // floor.
        assertEquals(AudioNoiseFloor.QUIET, adapter.calibration.value.noiseFloor)
    }

    @Test
    fun lowVolumeAndMissingMicPermissionAreRefusedWithReasons() = runBlocking {
        // A volume of 1 is below the 50% threshold named in the expected rejection.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)
        val modem = AndroidUltrasonicAudioModem(app)
        val adapter = UltrasonicAudioAdapter(modem)
        val status = mutableStateOf("")

        UltrasonicPingSender(adapter, modem, mutableStateOf(adapter.calibration.value), status).send()
        assertEquals("Rejected: Speaker volume too low for ultrasonic hop (increase to >= 50%)", status.value)

        // Permission is denied only after the send, because the sender is already refused for
        // volume. The listener is therefore the step that meets the missing microphone permission.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        UltrasonicDecodeListener(modem, adapter, status).listen()
        assertTrue(status.value, status.value.startsWith("Rejected: no capture (microphone permission missing"))
    }
}
