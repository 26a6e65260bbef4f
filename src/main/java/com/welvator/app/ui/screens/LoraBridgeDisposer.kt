/*
 * Compose disposal result that disconnects the held hardware bridge when its effect leaves
 * composition.
 */
package com.welvator.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.welvator.transport.lora.AndroidMeshtasticHardwareBridge

internal class LoraBridgeDisposer(
    private val bridge: AndroidMeshtasticHardwareBridge,
) : DisposableEffectResult {
    override fun dispose() {
        bridge.disconnect()
    }
}
