/*
 * Sends a message body to the contact through the service, then passes the result and snackbar
 * host to showErrorIfFailed.
 */
package com.welvator.app.ui

import androidx.compose.material3.SnackbarHostState
import com.welvator.core.service.ContactRecord
import com.welvator.core.service.MessagingService

internal suspend fun activeChatSendMessage(
    service: MessagingService,
    contact: ContactRecord,
    body: String,
    snackbarHostState: SnackbarHostState,
) {
    val result = service.sendMessage(contact.id, body)
    // The result is not inspected here.
    showErrorIfFailed(result, snackbarHostState)
}
