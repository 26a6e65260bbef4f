package com.welvator.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.welvator.app.fake.FakeMessagingService
import com.welvator.app.spike.BleSpikeScreen
import com.welvator.app.ui.components.OnboardingDialog
import com.welvator.app.ui.components.WipedStateScreen
import com.welvator.core.service.DisclosureType
import com.welvator.core.service.InternetMode
import com.welvator.core.service.MessagingService
import com.welvator.core.service.WipeState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun noOp() {
}

/**
 * The app opens on the chats tab.
 */
private fun createSelectedTabState(): MutableState<MainTab> = mutableStateOf(MainTab.CHATS)

private fun getSelectedTab(selectedTab: MutableState<MainTab>): MainTab = selectedTab.value

private fun setSelectedTab(
        selectedTab: MutableState<MainTab>,
        tab: MainTab
) {
    selectedTab.value = tab
}

/**
 * Null means no chat is open.
 */
private fun createActiveChatIdState(): MutableState<String?> = mutableStateOf<String?>(null)

private fun getActiveChatId(activeChatId: MutableState<String?>): String? = activeChatId.value

private fun setActiveChatId(
        activeChatId: MutableState<String?>,
        value: String?
) {
    activeChatId.value = value
}

private fun createShowOfflineToolsState(): MutableState<Boolean> = mutableStateOf(false)

private fun getShowOfflineTools(showOfflineTools: MutableState<Boolean>): Boolean = showOfflineTools.value

private fun setShowOfflineTools(
        showOfflineTools: MutableState<Boolean>,
        value: Boolean
) {
    showOfflineTools.value = value
}

private fun createShowBleSpikeState(): MutableState<Boolean> = mutableStateOf(false)

private fun getShowBleSpike(showBleSpike: MutableState<Boolean>): Boolean = showBleSpike.value

private fun setShowBleSpike(
        showBleSpike: MutableState<Boolean>,
        value: Boolean
) {
    showBleSpike.value = value
}

private fun createShowWipeCountdownState(): MutableState<Boolean> = mutableStateOf(false)

private fun getShowWipeCountdown(showWipeCountdown: MutableState<Boolean>): Boolean = showWipeCountdown.value

private fun setShowWipeCountdown(
        showWipeCountdown: MutableState<Boolean>,
        value: Boolean
) {
    showWipeCountdown.value = value
}

private fun createShowOnboardingState(): MutableState<Boolean> = mutableStateOf(false)

private fun getShowOnboarding(showOnboarding: MutableState<Boolean>): Boolean = showOnboarding.value

private fun setShowOnboarding(
        showOnboarding: MutableState<Boolean>,
        value: Boolean
) {
    showOnboarding.value = value
}

/**
 * Null when no internet mode request is pending.
 */
private fun getPendingInternetRequest(pendingInternetRequest: MutableState<Pair<InternetMode, Long>?>): Pair<InternetMode, Long>? = pendingInternetRequest.value

private fun setPendingInternetRequest(
        pendingInternetRequest: MutableState<Pair<InternetMode, Long>?>,
        pair: Pair<InternetMode, Long>?
) {
    pendingInternetRequest.value = pair
}

private fun getActiveDisclosure(activeDisclosure: MutableState<DisclosureType?>): DisclosureType? = activeDisclosure.value

private fun setActiveDisclosure(
        activeDisclosure: MutableState<DisclosureType?>,
        type: DisclosureType?
) {
    activeDisclosure.value = type
}

private fun getPreviousInternetActive(previousInternetActive: MutableState<Boolean?>): Boolean? = previousInternetActive.value

private fun setPreviousInternetActive(
        previousInternetActive: MutableState<Boolean?>,
        value: Boolean?
) {
    previousInternetActive.value = value
}

// Runs the internet mode change in the background.
internal fun launchModeChange(
        scope: CoroutineScope,
        service: MessagingService,
        snackbarHostState: SnackbarHostState,
        pendingInternetRequest: MutableState<Pair<InternetMode, Long>?>,
        activeDisclosure: MutableState<DisclosureType?>,
        mode: InternetMode,
        autoOffMs: Long?,
        ackFirst: Boolean,
        ackBridge: Boolean
) {
    // The request runs in its own coroutine, so UI callbacks return at once instead of waiting for
    // the change to finish.
    scope.launch() {
        WelvaTorAppRequestModeChange(service, mode, ackFirst, ackBridge, autoOffMs, snackbarHostState, pendingInternetRequest, activeDisclosure)
    }
}

