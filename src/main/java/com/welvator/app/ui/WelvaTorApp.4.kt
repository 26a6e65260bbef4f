package com.welvator.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.welvator.app.R
import com.welvator.app.ui.components.WelvaTorTopBar
import com.welvator.app.ui.screens.TransportsHubScreen
import com.welvator.core.service.ContactRecord
import kotlinx.coroutines.launch

@Composable
private fun RowScope.navigationBarItems(
    selectedTab: MainTab,
    onSelectTab: (MainTab) -> Unit,
) {
    // Items appear in the declaration order of MainTab.entries, so reordering the enum reorders
    // the bar.
    for (tab in MainTab.entries) {
        val isSelected = selectedTab == tab
        NavigationBarItem(
            selected = isSelected,
            onClick = { onSelectTab(tab) },
            icon = {
                Icon(
                    imageVector = if (isSelected) tab.selectedIcon else tab.unselectedIcon,
                    contentDescription = null,
                )
            },
            label = { Text(tab.label) },
            colors = NavigationBarItemDefaults.colors(
                indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                selectedIconColor = MaterialTheme.colorScheme.onPrimaryContainer,
                unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
            ),
        )
    }
}

@Composable
private fun mainScaffoldContent(
    openContact: ContactRecord?,
    service: com.welvator.core.service.MessagingService,
    fakeService: com.welvator.app.fake.FakeMessagingService,
    snapshot: WelvaTorUiSnapshot,
    snackbarHostState: SnackbarHostState,
    scope: kotlinx.coroutines.CoroutineScope,
    showOfflineTools: Boolean,
    onOpenOnboarding: () -> Unit,
    selectedTab: MainTab,
    onSelectTab: (MainTab) -> Unit,
    onOpenChat: (ContactRecord) -> Unit,
    onSetOfflineTools: (Boolean) -> Unit,
    onRequestModeChange: (Boolean, Boolean) -> Unit,
    onOpenBleSpike: () -> Unit,
    innerPadding: androidx.compose.foundation.layout.PaddingValues,
) {
    Box(
        modifier = Modifier.fillMaxSize().padding(innerPadding),
        contentAlignment = Alignment.Companion.TopStart,
    ) {
        when {
            // Branch order sets priority: an open chat hides both the offline tools and the tabs,
            // and the offline tools hide the tabs. So the offline-tools flag can stay set while a
            // chat is open.
            openContact != null -> ActiveChatRoute(
                service = service,
                fakeService = fakeService,
                contact = openContact,
                blePeerCount = snapshot.meshStatus.blePeerCount,
                snackbarHostState = snackbarHostState,
                scope = scope,
            )

            showOfflineTools -> TransportsHubScreen(
                state = snapshot.internetConsent,
                onRequestConsent = onOpenOnboarding,
            )

            else -> TabContentRoute(
                service = service,
                fakeService = fakeService,
                snapshot = snapshot,
                selectedTab = selectedTab,
                snackbarHostState = snackbarHostState,
                scope = scope,
                onSelectTab = onSelectTab,
                onOpenChat = onOpenChat,
                onShowOfflineTools = { onSetOfflineTools(true) },
                onRequestModeChange = onRequestModeChange,
                onOpenBleSpike = onOpenBleSpike,
            )
        }
    }
}

private fun dismissClearChatDialog(showClearChatDialog: MutableState<Boolean>) {
    showClearChatDialog.value = false
}

private fun onConfirmClearChat(
    scope: kotlinx.coroutines.CoroutineScope,
    showClearChatDialog: MutableState<Boolean>,
    service: com.welvator.core.service.MessagingService,
    openContact: ContactRecord,
    snackbarHostState: SnackbarHostState,
) {
    // The dialog closes before the clear starts, so it closes even if clearing fails or is still
    // running.
    showClearChatDialog.value = false
    // The clear is a suspend call, so it runs in the caller's scope rather than on the click
    // handler.
    scope.launch {
        clearChatAndNotify(service, openContact, snackbarHostState)
    }
}

@Composable
private fun ScaffoldTopBar(
    isInternetMode: Boolean,
    openContact: ContactRecord?,
    showOfflineTools: Boolean,
    onBack: () -> Unit,
    onRequestClearChat: () -> Unit,
    onTripleTapLogo: () -> Unit,
) {
    val title = when {
        openContact != null -> openContact.displayName
        showOfflineTools -> "Offline & Radio Tools"
        else -> stringResource(R.string.app_name)
    }
    val subtitle = when {
        // This is checked before the contact, so the tools view has no subtitle even when
        // openContact is set, while the title still follows the contact.
        showOfflineTools -> null
        openContact == null -> stringResource(R.string.app_tagline)
        // Any status other than VERIFIED, including those added later, falls through to the
        // encrypted subtitle.
        openContact.verificationStatus == com.welvator.core.service.VerificationStatus.VERIFIED ->
            "Verified contact"

        else -> "End-to-end encrypted"
    }
    // A back button is shown inside a chat or the offline tools, not on the main tabs.
    val navigationIcon = when {
        openContact == null && !showOfflineTools -> null

        else -> {
            // The same onBack serves both the chat and the tools view, so it must leave whichever
            // one is showing.
            @Composable {
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                    )
                }
            }
        }
    }
    val actions = when {
        // Clearing only makes sense for one conversation, so the delete action exists only while a
        // chat is open.
        openContact != null -> {
            @Composable {
                IconButton(onClick = onRequestClearChat) {
                    Icon(
                        Icons.Default.DeleteOutline,
                        contentDescription = "Clear chat",
                    )
                }
            }
        }

        else -> null
    }
    WelvaTorTopBar(
        isInternetMode = isInternetMode,
        title = title,
        subtitle = subtitle,
        navigationIcon = navigationIcon,
        actions = actions,
        onRadioModeLogoTripleTap = onTripleTapLogo,
    )
}
