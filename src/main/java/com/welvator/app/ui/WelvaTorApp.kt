/*
 * Root Compose UI for the messaging app. It gathers every MessagingService flow into one
 * WelvaTorUiSnapshot, keeps navigation and dialog flags in remembered MutableState holders, and
 * picks one of three screens: the BLE spike screen, the wiped-state screen, or the main scaffold
 * with tabs, an open chat or the offline tools. Internet mode requests go through launchModeChange
 * to requestInternetMode, which also receives the pending-request and disclosure holders that the
 * disclosure dialogs read. Accepting a disclosure resends the parked request with acknowledgement
 * flags, and dismissing it clears both holders. Service failures reach the user as snackbars
 * through showErrorIfFailed and formatServiceError.
 */
package com.welvator.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welvator.app.R
import com.welvator.app.fake.FakeMessagingService
import com.welvator.app.spike.BleSpikeScreen
import com.welvator.app.ui.components.BridgeOptInDisclosureDialog
import com.welvator.app.ui.components.InternetFirstUseDisclosureDialog
import com.welvator.app.ui.components.OnboardingDialog
import com.welvator.app.ui.components.PanicWipeCountdownDialog
import com.welvator.app.ui.components.WelvaTorTopBar
import com.welvator.app.ui.components.WipedStateScreen
import com.welvator.app.ui.screens.TransportsHubScreen
import com.welvator.app.ui.theme.WelvaTorTheme
import com.welvator.core.service.ContactRecord
import com.welvator.core.service.DisclosureType
import com.welvator.core.service.InternetMode
import com.welvator.core.service.MessagingService
import com.welvator.core.service.ServiceError
import com.welvator.core.service.ServiceResult
import com.welvator.core.service.WipeState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch

/**
 * fakeService defaults to a safe cast of service, so it is null unless the real service is a
 * FakeMessagingService.
 */
