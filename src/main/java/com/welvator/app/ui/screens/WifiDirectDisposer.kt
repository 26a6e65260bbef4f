/*
 * Compose disposal result that stops any running resumable server and then the Wi-Fi Direct
 * bridge.
 */
package com.welvator.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.welvator.transport.wifi.AndroidWifiDirectBridge
import com.welvator.transport.wifi.WifiResumableServer

internal class WifiDirectDisposer(
    private val activeServer: MutableState<WifiResumableServer?>,
    private val wifiBridge: AndroidWifiDirectBridge,
) : DisposableEffectResult {
    override fun dispose() {
        // Null when no server was started; then only the bridge is stopped.
        activeServer.value?.stop()
        wifiBridge.stop()
    }
}
