/*
 * Saves a display name and reports the outcome in a snackbar.
 */
package com.welvator.app.ui

import androidx.compose.material3.SnackbarHostState

import com.welvator.core.service.MessagingService
import com.welvator.core.service.ServiceResult

suspend fun saveDisplayName(
    service: MessagingService,
    name: String,
    snackbarHostState: SnackbarHostState,
) {
    val res = service.setDisplayName(name)
    // Only a Success result gets the confirmation, and every other result goes to
    // showErrorIfFailed.
    if (res is ServiceResult.Success) {
        snackbarHostState.showSnackbar("Display name saved")
    } else {
        showErrorIfFailed(res, snackbarHostState)
    }
}
