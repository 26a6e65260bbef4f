/*
 * Builds the main scaffold's top bar, status banner, bottom navigation, clear-chat dialog and the
 * content routes, all from a WelvaTorUiSnapshot plus callbacks passed in by the caller. Screens
 * report user actions through lambdas, and each route turns those into service calls launched in a
 * caller-supplied CoroutineScope, so that work is not cancelled when a screen leaves composition.
 * The clear-chat dialog's visibility is a MutableState<Boolean> owned by the caller: the top bar's
 * clear request sets it to true, and clearChatDialogShown reads it back. Results and errors from
 * actions that take a SnackbarHostState can be posted to the host that scaffoldSnackbarHost shows.
 */
package com.welvator.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welvator.app.fake.FakeMessagingService
import com.welvator.app.ui.components.TransportStatusBanner
import com.welvator.app.ui.screens.ChatListScreen
import com.welvator.app.ui.screens.ChatThreadScreen
import com.welvator.app.ui.screens.ContactsScreen
import com.welvator.app.ui.screens.SettingsScreen
import com.welvator.core.service.ContactRecord
import com.welvator.core.service.InternetMode
import com.welvator.core.service.MessagingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reads the flag that the top bar's clear request sets. Nothing in these functions sets it back to
 * false, so the owner of the state must do that when the dialog closes.
 */
internal fun clearChatDialogShown(state: State<Boolean>): Boolean = state.value

/**
 * The only code here that writes the dialog flag, called from the top bar's clear-chat request
 * with true.
 */
private fun setClearChatDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Shows snackbars for the same SnackbarHostState that the chat and tab routes hand to their action
 * helpers.
 */
@Composable
internal fun scaffoldSnackbarHost(snackbarHostState: SnackbarHostState) {
    SnackbarHost(hostState = snackbarHostState)
}

/**
 * Stacks the top bar above the transport banner. A triple tap on the logo calls the wipe callback
 * directly, with no confirmation step at this level.
 */
@Composable
internal fun scaffoldTopBarAndBanner(
    snapshot: WelvaTorUiSnapshot,
    openContact: ContactRecord?,
    showOfflineTools: Boolean,
    onOpenChat: (String?) -> Unit,
    onSetOfflineTools: (Boolean) -> Unit,
    onTriggerWipe: () -> Unit,
    missingMeshPermissions: Boolean,
    onRequestMeshPermissions: () -> Unit,
    onRequestModeChange: (InternetMode, Long?) -> Unit,
    scope: CoroutineScope,
    service: MessagingService,
    showClearChatDialog: MutableState<Boolean>
) {
    Column {
        // Read from the snapshot passed in, so the top bar's internet indicator follows each new
        // snapshot on recomposition.
        val internetActive = snapshot.internetConsent.isInternetActive
        ScaffoldTopBar(
            openContact = openContact,
            showOfflineTools = showOfflineTools,
            isInternetMode = internetActive,
            // Closes the open chat first, otherwise leaves the offline tools screen.
            onBack = {
                if (openContact != null) {
                    onOpenChat(null)
                } else {
                    onSetOfflineTools(false)
                }
            },
            onRequestClearChat = { setClearChatDialogShown(showClearChatDialog, true) },
            onTripleTapLogo = onTriggerWipe
        )
        // Turning internet off is launched in the caller's scope, so it lives as long as that scope
        // and not as long as the banner stays composed. The quick toggle asks for OWN_MESSAGES
        // with no auto-off, through the same disclosure path as Settings.
        TransportStatusBanner(
            consent = snapshot.internetConsent,
            meshStatus = snapshot.meshStatus,
            missingMeshPermissions = missingMeshPermissions,
            onRequestMeshPermissions = onRequestMeshPermissions,
            onQuickToggleInternet = { onRequestModeChange(InternetMode.OWN_MESSAGES, null) },
            onDisableInternet = { scope.launch { disableInternet(service) } }
        )
    }
}

@Composable
internal fun scaffoldBottomBar(inSubScreen: Boolean, selectedTab: MainTab, onSelectTab: (MainTab) -> Unit) {
    // Sub-screens (open chat, offline tools) hide the bottom navigation.
    if (inSubScreen) return
    Column {
        // The divider draws the line above the navigation bar, because the bar's tonal elevation
        // is set to zero.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        NavigationBar(
            containerColor = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp
        ) {
            navigationBarItems(selectedTab, onSelectTab)
        }
    }
}

/**
 * A stateless dialog that never hides itself. Tapping outside or pressing back calls onDismiss,
 * the same as Cancel, so the caller must clear its visibility state in both onDismiss and
 * onConfirm.
 */
@Composable
internal fun ClearChatConfirmDialog(
    displayName: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text("Clear")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        title = { Text("Clear chat?") },
        text = {
            Text("Delete all local messages with $displayName? Your contact and identity stay saved.")
        },
    )
}

/**
 * Shows one contact's thread. Every user action is launched in the given scope, so a send or retry
 * keeps running after the route leaves composition.
 */
