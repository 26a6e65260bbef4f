package com.welvator.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import com.welvator.app.fake.FakeMessagingService
import com.welvator.app.ui.screens.ChatListScreen
import com.welvator.app.ui.screens.ContactsScreen
import com.welvator.app.ui.screens.SettingsScreen
import com.welvator.core.service.InternetMode
import com.welvator.core.service.MessagingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Shows the screen for the selected main tab and wires its callbacks to the service.
@Composable
private fun TabContentRoute(
    service: MessagingService,
    fakeService: FakeMessagingService?,
    snapshot: WelvaTorUiSnapshot,
    selectedTab: MainTab,
    snackbarHostState: SnackbarHostState,
    scope: CoroutineScope,
    onSelectTab: (MainTab) -> Unit,
    onOpenChat: (String) -> Unit,
    onOpenOfflineTools: () -> Unit,
    onRequestModeChange: (InternetMode, Long) -> Unit,
    onOpenBleSpike: () -> Unit,
) {
    // Each service call is launched in the caller's scope, so a click returns at once and the work
    // runs only as long as that scope stays active.
    when (selectedTab) {
        // Navigation through onOpenChat runs before the service call is launched, so the chat
        // opens even while openChat is still pending. Conversation ids and contact ids both reach
        // onOpenChat as their raw string value.
        MainTab.CHATS -> ChatListScreen(
            conversations = snapshot.conversations,
            messageRequestCount = snapshot.messageRequests.size,
            onOpenConversation = { conversationId ->
                onOpenChat(conversationId.value)
                scope.launch { openChat(service, conversationId.value) }
            },
            onOpenContacts = { onSelectTab(MainTab.CONTACTS) },
        )

        // Online forwarding shows as enabled only when a fake service is present. Without one, the
        // fake-service callbacks still launch and receive null.
        MainTab.CONTACTS -> ContactsScreen(
            localIdentity = snapshot.localIdentity,
            contacts = snapshot.contacts,
            messageRequests = snapshot.messageRequests,
            onlineForwardingEnabled = fakeService != null,
            onCreateIdentity = { name ->
                scope.launch { createIdentity(service, name, snackbarHostState) }
            },
            onAddContactFromUri = { rawUri ->
                scope.launch { addContactFromUri(service, rawUri, snackbarHostState) }
            },
            onOpenChat = { contactId ->
                onOpenChat(contactId.value)
                scope.launch { openChatFromContacts(service, contactId.value) }
            },
            onConfirmFingerprint = { contactId, fingerprint ->
                scope.launch { confirmFingerprint(service, contactId.value, fingerprint, snackbarHostState) }
            },
            onBlockContact = { contactId -> scope.launch { block(service, contactId.value) } },
            onRemoveContact = { contactId -> scope.launch { remove(service, contactId.value) } },
            onReportContact = { contactId -> scope.launch { report(service, contactId.value) } },
            onOpenFakeService = { scope.launch { runFakeServiceAction(fakeService) } },
            onSimulateFakeContactRequest = { contactId ->
                scope.launch { simulateFakeRequest(fakeService, contactId.value) }
            },
        )

        // Mode change requests go straight to the caller without a launch here, unlike relay
        // configuration, which runs in scope.
        MainTab.SETTINGS -> SettingsScreen(
            consent = snapshot.internetConsent,
            onRequestModeChange = onRequestModeChange,
            onConfigureRelays = { relays ->
                scope.launch { configureRelays(service, relays, snackbarHostState) }
            },
            onOpenFakeService = { scope.launch { runSettingsAction(service, snackbarHostState) } },
            onOpenOfflineTools = onOpenOfflineTools,
            onOpenBleSpike = onOpenBleSpike,
        )
    }
}
