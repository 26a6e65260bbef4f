/*
 * Marks a contact verified against a safety code through the messaging service, leaving any
 * snackbar to showErrorIfFailed.
 */
package com.welvator.app.ui

import androidx.compose.material3.SnackbarHostState

import com.welvator.core.service.MessagingService
import com.welvator.core.service.ContactId

internal suspend fun markContactVerifiedAction(
    service: MessagingService,
    contactId: String,
    safetyCode: String,
    snackbarHostState: SnackbarHostState,
) {
    // The raw id is wrapped as a ContactId first; no success message is shown.
    showErrorIfFailed(
        service.markContactVerified(
            ContactId(contactId),
            safetyCode,
        ),
        snackbarHostState,
    )
}
