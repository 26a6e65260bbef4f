/*
 * Prepares an animated QR stream and publishes its frames, then its status text, to the two UI
 * states.
 */
package com.welvator.app.ui.screens

import androidx.compose.runtime.MutableState
import com.welvator.transport.qr.AnimatedQrFrame

suspend fun fetchQrStream(
    outgoingQrFrames: MutableState<List<AnimatedQrFrame>>,
    qrStatus: MutableState<String>,
) {
    prepareAnimatedQrStream().let { (frames, status) ->
        outgoingQrFrames.value = frames
        qrStatus.value = status
    }
}
