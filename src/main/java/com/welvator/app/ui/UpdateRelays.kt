/*
 * Sends the relay list to the service; no success message is shown, and only showErrorIfFailed
 * sees the result.
 */
package com.welvator.app.ui

import androidx.compose.material3.SnackbarHostState

import com.welvator.core.service.MessagingService

suspend fun updateRelays(
    service: MessagingService,
    relays: List<String>,
    snackbarHostState: SnackbarHostState,
) {
    val result = service.updateNostrRelays(relays)
    showErrorIfFailed(result, snackbarHostState)
}
