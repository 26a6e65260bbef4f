package com.welvator.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.welvator.app.fake.FakeMessagingService
import com.welvator.core.service.InternetMode
import com.welvator.core.service.MessagingService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun welvaTorAppLambda71Lambda44Lambda43(scope: CoroutineScope, service: MessagingService) {
    scope.launch {
        welvaTorAppJob1(service)
    }
}

private fun welvaTorAppLambda71Lambda46Lambda45(selectedTab: MutableState<MainTab>, tab: MainTab) {
    welvaTorAppLambda6(selectedTab, tab)
}

private fun welvaTorAppLambda71Lambda48Lambda47(activeChatId: MutableState<String?>, it: String?) {
    welvaTorAppLambda10(activeChatId, it)
}

private fun welvaTorAppLambda71Lambda50Lambda49(showOfflineTools: MutableState<Boolean>, it: Boolean) {
    welvaTorAppLambda14(showOfflineTools, it)
}

/**
 * Both flags are false on this path, unlike the two disclosure-confirm paths below.
 */
private fun welvaTorAppLambda71Lambda52Lambda51(requestModeChange: (InternetMode, Long?, Boolean, Boolean) -> Unit, mode: InternetMode, duration: Long?) {
    requestModeChange(mode, duration, false, false)
}

private fun welvaTorAppLambda71Lambda54Lambda53(showWipeCountdown: MutableState<Boolean>) {
    welvaTorAppLambda22(showWipeCountdown, true)
}

private fun welvaTorAppLambda71Lambda56Lambda55(showBleSpike: MutableState<Boolean>) {
    welvaTorAppLambda18(showBleSpike, true)
}

private fun welvaTorAppLambda71Lambda58Lambda57(showOnboarding: MutableState<Boolean>) {
    welvaTorAppLambda26(showOnboarding, true)
}

private fun welvaTorAppLambda71Lambda60Lambda59(showOnboarding: MutableState<Boolean>) {
    welvaTorAppLambda26(showOnboarding, false)
}

private fun welvaTorAppLambda71Lambda62Lambda61(showWipeCountdown: MutableState<Boolean>) {
    welvaTorAppLambda22(showWipeCountdown, false)
}

/**
 * The chat and offline tools are closed before the job is launched, so neither is still open while
 * it runs.
 */
private fun welvaTorAppLambda71Lambda64Lambda63(scope: CoroutineScope, showWipeCountdown: MutableState<Boolean>, activeChatId: MutableState<String?>, showOfflineTools: MutableState<Boolean>, service: MessagingService) {
    welvaTorAppLambda22(showWipeCountdown, false)
    welvaTorAppLambda10(activeChatId, null)
    welvaTorAppLambda14(showOfflineTools, false)
    scope.launch {
        welvaTorAppJob2(service)
    }
}

/**
 * The disclosure is cleared before the request is made, so the dialog closes whatever the request
 * does.
 */
private fun welvaTorAppLambda71Lambda66Lambda65(requestModeChange: (InternetMode, Long?, Boolean, Boolean) -> Unit, activeDisclosure: MutableState<DisclosureType?>, mode: InternetMode, duration: Long?) {
    welvaTorAppLambda32(activeDisclosure, null)
    requestModeChange(mode, duration, true, false)
}

/**
 * This matches the handler above except for the last flag, which is true here.
 */
private fun welvaTorAppLambda71Lambda68Lambda67(requestModeChange: (InternetMode, Long?, Boolean, Boolean) -> Unit, activeDisclosure: MutableState<DisclosureType?>, mode: InternetMode, duration: Long?) {
    welvaTorAppLambda32(activeDisclosure, null)
    requestModeChange(mode, duration, true, true)
}

/**
 * Cancelling clears the pending request along with the disclosure, so a later confirmation cannot
 * apply an old mode and duration.
 */
private fun welvaTorAppLambda71Lambda70Lambda69(activeDisclosure: MutableState<DisclosureType?>, pendingInternetRequest: MutableState<Pair<InternetMode, Long>?>) {
    welvaTorAppLambda32(activeDisclosure, null)
    welvaTorAppLambda29(pendingInternetRequest, null)
}