// Shows the BLE spike, the wiped screen or the main scaffold, then the onboarding and modal dialogs.
@Composable
private fun WelvaTorAppContent(
        showBleSpike: MutableState<Boolean>,
        snapshot: WelvaTorUiSnapshot,
        scope: CoroutineScope,
        service: MessagingService,
        fakeService: FakeMessagingService,
        missingMeshPermissions: Boolean,
        snackbarHostState: SnackbarHostState,
        selectedTab: MutableState<MainTab>,
        activeChatId: MutableState<String?>,
        showOfflineTools: MutableState<Boolean>,
        onRequestMeshPermissions: () -> Unit,
        requestModeChange: (InternetMode, Long?, Boolean, Boolean) -> Unit,
        showWipeCountdown: MutableState<Boolean>,
        showOnboarding: MutableState<Boolean>,
        activeDisclosure: MutableState<DisclosureType?>,
        pendingInternetRequest: MutableState<Pair<InternetMode, Long>?>
) {
    // The spike screen replaces both the wiped screen and the scaffold. The onboarding and modal
    // dialogs below still compose on top of whichever branch ran.
    if (getShowBleSpike(showBleSpike)) {
        BleSpikeScreen(onBack = remember(showBleSpike) { { showBleSpike.value = false } })
    } else {
        // A completed wipe hides the scaffold whatever tab or chat is currently selected.
        if (snapshot.wipeState == WipeState.Completed) {
            // The reset runs in the given scope. The lambda is rebuilt only when the scope or
            // service changes.
            WipedStateScreen(onReset = remember(scope, service) { { scope.launch() { service.resetAfterWipe() } } })
        } else {
            val tab = getSelectedTab(selectedTab)
            val chatId = getActiveChatId(activeChatId)
            val offlineToolsVisible = getShowOfflineTools(showOfflineTools)
            // Each callback is remembered against its state object. The scaffold then gets the
            // same lambda instance on every recomposition while that state object stays the same.
            val onTabSelected: (MainTab) -> Unit = remember(selectedTab) { { value: MainTab -> selectedTab.value = value } }
            val onChatSelected: (String?) -> Unit = remember(activeChatId) { { value: String? -> activeChatId.value = value } }
            val onOfflineToolsChanged: (Boolean) -> Unit = remember(showOfflineTools) { { value: Boolean -> showOfflineTools.value = value } }
            // Mode changes from the scaffold never carry an acknowledgement; both flags are always
            // false.
            val onModeChange = remember(requestModeChange) { { mode: InternetMode, duration: Long? ->
                    requestModeChange(mode, duration, false, false)
                } }
            val onWipeRequested = remember(showWipeCountdown) { { showWipeCountdown.value = true } }
            val onOpenBleSpike = remember(showBleSpike) { { showBleSpike.value = true } }
            val onShowOnboarding = remember(showOnboarding) { { showOnboarding.value = true } }
            WelvaTorMainScaffold(service, fakeService, snapshot, tab, chatId, offlineToolsVisible, missingMeshPermissions, snackbarHostState, scope, onTabSelected, onChatSelected, onOfflineToolsChanged, onRequestMeshPermissions, onModeChange, onWipeRequested, onOpenBleSpike, onShowOnboarding)
        }
    }
    // Onboarding composes after the screen, so it shows over the spike, the wiped screen or the
    // scaffold.
    if (getShowOnboarding(showOnboarding)) {
        OnboardingDialog(onDismiss = remember(showOnboarding) { { showOnboarding.value = false } })
    }
    // Reading these states here subscribes this composable to them, so any change recomposes the
    // dialogs with fresh values.
    val wipeCountdownVisible = getShowWipeCountdown(showWipeCountdown)
    val disclosure = getActiveDisclosure(activeDisclosure)
    val pendingRequest = getPendingInternetRequest(pendingInternetRequest)
    val onDismissWipe = remember(showWipeCountdown) { { showWipeCountdown.value = false } }
    // The countdown, open chat and offline tools are cleared before the wipe is requested, all
    // inside the same coroutine. The selected tab is left as it was.
    val onConfirmWipe: () -> Unit = remember(showWipeCountdown, activeChatId, showOfflineTools, scope, service) { { scope.launch() { showWipeCountdown.value = false
                    activeChatId.value = null
                    showOfflineTools.value = false
                    service.requestWipe(immediate = true)
                } } }
    // Only internet DM and bridge downloads set a disclosure; other modes leave any current
    // disclosure unchanged. The mode change is requested in the same call, with both
    // acknowledgement flags false, without waiting for the dialog.
    val onActivateMode = remember(requestModeChange) { { mode: InternetMode, duration: Long? ->
            // Internet DM and bridge downloads open their disclosure dialog.
            when (mode) {
                InternetMode.INTERNET_DM -> activeDisclosure.value = DisclosureType.INTERNET_DM_ACTIVATION
                InternetMode.BRIDGE_DOWNLOADS -> activeDisclosure.value = DisclosureType.BRIDGE_ACTIVATION
                else -> Unit
            }
            requestModeChange(mode, duration, false, false)
        } }
    val onConfirmMode = remember(requestModeChange) { { mode: InternetMode, duration: Long? ->
            when (mode) {
                InternetMode.INTERNET_DM -> activeDisclosure.value =
                    DisclosureType.INTERNET_DM_ACTIVATION
                InternetMode.BRIDGE_DOWNLOADS -> activeDisclosure.value =
                    DisclosureType.BRIDGE_ACTIVATION
                else -> Unit
            }
            requestModeChange(mode, duration, false, false)
        } }
    // Dismissing clears the disclosure and the pending request together, so neither is left set
    // without the other.
    val onDismissDisclosure = remember() { { activeDisclosure.value = null
                pendingInternetRequest.value = null
            } }
    WelvaTorModalDialogs(wipeCountdownVisible, disclosure, pendingRequest, onDismissWipe, onConfirmWipe, onActivateMode, onConfirmMode, onDismissDisclosure)
}
