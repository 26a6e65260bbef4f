/*
 * Listens once through the acoustic modem and shows the adapter's decode of what was captured.
 */
package com.welvator.app.ui.screens

import androidx.compose.runtime.MutableState
import com.welvator.transport.radio.AndroidAcousticRadioModem
import com.welvator.transport.radio.RadioPublicAudioAdapter

suspend fun listenRadioAudio(
    modem: AndroidAcousticRadioModem,
    adapter: RadioPublicAudioAdapter,
    lastDecoded: MutableState<String>,
) {
    lastDecoded.value = "Listening 8s for AFSK signed public frame..."
    // 8000L lines up with the 8s in the notice above, so change both together.
    val captured = modem.listenAndDemodulateOnce(8000L)
    lastDecoded.value = decodeCapturedRadioAudio(captured, adapter)
}
