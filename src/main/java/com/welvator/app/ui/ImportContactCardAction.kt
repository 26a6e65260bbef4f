/*
 * Imports a contact card from a URI string through the messaging service and reports the outcome
 * in a snackbar.
 */
package com.welvator.app.ui

import androidx.compose.material3.SnackbarHostState

import com.welvator.core.service.MessagingService
import com.welvator.core.service.ServiceResult

internal suspend fun importContactCardAction(
    service: MessagingService,
    uri: String,
    snackbarHostState: SnackbarHostState,
) {
    // Success shows the added contact's display name; every other result goes to
    // showErrorIfFailed.
    when (val result = service.importContactCard(uri)) {
        is ServiceResult.Success -> snackbarHostState.showSnackbar("Contact added: ${result.value.displayName}")
        else -> showErrorIfFailed(result, snackbarHostState)
    }
}
