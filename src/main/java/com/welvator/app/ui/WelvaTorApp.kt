package com.welvator.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import com.welvator.app.fake.FakeMessagingService
import com.welvator.app.ui.theme.WelvaTorTheme
import com.welvator.core.service.InternetMode
import com.welvator.core.service.MessagingService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch

@Composable
fun WelvaTorApp(
    service: MessagingService,
    fakeService: FakeMessagingService? = service as? FakeMessagingService,
    missingMeshPermissions: Boolean = false,
    onRequestMeshPermissions: () -> Unit = {},
    externalAlerts: Flow<String> = emptyFlow()
) {
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val snackbarHostState = remember { SnackbarHostState() }
    val snapshot = collectServiceSnapshot(service)

    var selectedTab by rememberSaveable { mutableStateOf(0) }
    var activeChatId by rememberSaveable { mutableStateOf<String?>(null) }
    var showOfflineTools by rememberSaveable { mutableStateOf(false) }
    var showBleSpike by rememberSaveable { mutableStateOf(false) }
    var showWipeCountdown by rememberSaveable { mutableStateOf(false) }
    var showOnboarding by rememberSaveable { mutableStateOf(false) }
    // Plain remember: a pending request and open dialog are dropped on configuration change,
    // unlike the saveable flags above.
    var pendingInternetRequest by remember { mutableStateOf<PendingInternetRequest?>(null) }
    var activeDisclosure by remember { mutableStateOf<DisclosureDialog?>(null) }
    var previousInternetActive by remember { mutableStateOf<Boolean?>(null) }

    // Runs again whenever a different service instance is passed in.
    LaunchedEffect(service) {
        service.start()
    }

    LaunchedEffect(externalAlerts) {
        // showSnackbar suspends until the snackbar is dismissed, so alerts are shown one at a time
        // in arrival order.
        externalAlerts.collect { alert ->
            snackbarHostState.showSnackbar(alert)
        }
    }

    // Give haptic feedback whenever the internet session switches on or off.
    LaunchedEffect(snapshot.internetConsent.isInternetActive) {
        // Null on first composition, so the starting value gives no haptic. Only a real switch
        // does. It is not saved, so after recreation the first value is again taken silently.
        val previous = previousInternetActive
        if (previous != null && previous != snapshot.internetConsent.isInternetActive) {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        }
        previousInternetActive = snapshot.internetConsent.isInternetActive
    }

    // Keyed on scope and service so the lambda keeps its identity across recompositions and only
    // changes when one of those does.
    val requestModeChange: (InternetMode, Long, Boolean, Boolean) -> Unit = remember(scope, service) {
        { mode, durationMs, callCapableActive, optIn ->
            if (mode.isInternetMode()) {
                // Internet modes never reach the service here. The request is parked and the
                // disclosure dialog raised, so nothing changes before the user sees it.
                pendingInternetRequest = PendingInternetRequest(
                    mode = mode,
                    durationMs = durationMs,
                    callCapableActive = callCapableActive,
                    optIn = optIn
                )
                activeDisclosure = DisclosureDialog.INTERNET
            } else {
                scope.launch {
                    runCatching { service.setMeshOnly(mode) }
                        .onSuccess {
                            // The mode name is lowercased with underscores as spaces, e.g. "A_B"
                            // reads "a b".
                            snackbarHostState.showSnackbar("Mesh-only mode set to ${mode.name.lowercase().replace('_', ' ')}")
                        }
                        .onFailure { error ->
                            snackbarHostState.showSnackbar("Mode change failed: ${error.message ?: "try again"}")
                        }
                }
            }
        }
    }

    WelvaTorTheme(
        internetSessionActive = snapshot.internetConsent.isInternetActive
    ) {
        WelvaTorAppContent(
            showBleSpike = showBleSpike,
            snapshot = snapshot,
            scope = scope,
            service = service,
            fakeService = fakeService,
            missingMeshPermissions = missingMeshPermissions,
            snackbarHostState = snackbarHostState,
            selectedTab = selectedTab,
            activeChatId = activeChatId,
            showOfflineTools = showOfflineTools,
            onRequestMeshPermissions = onRequestMeshPermissions,
            requestModeChange = requestModeChange,
            showWipeCountdown = showWipeCountdown,
            showOnboarding = showOnboarding,
            activeDisclosure = activeDisclosure,
            pendingInternetRequest = pendingInternetRequest
        )
    }
}
