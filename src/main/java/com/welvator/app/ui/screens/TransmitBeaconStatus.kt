/*
 * Transmits a public beacon through the adapter with the current licensed callsign and shows the
 * returned text.
 */
package com.welvator.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.welvator.transport.radio.PublicRadioModeState
import com.welvator.transport.radio.RadioPublicAudioAdapter

suspend fun transmitBeaconStatus(
    adapter: RadioPublicAudioAdapter,
    radioState: State<PublicRadioModeState>,
    lastDecoded: MutableState<String>,
) {
    // The callsign is read once, when this call starts.
    lastDecoded.value = transmitPublicBeacon(adapter, radioState.value.licensedCallsign)
}