@Composable
fun WelvaTorApp(
    service: MessagingService,
    fakeService: FakeMessagingService? = service as? FakeMessagingService,
    missingMeshPermissions: Boolean = false,
    onRequestMeshPermissions: () -> Unit = {},
    externalAlerts: Flow<String> = emptyFlow()
) {
    // Coroutines launched from this scope, such as mode changes, wipes and relay updates, are
    // cancelled when WelvaTorApp leaves composition.
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val snackbarHostState = remember { SnackbarHostState() }
    // The snapshot is rebuilt on every recomposition from the latest values of the service flows.
    val snapshot = collectServiceSnapshot(service)

    // The six holders created with rememberSaveable survive configuration changes, because
    // MainTab, String? and Boolean can all be saved. The three holders below use plain remember,
    // so a parked disclosure request and the last internet flag are lost when the activity is
    // recreated.
    val selectedTab = rememberSaveable { createSelectedTabState() }
    val activeChatId = rememberSaveable { createActiveChatIdState() }
    val showOfflineTools = rememberSaveable { createShowOfflineToolsState() }
    val showBleSpike = rememberSaveable { createShowBleSpikeState() }
    val showWipeCountdown = rememberSaveable { createShowWipeCountdownState() }
    val showOnboarding = rememberSaveable { createShowOnboardingState() }
    // Holds the requested mode and its auto-off duration in milliseconds while a disclosure dialog
    // is open. The dialogs replay this pair when the user accepts.
    val pendingInternetRequest = remember { mutableStateOf<Pair<InternetMode, Long?>?>(null) }
    val activeDisclosure = remember { mutableStateOf<DisclosureType?>(null) }
    // Starts as null so the first value observed is only recorded and does not cause a vibration.
    val previousInternetActive = remember { mutableStateOf<Boolean?>(null) }

    // Runs once for each service instance. Passing a different service restarts startMessaging.
    LaunchedEffect(service) {
        startMessaging(service)
    }

    LaunchedEffect(externalAlerts) {
        // collect suspends for as long as the flow lives. The default emptyFlow completes at once,
        // and a new externalAlerts instance cancels the old collector.
        externalAlerts.collect(SnackbarAlertCollector(snackbarHostState))
    }

    // Give haptic feedback whenever the internet session switches on or off.
    LaunchedEffect(snapshot.internetConsent.isInternetActive) {
        // Trace: null → true records true with no haptic; then true → false differs from the
        // stored value, so it vibrates and stores false.
        val previous = getPreviousInternetActive(previousInternetActive)
        if (previous != null && previous != snapshot.internetConsent.isInternetActive) {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        }
        // The new value is stored after the comparison, so the next change is compared against
        // this one.
        setPreviousInternetActive(previousInternetActive, snapshot.internetConsent.isInternetActive)
    }

    // Keyed on scope and service, so the lambda keeps its identity across recompositions. The
    // child remember blocks keyed on it therefore stay stable too. The arguments are mode,
    // auto-off duration, first-use acknowledgement and bridge acknowledgement.
    val requestModeChange: (InternetMode, Long?, Boolean, Boolean) -> Unit = remember(scope, service) {
        { mode, durationMs, ackFirst, ackBridge ->
            // A mode that needs a disclosure is parked with the dialog raised, so nothing changes
            // before the user sees it.
            launchModeChange(scope, service, snackbarHostState, pendingInternetRequest, activeDisclosure, mode, durationMs, ackFirst, ackBridge)
        }
    }

    // The theme changes with the internet session flag, so the whole UI restyles when a session
    // starts or stops.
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

private fun noOp() {
}

/**
 * Each accessor below takes the MutableState holder rather than its value. Writes from remembered
 * callbacks therefore land in the state owned by WelvaTorApp and trigger recomposition.
 */
private fun createSelectedTabState(): MutableState<MainTab> = mutableStateOf(MainTab.CHATS)

private fun getSelectedTab(selectedTab: MutableState<MainTab>): MainTab = selectedTab.value

private fun setSelectedTab(
        selectedTab: MutableState<MainTab>,
        tab: MainTab
) {
    selectedTab.value = tab
}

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

private fun getPendingInternetRequest(pendingInternetRequest: MutableState<Pair<InternetMode, Long?>?>): Pair<InternetMode, Long?>? = pendingInternetRequest.value

private fun setPendingInternetRequest(
        pendingInternetRequest: MutableState<Pair<InternetMode, Long?>?>,
        pair: Pair<InternetMode, Long?>?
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
        pendingInternetRequest: MutableState<Pair<InternetMode, Long?>?>,
        activeDisclosure: MutableState<DisclosureType?>,
        mode: InternetMode,
        autoOffMs: Long?,
        ackFirst: Boolean,
        ackBridge: Boolean
) {
    // Each call starts an independent coroutine. Two quick requests can be in flight together, and
    // their results arrive in whatever order requestInternetMode finishes.
    scope.launch {
        requestInternetMode(service, mode, ackFirst, ackBridge, autoOffMs, snackbarHostState, pendingInternetRequest, activeDisclosure)
    }
}

// Shows the BLE spike, the wiped screen or the main scaffold, then the onboarding and modal dialogs.
@Composable
private fun WelvaTorAppContent(
        showBleSpike: MutableState<Boolean>,
        snapshot: WelvaTorUiSnapshot,
        scope: CoroutineScope,
        service: MessagingService,
        fakeService: FakeMessagingService?,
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
        pendingInternetRequest: MutableState<Pair<InternetMode, Long?>?>
) {
    // The BLE spike screen takes precedence even over the wiped screen. The onboarding and modal
    // dialogs below sit outside this if, so they can still appear on top of it.
    if (getShowBleSpike(showBleSpike)) {
        BleSpikeScreen(onBack = remember(showBleSpike) { { setShowBleSpike(showBleSpike, false) } })
    } else {
        // Only WipeState.Completed swaps in the wiped screen. Every other wipe state keeps the
        // main scaffold.
        if (snapshot.wipeState == WipeState.Completed) {
            WipedStateScreen(onStartFresh = remember(scope, service) { { startFresh(scope, service) } })
        } else {
            val tab = getSelectedTab(selectedTab)
            val chatId = getActiveChatId(activeChatId)
            val offlineToolsVisible = getShowOfflineTools(showOfflineTools)
            // Each callback is remembered against the holder it writes. Recomposition then passes
            // the same lambda instance down, and children are not recomposed needlessly.
            val onTabSelected: (MainTab) -> Unit = remember(selectedTab) { { value: MainTab -> selectTab(selectedTab, value) } }
            val onChatSelected: (String?) -> Unit = remember(activeChatId) { { value: String? -> selectChat(activeChatId, value) } }
            val onOfflineToolsChanged: (Boolean) -> Unit = remember(showOfflineTools) { { value: Boolean -> updateOfflineToolsShown(showOfflineTools, value) } }
            // Mode changes from the tabs never carry acknowledgements. Both flags become true only
            // through the disclosure accept handlers below.
            val onModeChange = remember(requestModeChange) { { mode: InternetMode, duration: Long? ->
                    requestModeChangeWithoutAck(requestModeChange, mode, duration)
                } }
            val onWipeRequested = remember(showWipeCountdown) { { openWipeCountdown(showWipeCountdown) } }
            val onOpenBleSpike = remember(showBleSpike) { { openBleSpike(showBleSpike) } }
            val onShowOnboarding = remember(showOnboarding) { { openOnboarding(showOnboarding) } }
            WelvaTorMainScaffold(service, fakeService, snapshot, tab, chatId, offlineToolsVisible, missingMeshPermissions, snackbarHostState, scope, onTabSelected, onChatSelected, onOfflineToolsChanged, onRequestMeshPermissions, onModeChange, onWipeRequested, onOpenBleSpike, onShowOnboarding)
        }
    }
    // Drawn after the screen choice, so onboarding overlays whichever screen is showing.
    if (getShowOnboarding(showOnboarding)) {
        OnboardingDialog(onDismiss = remember(showOnboarding) { { closeOnboarding(showOnboarding) } })
    }
    val wipeCountdownVisible = getShowWipeCountdown(showWipeCountdown)
    val disclosure = getActiveDisclosure(activeDisclosure)
    // The pending pair is read here and given to the dialogs, so Accept replays exactly what was
    // parked.
    val pendingRequest = getPendingInternetRequest(pendingInternetRequest)
    val onDismissWipe = remember(showWipeCountdown) { { cancelWipeCountdown(showWipeCountdown) } }
    // The countdown, open chat and offline tools are cleared before the wipe is requested. The
    // selected tab is left as it was.
    val onConfirmWipe: () -> Unit = remember(showWipeCountdown, activeChatId, showOfflineTools, scope, service) { {
            confirmPanicWipe(scope, showWipeCountdown, activeChatId, showOfflineTools, service)
        } }
    // Accepting the first-use disclosure repeats the parked request with that acknowledgement;
    // accepting the bridge disclosure repeats it with both.
    val onAcceptFirstUse = remember(requestModeChange) { { mode: InternetMode, duration: Long? ->
            acceptFirstUseDisclosure(requestModeChange, activeDisclosure, mode, duration)
        } }
    val onAcceptBridge = remember(requestModeChange) { { mode: InternetMode, duration: Long? ->
            acceptBridgeDisclosure(requestModeChange, activeDisclosure, mode, duration)
        } }
    // Remembered without keys. This is correct only because both holders are created once by
    // WelvaTorApp and never replaced.
    val onDismissDisclosure = remember { { dismissDisclosure(activeDisclosure, pendingInternetRequest) } }
    // Called last so the countdown and disclosure dialogs compose above the onboarding dialog and
    // the screens.
    WelvaTorModalDialogs(wipeCountdownVisible, disclosure, pendingRequest, onDismissWipe, onConfirmWipe, onAcceptFirstUse, onAcceptBridge, onDismissDisclosure)
}

/**
 * Used after a completed wipe. It restarts messaging on the same service instance rather than
 * creating a new one.
 */
private fun startFresh(scope: CoroutineScope, service: MessagingService) {
    scope.launch {
        startMessaging(service)
    }
}

private fun selectTab(selectedTab: MutableState<MainTab>, tab: MainTab) {
    setSelectedTab(selectedTab, tab)
}

private fun selectChat(activeChatId: MutableState<String?>, chatId: String?) {
    setActiveChatId(activeChatId, chatId)
}

private fun updateOfflineToolsShown(showOfflineTools: MutableState<Boolean>, shown: Boolean) {
    setShowOfflineTools(showOfflineTools, shown)
}

/**
 * Passes false for both acknowledgements, so a first request for a mode that needs a disclosure
 * leads to a dialog rather than a change.
 */
private fun requestModeChangeWithoutAck(requestModeChange: (InternetMode, Long?, Boolean, Boolean) -> Unit, mode: InternetMode, duration: Long?) {
    requestModeChange(mode, duration, false, false)
}

private fun openWipeCountdown(showWipeCountdown: MutableState<Boolean>) {
    setShowWipeCountdown(showWipeCountdown, true)
}

private fun openBleSpike(showBleSpike: MutableState<Boolean>) {
    setShowBleSpike(showBleSpike, true)
}

private fun openOnboarding(showOnboarding: MutableState<Boolean>) {
    setShowOnboarding(showOnboarding, true)
}

private fun closeOnboarding(showOnboarding: MutableState<Boolean>) {
    setShowOnboarding(showOnboarding, false)
}

private fun cancelWipeCountdown(showWipeCountdown: MutableState<Boolean>) {
    setShowWipeCountdown(showWipeCountdown, false)
}

/**
 * The three flags are cleared synchronously before the wipe coroutine starts. The UI has therefore
 * left the chat and offline tools before panicWipe runs.
 */
private fun confirmPanicWipe(scope: CoroutineScope, showWipeCountdown: MutableState<Boolean>, activeChatId: MutableState<String?>, showOfflineTools: MutableState<Boolean>, service: MessagingService) {
    setShowWipeCountdown(showWipeCountdown, false)
    setActiveChatId(activeChatId, null)
    setShowOfflineTools(showOfflineTools, false)
    scope.launch {
        panicWipe(service)
    }
}

/**
 * The disclosure is cleared before the resend, so the dialog closes at once. The pending pair is
 * not touched here.
 */
private fun acceptFirstUseDisclosure(requestModeChange: (InternetMode, Long?, Boolean, Boolean) -> Unit, activeDisclosure: MutableState<DisclosureType?>, mode: InternetMode, duration: Long?) {
    setActiveDisclosure(activeDisclosure, null)
    requestModeChange(mode, duration, true, false)
}

/**
 * Resends with both acknowledgements set, the first-use one included.
 */
private fun acceptBridgeDisclosure(requestModeChange: (InternetMode, Long?, Boolean, Boolean) -> Unit, activeDisclosure: MutableState<DisclosureType?>, mode: InternetMode, duration: Long?) {
    setActiveDisclosure(activeDisclosure, null)
    requestModeChange(mode, duration, true, true)
}

/**
 * Clears both holders, so a later dialog cannot replay a request the user turned down.
 */
private fun dismissDisclosure(activeDisclosure: MutableState<DisclosureType?>, pendingInternetRequest: MutableState<Pair<InternetMode, Long?>?>) {
    setActiveDisclosure(activeDisclosure, null)
    setPendingInternetRequest(pendingInternetRequest, null)
}

/**
 * Each of the seven flows is collected with lifecycle awareness. A new value from any of them
 * recomposes the caller and yields a fresh snapshot.
 */
@Composable
private fun collectServiceSnapshot(service: MessagingService): WelvaTorUiSnapshot {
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
    fakeService: FakeMessagingService?,
    snapshot: WelvaTorUiSnapshot,
    selectedTab: MainTab,
    activeChatId: String?,
    showOfflineTools: Boolean,
    missingMeshPermissions: Boolean,
    snackbarHostState: SnackbarHostState,
    scope: CoroutineScope,
    onSelectTab: (MainTab) -> Unit,
    onOpenChat: (String?) -> Unit,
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

    // openContact is looked up by id in snapshot.contacts. If that id is no longer listed,
    // openContact is null and the tabs show, even though activeChatId still holds the id.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        snackbarHost = { scaffoldSnackbarHost(snackbarHostState) },
        bottomBar = {
            scaffoldBottomBar(inSubScreen, selectedTab, onSelectTab)
        },
        topBar = {
            scaffoldTopBarAndBanner(snapshot, openContact, showOfflineTools, onOpenChat, onSetOfflineTools, onTriggerWipe, missingMeshPermissions, onRequestMeshPermissions, onRequestModeChange, scope, service, showClearChatDialog)
        }
    ) { paddingValues ->
        mainScaffoldContent(openContact, service, fakeService, snapshot, snackbarHostState, scope, showOfflineTools, onOpenOnboarding, selectedTab, onSelectTab, onOpenChat, onSetOfflineTools, onRequestModeChange, onOpenBleSpike, paddingValues)
    }

    // Confirmation before clearing the open chat's history.
    if (clearChatDialogShown(showClearChatDialog) && openContact != null) {
        // Shown only while the flag is set and the contact resolves. If the contact disappears,
        // the dialog hides but the flag stays true, so the dialog returns if that contact
        // reappears.
        ClearChatConfirmDialog(displayName = openContact.displayName, onDismiss = remember {
            { dismissClearChatDialog(showClearChatDialog) }
        }, onConfirm = remember(scope, service, openContact, snackbarHostState) {
            { onConfirmClearChat(scope,showClearChatDialog,service,openContact,snackbarHostState) }
        })
    }
}

