package com.welvator.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import com.welvator.app.ui.components.BridgeOptInDisclosureDialog
import com.welvator.app.ui.components.InternetFirstUseDisclosureDialog
import com.welvator.app.ui.components.PanicWipeCountdownDialog
import com.welvator.core.service.DisclosureType
import com.welvator.core.service.InternetMode
import com.welvator.core.service.ServiceError
import com.welvator.core.service.ServiceResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun tabContentRouteRelays(
    scope: CoroutineScope,
    service: com.welvator.core.service.MessagingService,
    snackbarHostState: SnackbarHostState,
    relays: List<String>,
) {
    // The call is suspend, so it runs in the given scope rather than the caller.
    scope.launch {
        showErrorIfFailed(service.syncRelays(relays), snackbarHostState)
    }
}

private fun tabContentRouteContacts(
    scope: CoroutineScope,
    service: com.welvator.core.service.MessagingService,
    snackbarHostState: SnackbarHostState,
) {
    scope.launch {
        showErrorIfFailed(service.getContacts(), snackbarHostState)
    }
}

/**
 * Modal dialogs: panic-wipe countdown and internet disclosure.
 */
@Composable
private fun WelvaTorModalDialogs(
    showWipeCountdown: Boolean,
    activeDisclosure: DisclosureType?,
    pendingInternetRequest: Pair<InternetMode, Long>?,
    onCancelWipe: () -> Unit,
    onConfirmWipe: () -> Unit,
    onAcceptFirstUse: (InternetMode, Long) -> Unit,
    onAcceptBridge: (InternetMode, Long) -> Unit,
    onDismissDisclosure: () -> Unit,
) {
    if (showWipeCountdown) {
        PanicWipeCountdownDialog(
            onCancel = onCancelWipe,
            onConfirm = onConfirmWipe,
        )
    }

    // The wipe countdown and a disclosure are independent, so both dialogs can be shown at once.
    // Accept does nothing while pendingInternetRequest is null, and the dialog stays open.
    when (activeDisclosure) {
        DisclosureType.INTERNET_FIRST_USE -> InternetFirstUseDisclosureDialog(
            onAccept = { pendingInternetRequest?.let { (mode, tw) -> onAcceptFirstUse(mode, tw) } },
            onDismiss = onDismissDisclosure,
        )
        DisclosureType.BRIDGE_OPT_IN -> BridgeOptInDisclosureDialog(
            onAccept = { pendingInternetRequest?.let { (mode, tw) -> onAcceptBridge(mode, tw) } },
            onDismiss = onDismissDisclosure,
        )
        // No disclosure is pending. Keeping this branch makes the `when` cover every case.
        null -> {}
    }
}

// ================================================================
// Helpers
// ================================================================

private suspend fun showErrorIfFailed(
    result: ServiceResult<*>,
    snackbarHostState: SnackbarHostState,
) {
    // showSnackbar suspends until the snackbar is dismissed or times out. Success results are
    // dropped.
    if (result is ServiceResult.Failure) {
        snackbarHostState.showSnackbar(formatServiceError(result.error))
    }
}

/**
 * Exhaustive over ServiceError, so every new error type needs a message here. Errors that carry a
 * reason show that text unchanged.
 */
private fun formatServiceError(error: ServiceError): String = when (error) {
    is ServiceError.StorageFailure       -> error.reason
    is ServiceError.MessageNotFound      -> "Message not found"
    is ServiceError.ContactNotFound      -> "Contact not found"
    is ServiceError.ContactBlocked       -> "Contact is blocked"
    is ServiceError.InvalidInput         -> error.reason
    is ServiceError.DisclosureRequired   -> "Disclosure required"
    is ServiceError.MessageTooLarge      -> "Message too large (${error.actualBytes}/${error.maxBytes} bytes)"
    is ServiceError.FingerprintMismatch  -> "Fingerprint does not match"
    is ServiceError.InvalidRelayUrl      -> "Invalid relay URL: ${error.relayUrl}"
    // An object, so it is matched by equality rather than `is`.
    ServiceError.ServiceWiped            -> "Device wiped — start fresh"
    is ServiceError.Unexpected           -> error.reason
}
