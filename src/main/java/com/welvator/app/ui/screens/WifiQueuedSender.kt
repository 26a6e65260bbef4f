/*
 * Calls sendQueuedOverWifi once and publishes its returned string as the transfer status.
 */
package com.welvator.app.ui.screens

import androidx.compose.runtime.MutableState
import com.welvator.app.AndroidWelvaTorService
import com.welvator.core.crypto.CryptoBackend

internal class WifiQueuedSender(
    private val host: String,
    private val crypto: CryptoBackend,
    private val svc: AndroidWelvaTorService,
    private val transferStatus: MutableState<String>,
) {
    suspend fun send() {
        // Status changes only after the call returns.
        transferStatus.value = sendQueuedOverWifi(
            host = host,
            crypto = crypto,
            svc = svc,
        )
    }
}