@Composable
internal fun ActiveChatRoute(
    service: MessagingService,
    fakeService: FakeMessagingService?,
    contact: ContactRecord,
    blePeerCount: Int,
    snackbarHostState: SnackbarHostState,
    scope: CoroutineScope,
) {
    // Collection pauses while the lifecycle is below its active state. Until the first emission
    // arrives, the thread renders with no messages.
    val messages by service.observeMessages(contact.id).collectAsStateWithLifecycle(
        initialValue = emptyList(),
    )

    // The demo controls are shown only when a fake service exists. Even so, the simulate callbacks
    // below forward fakeService unchanged, which may be null.
    ChatThreadScreen(
        contact = contact,
        messages = messages,
        showDemoControls = fakeService != null,
        blePeerCount = blePeerCount,
        onSendMessage = { bodyText ->
            scope.launch {
                // The snackbar host is passed so the send helper can report to the user on the
                // same host the scaffold shows.
                activeChatSendMessage(
                    service = service,
                    contact = contact,
                    body = bodyText,
                    snackbarHostState = snackbarHostState,
                )
            }
        },
        onRetryMessage = { messageId ->
            scope.launch {
                activeChatRetryMessage(service, messageId)
            }
        },
        onSimulateDelivery = { messageId, delivery ->
            scope.launch {
                activeChatSimulateDeliveryState(fakeService, messageId, delivery)
            }
        },
        onSimulatePeers = { count ->
            scope.launch {
                activeChatSimulateBlePeerCount(fakeService, count)
            }
        },
        onSetAcceptance = { accepted ->
            scope.launch {
                // The accepted flag from the screen goes straight to the key-change helper, along
                // with the whole contact record rather than just its id.
                activeChatAcknowledgeKeyChange(service, contact, accepted)
            }
        },
    )
}

// Shows the screen for the selected main tab and wires its callbacks to the service.
@Composable
internal fun TabContentRoute(
    service: MessagingService,
    fakeService: FakeMessagingService?,
    snapshot: WelvaTorUiSnapshot,
    selectedTab: MainTab,
    snackbarHostState: SnackbarHostState,
    scope: CoroutineScope,
    onSelectTab: (MainTab) -> Unit,
    onOpenChat: (String) -> Unit,
    onOpenOfflineTools: () -> Unit,
    onRequestModeChange: (InternetMode, Long?) -> Unit,
    onOpenBleSpike: () -> Unit,
) {
    // Only the screen for the selected tab is composed. Switching tabs drops the previous screen
    // and keeps no state of its own here.
    when (selectedTab) {
        // Opening a conversation navigates first and then marks it read in the background, so
        // navigation does not wait for the service. Only the number of message requests reaches
        // this screen, not the requests themselves.
        MainTab.CHATS -> ChatListScreen(
            conversations = snapshot.conversations,
            messageRequestCount = snapshot.messageRequests.size,
            onOpenConversation = { conversationId ->
                onOpenChat(conversationId.value)
                scope.launch { markConversationReadAction(service, conversationId.value) }
            },
            onOpenContacts = { onSelectTab(MainTab.CONTACTS) },
        )

        // Demo controls show as enabled only when a fake service is present. Without one, the
        // fake-service callbacks still launch and receive null.
        MainTab.CONTACTS -> ContactsScreen(
            localIdentity = snapshot.localIdentity,
            contacts = snapshot.contacts,
            messageRequests = snapshot.messageRequests,
            demoControlsEnabled = fakeService != null,
            onSaveDisplayName = { name ->
                scope.launch { saveDisplayName(service, name, snackbarHostState) }
            },
            onAddContactFromUri = { rawUri ->
                scope.launch { importContactCardAction(service, rawUri, snackbarHostState) }
            },
            onOpenChat = { contactId ->
                onOpenChat(contactId.value)
                scope.launch { markConversationRead(service, contactId.value) }
            },
            onConfirmFingerprint = { contactId, fingerprint ->
                scope.launch { markContactVerifiedAction(service, contactId.value, fingerprint, snackbarHostState) }
            },
            onBlockContact = { contactId -> scope.launch { blockContactAction(service, contactId.value) } },
            onAcceptRequest = { contactId -> scope.launch { acceptMessageRequestAction(service, contactId.value) } },
            onUnblockContact = { contactId -> scope.launch { unblockContactAction(service, contactId.value) } },
            onSimulateMessageRequest = { scope.launch { simulateNearbyRelayRequest(fakeService) } },
            onSimulateKeyChange = { contactId ->
                scope.launch { simulateKeyChange(fakeService, contactId.value) }
            },
        )

        // Mode changes are passed straight through, not launched here, so they go through the same
        // disclosure path as the banner's quick toggle. Relay changes and clearing all history run
        // in the scope and can report through the snackbar host.
        MainTab.SETTINGS -> SettingsScreen(
            consent = snapshot.internetConsent,
            onRequestModeChange = onRequestModeChange,
            onConfigureRelays = { relays ->
                scope.launch { updateRelays(service, relays, snackbarHostState) }
            },
            onClearAllHistory = { scope.launch { clearAllHistory(service, snackbarHostState) } },
            onOpenOfflineTools = onOpenOfflineTools,
            onOpenBleSpike = onOpenBleSpike,
        )
    }
}