@Composable
internal fun RowScope.navigationBarItems(
    selectedTab: MainTab,
    onSelectTab: (MainTab) -> Unit,
) {
    // One item per MainTab entry, in declaration order. The selected tab shows selectedIcon, and
    // the others show unselectedIcon.
    for (tab in MainTab.entries) {
        val isSelected = selectedTab == tab
        // Labels carry the meaning, so the icon's contentDescription is null to avoid a duplicate
        // announcement.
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

/**
 * Chooses the body of the scaffold inside its inner padding, so content does not sit under the top
 * and bottom bars.
 */
@Composable
private fun mainScaffoldContent(
    openContact: ContactRecord?,
    service: com.welvator.core.service.MessagingService,
    fakeService: com.welvator.app.fake.FakeMessagingService?,
    snapshot: WelvaTorUiSnapshot,
    snackbarHostState: SnackbarHostState,
    scope: kotlinx.coroutines.CoroutineScope,
    showOfflineTools: Boolean,
    onOpenOnboarding: () -> Unit,
    selectedTab: MainTab,
    onSelectTab: (MainTab) -> Unit,
    onOpenChat: (String) -> Unit,
    onSetOfflineTools: (Boolean) -> Unit,
    onRequestModeChange: (InternetMode, Long?) -> Unit,
    onOpenBleSpike: () -> Unit,
    innerPadding: androidx.compose.foundation.layout.PaddingValues,
) {
    Box(
        modifier = Modifier.fillMaxSize().padding(innerPadding),
        contentAlignment = Alignment.TopStart,
    ) {
        when {
            // Precedence is open chat first, then offline tools, then the selected tab. Example:
            // with a chat open and offline tools also true, the chat is shown.
            openContact != null -> ActiveChatRoute(
                service = service,
                fakeService = fakeService,
                contact = openContact,
                blePeerCount = snapshot.meshStatus.blePeerCount,
                snackbarHostState = snackbarHostState,
                scope = scope,
            )

            // The offline tools panel receives only the consent state and the onboarding opener.
            showOfflineTools -> TransportsHubScreen(
                consent = snapshot.internetConsent,
                onOpenOnboarding = onOpenOnboarding,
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
                onOpenOfflineTools = { onSetOfflineTools(true) },
                onRequestModeChange = onRequestModeChange,
                onOpenBleSpike = onOpenBleSpike,
            )
        }
    }
}

/**
 * Only closes the dialog. The chat and its history are untouched.
 */
private fun dismissClearChatDialog(showClearChatDialog: MutableState<Boolean>) {
    showClearChatDialog.value = false
}

/**
 * The flag is cleared synchronously, so the dialog closes before clearChatAndNotify runs in the
 * background.
 */
private fun onConfirmClearChat(
    scope: kotlinx.coroutines.CoroutineScope,
    showClearChatDialog: MutableState<Boolean>,
    service: com.welvator.core.service.MessagingService,
    openContact: ContactRecord,
    snackbarHostState: SnackbarHostState,
) {
    showClearChatDialog.value = false
    scope.launch {
        clearChatAndNotify(service, openContact, snackbarHostState)
    }
}

/**
 * Builds the title, subtitle and optional buttons from the same open-chat and offline-tools state
 * that mainScaffoldContent uses.
 */
@Composable
internal fun ScaffoldTopBar(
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
    // The subtitle and title use different precedence. With a chat open and offline tools true,
    // the title is the contact's name but the subtitle is null, because offline tools is checked
    // first here.
    val subtitle = when {
        showOfflineTools -> null
        openContact == null -> stringResource(R.string.app_tagline)
        // Only VERIFIED gets "Verified contact". Every other status falls to "End-to-end
        // encrypted".
        openContact.verificationStatus == com.welvator.core.service.VerificationStatus.VERIFIED ->
            "Verified contact"

        else -> "End-to-end encrypted"
    }
    // A back button is shown inside a chat or the offline tools, not on the main tabs.
    val navigationIcon = when {
        // Null only on the main tabs. The same onBack button serves both the chat and the offline
        // tools.
        openContact == null && !showOfflineTools -> null

        else -> {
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
    // Clear-chat appears only when a chat is open, even if offline tools is also true.
    val actions = when {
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
        navigationAction = navigationIcon,
        trailingAction = actions,
        onTripleTapLogo = onTripleTapLogo,
    )
}

/**
 * Sends the relay list to updateNostrRelays and shows a snackbar only if the service returns a
 * failure.
 */
private fun launchRelayUpdate(
    scope: CoroutineScope,
    service: com.welvator.core.service.MessagingService,
    snackbarHostState: SnackbarHostState,
    relays: List<String>,
) {
    scope.launch {
        showErrorIfFailed(service.updateNostrRelays(relays), snackbarHostState)
    }
}

/**
 * Modal dialogs: panic-wipe countdown and internet disclosure.
 */
@Composable
private fun WelvaTorModalDialogs(
    showWipeCountdown: Boolean,
    activeDisclosure: DisclosureType?,
    pendingInternetRequest: Pair<InternetMode, Long?>?,
    onCancelWipe: () -> Unit,
    onConfirmWipe: () -> Unit,
    onAcceptFirstUse: (InternetMode, Long?) -> Unit,
    onAcceptBridge: (InternetMode, Long?) -> Unit,
    onDismissDisclosure: () -> Unit,
) {
    // The countdown has no separate confirm step. When it finishes, it calls onConfirmWipe
    // directly.
    if (showWipeCountdown) {
        PanicWipeCountdownDialog(
            onCancel = onCancelWipe,
            onCountdownFinished = onConfirmWipe,
        )
    }

    // If pendingInternetRequest is null, Accept does nothing and activeDisclosure stays set, so
    // the dialog remains open until dismissed.
    when (activeDisclosure) {
        DisclosureType.INTERNET_FIRST_USE -> InternetFirstUseDisclosureDialog(
            onAccept = { pendingInternetRequest?.let { (mode, tw) -> onAcceptFirstUse(mode, tw) } },
            onDismiss = onDismissDisclosure,
        )
        DisclosureType.BRIDGE_OPT_IN -> BridgeOptInDisclosureDialog(
            onAccept = { pendingInternetRequest?.let { (mode, tw) -> onAcceptBridge(mode, tw) } },
            onDismiss = onDismissDisclosure,
        )
        // Shows no disclosure dialog.
        null -> {}
    }
}

// ================================================================
// Helpers
// ================================================================

internal suspend fun showErrorIfFailed(
    result: ServiceResult<*>,
    snackbarHostState: SnackbarHostState,
) {
    // showSnackbar suspends until the snackbar is dismissed or times out, so the calling coroutine
    // waits that long. Success results return at once.
    if (result is ServiceResult.Failure) {
        snackbarHostState.showSnackbar(formatServiceError(result.error))
    }
}

/**
 * The when is exhaustive over ServiceError, so adding a subtype stops compilation until a message
 * is added. Example: MessageTooLarge with actualBytes 70000 and maxBytes 65536 gives "Message too
 * large (70000/65536 bytes)".
 */
internal fun formatServiceError(error: ServiceError): String = when (error) {
    is ServiceError.StorageFailure       -> error.reason
    is ServiceError.MessageNotFound      -> "Message not found"
    is ServiceError.ContactNotFound      -> "Contact not found"
    is ServiceError.ContactBlocked       -> "Contact is blocked"
    is ServiceError.InvalidInput         -> error.reason
    is ServiceError.DisclosureRequired   -> "Disclosure required"
    is ServiceError.MessageTooLarge      -> "Message too large (${error.actualBytes}/${error.maxBytes} bytes)"
    is ServiceError.FingerprintMismatch  -> "Fingerprint does not match"
    is ServiceError.InvalidRelayUrl      -> "Invalid relay URL: ${error.relayUrl}"
    // Matched without "is", so ServiceWiped is compared as a single object instance rather than by
    // type.
    ServiceError.ServiceWiped            -> "Device wiped — start fresh"
    is ServiceError.Unexpected           -> error.reason
}
