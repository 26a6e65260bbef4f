package com.welvator.app.ui

import android.os.Parcelable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welvator.app.ui.components.TransportStatusBanner
import com.welvator.core.service.ContactRecord
import com.welvator.core.service.InternetMode
import com.welvator.core.service.MessagingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun clearChatDialogShown(state: State<Boolean>): Boolean = state.value

private fun setClearChatDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun scaffoldSnackbarHost(snackbarHostState: SnackbarHostState) {
    SnackbarHost(hostState = snackbarHostState)
}

@Composable
private fun scaffoldContent(
    snapshot: WelvaTorUiSnapshot,
    openContact: ContactRecord?,
    showOfflineTools: Boolean,
    onOpenChat: (ContactRecord?) -> Unit,
    onSetOfflineTools: (Boolean) -> Unit,
    onTriggerWipe: () -> Unit,
    missingMeshPermissions: Boolean,
    onRequestMeshPermissions: () -> Unit,
    onRequestModeChange: (InternetMode, Parcelable?) -> Unit,
    scope: CoroutineScope,
    service: MessagingService,
    showClearChatDialog: MutableState<Boolean>
) {
    Column {
        // Read once per recomposition so the top bar and the banner's consent come from the same
        // snapshot.
        val internetActive = snapshot.internetConsent.isInternetActive()
        ScaffoldTopBar(
            openContact = openContact,
            showOfflineTools = showOfflineTools,
            isInternetActive = internetActive,
            // Closes the open chat first, otherwise leaves the offline tools screen.
            onBack = {
                if (openContact != null) {
                    onOpenChat(null)
                } else {
                    onSetOfflineTools(false)
                }
            },
            onShowClearChat = { setClearChatDialogShown(showClearChatDialog, true) },
            onTriggerPanic = onTriggerWipe
        )
        // The mesh retry is launched in the caller's scope, so it lives as long as that scope and
        // not as long as the banner stays composed. Turning internet off from the banner always
        // asks for OWN_MESSAGES and passes no Parcelable.
        TransportStatusBanner(
            consent = snapshot.internetConsent,
            mesh = snapshot.meshStatus,
            missingPermissions = missingMeshPermissions,
            onRequestMissingPermissions = onRequestMeshPermissions,
            onTurnOffInternet = { onRequestModeChange(InternetMode.OWN_MESSAGES, null) },
            onRetryMesh = { scope.launch { service.startMesh() } }
        )
    }
}

@Composable
private fun scaffoldBottomBar(inSubScreen: Boolean, selectedTab: MainTab, onSelectTab: (MainTab) -> Unit) {
    // Sub-screens (open chat, offline tools) hide the bottom navigation.
    if (inSubScreen) return
    Column {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // Zero tonal elevation keeps the bar exactly at the surface color, and the divider above
        // provides the separation instead.
        NavigationBar(
            containerColor = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp
        ) {
            mainTabs.forEach { tab ->
                NavigationBarItem(
                    selected = selectedTab == tab,
                    onClick = { onSelectTab(tab) },
                    icon = { Icon(tab.icon, contentDescription = stringResource(tab.labelId)) },
                    label = { Text(stringResource(tab.labelId)) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = MaterialTheme.colorScheme.onPrimary,
                        selectedTextColor = MaterialTheme.colorScheme.primary,
                        indicatorColor = MaterialTheme.colorScheme.primary,
                        unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                )
            }
        }
    }
}
