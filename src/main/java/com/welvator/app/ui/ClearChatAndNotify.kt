/*
 * Clears one contact's conversation, keyed by its id, then shows a confirmation snackbar.
 */
package com.welvator.app.ui

import androidx.compose.material3.SnackbarHostState

import com.welvator.core.service.ContactRecord
import com.welvator.core.service.MessagingService

suspend fun clearChatAndNotify(
    service: MessagingService,
    contact: ContactRecord,
    snackbarHostState: SnackbarHostState,
) {
    service.clearConversation(contact.id)
    // Reached only if the clear call returns without throwing.
    snackbarHostState.showSnackbar("Chat history cleared")
}