@Composable
private fun collectServiceSnapshot(service: MessagingService): WelvaTorUiSnapshot {
    // Each flow is collected only while the lifecycle is at least STARTED. A change in any one of
    // them rebuilds the whole snapshot.
    val identity = service.localIdentity.collectAsStateWithLifecycle().value
    val conversations = service.conversations.collectAsStateWithLifecycle().value
    val contacts = service.contacts.collectAsStateWithLifecycle().value
    val requests = service.messageRequests.collectAsStateWithLifecycle().value
    val mesh = service.meshStatus.collectAsStateWithLifecycle().value
    val consent = service.internetConsent.collectAsStateWithLifecycle().value
    val wipeState = service.wipeState.collectAsStateWithLifecycle().value
    return WelvaTorUiSnapshot(
        localIdentity = identity,
        conversations = conversations,
        contacts = contacts,
        messageRequests = requests,
        meshStatus = mesh,
        internetConsent = consent,
        wipeState = wipeState
    )
}

@Composable
private fun WelvaTorMainScaffold(
    service: MessagingService,
    fakeService: FakeMessagingService,
    snapshot: WelvaTorUiSnapshot,
    selectedTab: MainTab,
    activeChatId: String?,
    showOfflineTools: Boolean,
    missingMeshPermissions: Boolean,
    snackbarHostState: SnackbarHostState,
    scope: CoroutineScope,
    onSelectTab: (MainTab) -> Unit,
    onOpenChat: (String) -> Unit,
    onSetOfflineTools: (Boolean) -> Unit,
    onRequestMeshPermissions: () -> Unit,
    onRequestModeChange: (InternetMode, Long?) -> Unit,
    onTriggerWipe: () -> Unit,
    onOpenBleSpike: () -> Unit,
    onOpenOnboarding: () -> Unit
) {
    // Resolve the contact whose chat is open.
    val openContact = activeChatId?.let { id ->
        snapshot.contacts.firstOrNull { it.id.value == id }
    }
    // Clear-chat-confirmation dialog state
    val showClearChatDialog = remember { mutableStateOf(false) }
    // True when a chat or the offline tools panel is open.
    val inSubScreen = openContact != null || showOfflineTools

    // The bottom bar receives inSubScreen. If activeChatId matches no contact, openContact is null
    // and the chat counts as closed.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        snackbarHost = { welvaTorMainScaffoldLambda103(snackbarHostState) },
        bottomBar = {
            welvaTorMainScaffoldLambda102(inSubScreen, selectedTab, onSelectTab)
        },
        topBar = {
            welvaTorMainScaffoldLambda94(snapshot, openContact, showOfflineTools, onOpenChat, onSetOfflineTools, onTriggerWipe, missingMeshPermissions, onRequestMeshPermissions, onRequestModeChange, scope, service, showClearChatDialog)
        }
    ) { paddingValues ->
        welvaTorMainScaffoldLambda107(openContact, service, fakeService, snapshot, snackbarHostState, scope, showOfflineTools, onOpenOnboarding, selectedTab, onSelectTab, onOpenChat, onSetOfflineTools, onRequestModeChange, onOpenBleSpike, paddingValues)
    }

    // Confirmation before clearing the open chat's history.
    if (showClearChatDialog.value && openContact != null) {
        // onConfirm is re-remembered when the contact, scope, service or snackbar host changes, so
        // it never acts on an earlier chat. onDismiss only needs the state object, which stays the
        // same, so it takes no keys.
        ClearChatConfirmDialog(displayName = openContact.displayName, onDismiss = remember {
            { welvaTorMainScaffoldLambda108(showClearChatDialog) }
        }, onConfirm = remember(scope, service, openContact, snackbarHostState) {
            { welvaTorMainScaffoldLambda110(scope,showClearChatDialog,service,openContact,snackbarHostState) }
        })
    }
}
