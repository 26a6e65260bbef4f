/*
 * Requests an internet mode from the service with the two acknowledgement flags and an optional
 * auto-off delay. On success nothing else happens.
 */
package com.welvator.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.welvator.core.service.DisclosureType
import com.welvator.core.service.InternetMode
import com.welvator.core.service.MessagingService
import com.welvator.core.service.ServiceError
import com.welvator.core.service.ServiceResult

internal suspend fun requestInternetMode(
    service: MessagingService,
    mode: InternetMode,
    ackFirst: Boolean,
    ackBridge: Boolean,
    autoOffMs: Long?,
    snackbarHostState: SnackbarHostState,
    pendingInternetRequest: MutableState<Pair<InternetMode, Long?>?>,
    activeDisclosure: MutableState<DisclosureType?>,
) {
    val result = service.setInternetMode(mode, ackFirst, ackBridge, autoOffMs)
    if (result is ServiceResult.Failure) {
        val err = result.error
        // A required disclosure is not shown as an error; the requested mode and auto-off delay,
        // such as (mode, null), are saved with the disclosure type so the UI can present it.
        if (err is ServiceError.DisclosureRequired) {
            pendingInternetRequest.value = mode to autoOffMs
            activeDisclosure.value = err.disclosureType
        } else {
            // Every other failure becomes a formatted snackbar message.
            snackbarHostState.showSnackbar(formatServiceError(result.error))
        }
    }
}
