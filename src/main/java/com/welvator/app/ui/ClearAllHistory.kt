/*
 * Clears every conversation through the service, then announces it in a snackbar once the clear
 * returns.
 */
package com.welvator.app.ui

import androidx.compose.material3.SnackbarHostState

import com.welvator.core.service.MessagingService

suspend fun clearAllHistory(service: MessagingService, snackbarHostState: SnackbarHostState) {
    service.clearAllChatHistory()
    snackbarHostState.showSnackbar("All chat history cleared")
}
