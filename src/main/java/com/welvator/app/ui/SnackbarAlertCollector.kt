/*
 * Shows each emitted string as a snackbar; showSnackbar suspends until dismissal, so alerts appear
 * one after another.
 */
package com.welvator.app.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarAlertCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value)
    }
}
