/*
 * Hands bytes rebuilt from scanned fountain frames to the core as a QR optical import and reports
 * the frame count and outcome.
 */
package com.welvator.app.ui.screens

import androidx.compose.runtime.MutableState
import com.welvator.core.transport.TransportId

suspend fun ingestFountainScan(
    reconstructed: ByteArray,
    scannedCount: Int,
    qrStatus: MutableState<String>,
) {
    val outcome = ingestImportedOmbWithCore(reconstructed, TransportId.QR_OPTICAL)
    qrStatus.value = "Scanned $scannedCount fountain frame(s) -> $outcome"
}
