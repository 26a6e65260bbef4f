/*
 * Captures one burst of audio through the modem, decodes it with the adapter and shows the
 * resulting text.
 */
package com.welvator.app.ui.screens

import androidx.compose.runtime.MutableState
import com.welvator.transport.radio.AndroidAcousticRadioModem
import com.welvator.transport.radio.RadioPublicAudioAdapter

suspend fun listenAfterMicPermission(
    modem: AndroidAcousticRadioModem,
    adapter: RadioPublicAudioAdapter,
    lastDecoded: MutableState<String>,
) {
    // Set before the suspending capture, so the notice stays visible while listening runs.
    lastDecoded.value = "Listening 8s for AFSK signed public frame..."
    val captured = modem.listenAndDemodulateOnce(8000L)
    lastDecoded.value = decodeCapturedRadioAudio(captured, adapter)
}
