/*
 * Wraps the shared messaging core in an Android lifecycle. start builds or reuses a session
 * holding the key store, database, transports, core and wipe coordinator. The core's state flows
 * are mirrored into flows owned here by forwarder jobs, so observers keep the same flow objects
 * across sessions and wipes. lifecycleMutex serializes start, stop, shutdown and panic wipe, while
 * delegated calls go through withActiveCore without the lock. A completed wipe clears every
 * mirrored flow and makes delegated calls fail with ServiceWiped until start bootstraps a new
 * session.
 */
package com.welvator.app

import android.content.Context
import com.welvator.app.data.keystore.AndroidKeyStoreManager
import com.welvator.app.data.keystore.AndroidPanicWipeCoordinator
import com.welvator.app.data.store.RoomContactStore
import com.welvator.app.data.store.RoomMessageStore
import com.welvator.app.data.store.RoomQueueStore
import com.welvator.app.data.store.RoomSeenCache
import com.welvator.app.data.store.RoomSettingsStore
import com.welvator.core.crypto.CryptoBackend
import com.welvator.core.crypto.KeyStore
import com.welvator.core.rotation.KeyRotationStatement
import com.welvator.core.routing.OmbImportReport
import com.welvator.core.service.ChatMessage
import com.welvator.core.service.ContactId
import com.welvator.core.service.ContactRecord
import com.welvator.core.service.ConversationSummary
import com.welvator.core.service.CoreMessagingService
import com.welvator.core.service.IdentitySummary
import com.welvator.core.service.InternetConsentState
import com.welvator.core.service.InternetMode
import com.welvator.core.service.MeshStatus
import com.welvator.core.service.MessageId
import com.welvator.core.service.MessagingService
import com.welvator.core.service.MessagingServiceContractRules
import com.welvator.core.service.ServiceError
import com.welvator.core.service.ServiceResult
import com.welvator.core.service.WipeState
import com.welvator.core.transport.TransportId
import com.welvator.transport.ble.BleMeshTransport
import com.welvator.transport.nostr.NostrLinkProfile
import com.welvator.transport.nostr.NostrTransport
import com.welvator.transport.lora.AndroidMeshtasticHardwareBridge
import com.welvator.transport.lora.LoraMeshTransport
import com.welvator.transport.lora.MeshtasticBridgeAdapter
import com.welvator.transport.wifi.LanAutoMeshTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Android composition root for the shared [CoreMessagingService].
 *
 * [CoreMessagingService] is constructed only after the database has been opened with the
 * [AndroidKeyStoreManager]; the same key store is shared with the [AndroidPanicWipeCoordinator].
 */
class AndroidWelvaTorService(
    internal val dependencies: AndroidRuntimeDependencies,
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : MessagingService {

    /** Convenience constructor binding default framework dependencies plus the LAN auto-mesh and LoRa transports. */
    constructor(context: Context) : this(
        dependencies = AndroidRuntimeDependencies(
            appContext = context.applicationContext,
            extraTransportsFactory = {
                listOf(LanAutoMeshTransport(), LoraMeshTransport(MeshtasticBridgeAdapter(AndroidMeshtasticHardwareBridge(context))))
            },
        ),
    )

    /**
     * Read without the lock by the diagnostic accessors, withActiveCore and the queue helpers. It
     * is written only while lifecycleMutex is held: in start, in bootstrapFreshSessionLocked
     * (reached only from start), in shutdownAndCloseDatabase and in clearWipedSessionStateLocked.
     */
    @Volatile
    private var activeSession: ActiveAndroidSession? = null

    /**
     * kotlinx Mutex is not reentrant, so a method holding it must not call start, stop,
     * shutdownAndCloseDatabase or requestPanicWipe, or it will suspend forever.
     */
    private val lifecycleMutex = Mutex()

    /**
     * Kept outside the session so a profile chosen while no session exists is still applied when
     * the next session's Nostr transport is built.
     */
    @Volatile
    private var desiredLinkProfile: NostrLinkProfile = NostrLinkProfile.STANDARD

    /**
     * Holds the live core, or null when no session exists, so observeMessages can switch to a new
     * core after a restart or wipe.
     */
    private val activeCoreFlow = MutableStateFlow<CoreMessagingService?>(null)
    /**
     * These internal mutable flows are written by the forwarder jobs while a session runs, and
     * reset by clearWipedSessionStateLocked after a wipe.
     */
    internal val _localIdentity = MutableStateFlow<IdentitySummary?>(null)
    override val localIdentity: StateFlow<IdentitySummary?> = _localIdentity.asStateFlow()
    internal val _conversations = MutableStateFlow<List<ConversationSummary>>(emptyList())
    override val conversations: StateFlow<List<ConversationSummary>> = _conversations.asStateFlow()
    internal val _contacts = MutableStateFlow<List<ContactRecord>>(emptyList())
    override val contacts: StateFlow<List<ContactRecord>> = _contacts.asStateFlow()
    internal val _messageRequests = MutableStateFlow<List<ContactRecord>>(emptyList())
    override val messageRequests: StateFlow<List<ContactRecord>> = _messageRequests.asStateFlow()
    internal val _meshStatus = MutableStateFlow(MeshStatus())
    override val meshStatus: StateFlow<MeshStatus> = _meshStatus.asStateFlow()
    internal val _internetConsent = MutableStateFlow(InternetConsentState())
    override val internetConsent: StateFlow<InternetConsentState> = _internetConsent.asStateFlow()
    /**
     * Moves to Wiping when a wipe begins, then to Completed or Failed; start sets it back to Idle.
     */
    private val _wipeState = MutableStateFlow<WipeState>(WipeState.Idle)
    override val wipeState: StateFlow<WipeState> = _wipeState.asStateFlow()

    /**
     * Diagnostic accessors for the active session. They return null while no session is active,
     * including after a completed panic wipe.
     */
    val activeNostrTransportOrNull: NostrTransport? get() = activeSession?.nostrTransport
    val activeBleTransportOrNull: BleMeshTransport? get() = activeSession?.bleTransport
    /**
     * Returns the first extra transport that is a LoraMeshTransport, or null when the
     * extra-transports factory supplied none.
     */
    val activeLoraTransportOrNull: LoraMeshTransport?
        get() = activeSession?.extraTransports?.filterIsInstance<LoraMeshTransport>()?.firstOrNull()
    val activeCryptoOrNull: CryptoBackend? get() = activeSession?.crypto
    val activeKeyStoreOrNull: KeyStore? get() = activeSession?.keyStore

    /**
     * Any exception thrown by the bundle bridge becomes an InvalidInput failure carrying its
     * message, or "Export failed" when the message is null.
     */
    suspend fun exportPendingOmbBundle(): ServiceResult<ByteArray> =
        withActiveCore { core ->
            runCatching { core.bundleBridge.exportPendingOmbBundle() }.fold(
                onSuccess = { ServiceResult.Success(it) },
                onFailure = { ServiceResult.Failure(ServiceError.InvalidInput(it.message ?: "Export failed")) },
            )
        }

    /**
     * Without an explicit transport the bundle is attributed to SNEAKERNET. Exceptions are mapped
     * to InvalidInput the same way as in export.
     */
    suspend fun importOmbBundle(
        rawBundle: ByteArray,
        transportId: TransportId = TransportId.SNEAKERNET,
    ): ServiceResult<OmbImportReport> =
        withActiveCore { core ->
            runCatching { core.bundleBridge.importOmbBundle(rawBundle, transportId) }.fold(
                onSuccess = { ServiceResult.Success(it) },
                onFailure = { ServiceResult.Failure(ServiceError.InvalidInput(it.message ?: "Import failed")) },
            )
        }

    /**
     * A null peerHint falls back to the transport's enum name, so a frame from
     * TransportId.SNEAKERNET with no hint is ingested with the hint "SNEAKERNET".
     */
    suspend fun ingestExternalWireFrame(
        transportId: TransportId,
        rawFrame: ByteArray,
        peerHint: String?,
    ): ServiceResult<Unit> =
        withActiveCore { it.ingestExternalWireFrameViaBridge(transportId, rawFrame, peerHint ?: transportId.name) }

    /**
     * Returns at once; the profile change runs later as a coroutine on the service scope.
     */
    fun applySatelliteSlowLink(isSlowLink: Boolean) {
        scope.launch { setSatelliteSlowLink(isSlowLink) }
    }

    suspend fun setSatelliteSlowLink(isSlowLink: Boolean) {
        // true selects SATELLITE_SLOW_LINK; false returns to STANDARD.
        val nextProfile = if (isSlowLink) {
            NostrLinkProfile.SATELLITE_SLOW_LINK
        } else {
            NostrLinkProfile.STANDARD
        }
        // Stored before the live transport is touched, so the choice survives even when no session
        // is active and the call below is skipped.
        desiredLinkProfile = nextProfile
        activeSession?.nostrTransport?.setLinkProfile(nextProfile)
    }

    /**
     * Does nothing without a session. Both transports get a chance to recover before the router
     * drains its due queue, so queued items are processed last.
     */
    suspend fun processDueQueueAndTimers() {
        val session = activeSession ?: return
        session.bleTransport.refreshRadioIfNeeded()
        session.nostrTransport.reconnectIfNeeded()
        session.coreService.router.processDueQueue()
    }

    /**
     * Like processDueQueueAndTimers but without the Nostr reconnect, and launched on the scope
     * instead of suspending the caller.
     */
    fun refreshBleRadioAsync() {
        scope.launch {
            val session = activeSession ?: return@launch
            session.bleTransport.refreshRadioIfNeeded()
            session.coreService.router.processDueQueue()
        }
    }

    /**
     * Returns null without a session. With the defaults, expiry is the issue time plus
     * 2,592,000,000 ms, so issuedAtMs = 1,000 gives expiresAtMs = 2,592,001,000.
     */
    suspend fun rotateIdentityAndSignStatement(
        issuedAtMs: Long = dependencies.clock.nowWallMs(),
        expiresAtMs: Long = issuedAtMs + KEY_ROTATION_VALIDITY_MS,
    ): KeyRotationStatement? {
        val session = activeSession ?: return null
        val (_, statement) = session.keyStore.rotateIdentityAndSignStatement(
            issuedAtMs = issuedAtMs,
            expiresAtMs = expiresAtMs,
        )
        // The new identity is followed by a setDisplayName call with the current name, or the
        // initial name when no identity has been published yet. The result of that call is
        // ignored.
        val currentName = _localIdentity.value?.displayName ?: dependencies.initialDisplayName
        session.coreService.setDisplayName(currentName)
        return statement
    }

    override suspend fun start(): ServiceResult<Unit> = lifecycleMutex.withLock {
        try {
            // An existing session is reused, so start after stop restarts the same core without
            // reopening the database; after a wipe or shutdown a new session is bootstrapped. A
            // session left by a failed wipe has its forwarders cancelled and perhaps its database
            // closed, so it is stopped and closed, and a new session (whose startup recovery
            // finishes an interrupted wipe) takes its place.
            activeSession?.takeIf { _wipeState.value is WipeState.Failed }?.let { stale ->
                stale.coreService.stop()
                stale.database.close()
                activeSession = null
            }
            // When there is no session (first start, after shutdown, after a wipe or after the
            // stale-session cleanup above), a new one is bootstrapped while the lock is held.
            val session = activeSession ?: bootstrapFreshSessionLocked()
            // Reset before the core starts, so withActiveCore no longer returns ServiceWiped once
            // a new session exists. It is reset even if the core's start then returns a failure.
            _wipeState.value = WipeState.Idle
            session.coreService.start()
        } catch (throwable: Throwable) {
            ServiceResult.Failure(
                ServiceError.StorageFailure(throwable.message ?: "Failed to initialize Sasayaki"),
            )
        }
    }

    /**
     * Succeeds with no work when nothing is running. The session, database and forwarders stay
     * alive, so a later start reuses them.
     */
    override suspend fun stop(): ServiceResult<Unit> = lifecycleMutex.withLock {
        val session = activeSession ?: return@withLock ServiceResult.Success(Unit)
        session.coreService.stop()
    }

    /**
     * Stops the mesh, cancels the flow forwarders and closes the database handle.
     */
    suspend fun shutdownAndCloseDatabase() {
        // The order is stop the mesh, cancel the forwarders, close the database, notify the
        // dependencies, then unpublish. Unlike a wipe, the mirrored flows keep their last values.
        lifecycleMutex.withLock {
            // This return leaves shutdownAndCloseDatabase itself, which is allowed because
            // withLock is inline.
            val session = activeSession ?: return
            session.coreService.stop()
            session.forwarderJobs.forEach { it.cancel() }
            session.database.close()
            dependencies.onDatabaseClosed()
            activeSession = null
            activeCoreFlow.value = null
        }
    }

    override suspend fun setDisplayName(displayName: String): ServiceResult<IdentitySummary> =
        withActiveCore { it.setDisplayName(displayName) }

    override suspend fun importContactCard(cardPayload: String): ServiceResult<ContactRecord> =
        withActiveCore { it.importContactCard(cardPayload) }

    override suspend fun addContactManually(
        displayName: String,
        ed25519PublicKeyHex: String,
        x25519PublicKeyHex: String,
    ): ServiceResult<ContactRecord> =
        withActiveCore { it.addContactManually(displayName, ed25519PublicKeyHex, x25519PublicKeyHex) }

    override suspend fun markContactVerified(
        contactId: ContactId,
        confirmedFingerprint: String,
    ): ServiceResult<ContactRecord> =
        withActiveCore { it.markContactVerified(contactId, confirmedFingerprint) }

    override suspend fun acknowledgeKeyChange(
        contactId: ContactId,
        acceptNewKey: Boolean,
    ): ServiceResult<ContactRecord> =
        withActiveCore { it.acknowledgeKeyChange(contactId, acceptNewKey) }

    override suspend fun acceptMessageRequest(contactId: ContactId): ServiceResult<ContactRecord> =
        withActiveCore { it.acceptMessageRequest(contactId) }

    override suspend fun blockContact(contactId: ContactId): ServiceResult<Unit> =
        withActiveCore { it.blockContact(contactId) }

    override suspend fun unblockContact(contactId: ContactId): ServiceResult<Unit> =
        withActiveCore { it.unblockContact(contactId) }

    /**
     * flatMapLatest drops the previous core's message flow whenever activeCoreFlow changes. An
     * empty list is emitted while no core is active.
     */
    override fun observeMessages(contactId: ContactId): Flow<List<ChatMessage>> =
        activeCoreFlow.flatMapLatest { it?.observeMessages(contactId) ?: kotlinx.coroutines.flow.flowOf(emptyList()) }

    override suspend fun sendMessage(contactId: ContactId, body: String): ServiceResult<ChatMessage> =
        withActiveCore { it.sendMessage(contactId, body) }

    override suspend fun retryMessage(messageId: MessageId): ServiceResult<Unit> =
        withActiveCore { it.retryMessage(messageId) }

    override suspend fun markConversationRead(contactId: ContactId): ServiceResult<Unit> =
        withActiveCore { it.markConversationRead(contactId) }

    override suspend fun clearConversation(contactId: ContactId): ServiceResult<Unit> =
        withActiveCore { it.clearConversation(contactId) }

    override suspend fun clearAllChatHistory(): ServiceResult<Unit> =
        withActiveCore { it.clearAllChatHistory() }

    override suspend fun setInternetMode(
        mode: InternetMode,
        acknowledgedFirstUseDisclosure: Boolean,
        acknowledgedBridgeDisclosure: Boolean,
        autoOffDurationMillis: Long?,
    ): ServiceResult<InternetConsentState> =
        withActiveCore {
            it.setInternetMode(
                mode = mode,
                acknowledgedFirstUseDisclosure = acknowledgedFirstUseDisclosure,
                acknowledgedBridgeDisclosure = acknowledgedBridgeDisclosure,
                autoOffDurationMillis = autoOffDurationMillis,
            )
        }

    override suspend fun disableInternetImmediately(): ServiceResult<Unit> =
        withActiveCore { it.disableInternetImmediately() }

    override suspend fun updateNostrRelays(relayUrls: List<String>): ServiceResult<List<String>> =
        withActiveCore { it.updateNostrRelays(relayUrls) }

    /**
     * The wipe runs under the lifecycle lock, so it cannot interleave with start, stop or
     * shutdown.
     */
    override suspend fun requestPanicWipe(): ServiceResult<Unit> = lifecycleMutex.withLock {
        _wipeState.value = WipeState.Wiping
        try {
            val session = activeSession
            if (session != null) {
                // Forwarders are cancelled first, so a late emission from the core being wiped
                // cannot overwrite the flows that clearWipedSessionStateLocked is about to clear.
                session.forwarderJobs.forEach { it.cancel() }
                session.panicWipeCoordinator.executePanicWipe()
            } else {
                // Without a session a coordinator is built from fresh dependencies, so a wipe can
                // run before the first start or after shutdown.
                createStandaloneWipeCoordinator().executePanicWipe()
            }

            clearWipedSessionStateLocked()
            ServiceResult.Success(Unit)
        } catch (throwable: Exception) {
            _wipeState.value = WipeState.Failed(throwable.message ?: "Panic wipe failed")
            ServiceResult.Failure(ServiceError.StorageFailure(throwable.message ?: "Panic wipe failed"))
        }
    }

    /**
     * Order matters here. An interrupted wipe is recovered before the database is opened,
     * transports and settings come next, and the session is published only after every step has
     * succeeded.
     */
    private suspend fun bootstrapFreshSessionLocked(): ActiveAndroidSession {
        val context = dependencies.appContext
        val crypto = dependencies.cryptoFactory()
        val wrappingCipher = dependencies.wrappingCipherFactory()
        val keyStore = AndroidKeyStoreManager(
            dependencies.keysDirProvider(context),
            crypto,
            wrappingCipher,
        )

        // This coordinator exists only to recover at startup and shares the key store and cipher
        // with the session built below.
        val startupWipeCoordinator = AndroidPanicWipeCoordinator(
            dependencies.noBackupDirProvider(context),
            dependencies.databaseFileProvider(context),
            dependencies.cacheDirProvider(context),
            keyStore,
            wrappingCipher,
            // Nothing is open yet while recovering an interrupted wipe at startup.
            {},
        )
        startupWipeCoordinator.recoverInterruptedWipeIfNeeded()

        val database = dependencies.databaseOpener(context, keyStore)
        // A failed step below closes the database it opened, since no session is published to
        // close it later.
        try {
            val bleTransport = BleMeshTransport(dependencies.bleRadioBridgeFactory(context))
            val nostrTransport = dependencies.nostrTransportFactory()
            val additionalTransports = dependencies.extraTransportsFactory()
            // Applied before the transport is handed to the core, so its first connection already
            // uses the remembered profile.
            nostrTransport.setLinkProfile(desiredLinkProfile)
            val settingsStore = RoomSettingsStore(db = database)
            // Settings are read directly from the store before any core exists.
            val settingsBeforeStart = settingsStore.getSettings()
            // Seed default relays only on a fresh install that has not yet accepted the internet disclosure.
            if (settingsBeforeStart.nostrRelayUrls.isEmpty() && !settingsBeforeStart.internetDisclosureAccepted) {
                settingsStore.updateNostrRelays(MessagingServiceContractRules.DEFAULT_SEED_NOSTR_RELAYS)
            }

            val coreService = CoreMessagingService(
                crypto = crypto,
                clock = dependencies.clock,
                keyStore = keyStore,
                messageStore = RoomMessageStore(database),
                queueStore = RoomQueueStore(database),
                seenCache = RoomSeenCache(database),
                contactStore = RoomContactStore(database),
                settingsStore = settingsStore,
                transports = listOf(bleTransport, nostrTransport) + additionalTransports,
                scope = scope,
                initialDisplayName = dependencies.initialDisplayName,
            )

            // Unlike the startup coordinator, this one gets a callback that closes the database
            // and notifies the dependencies, plus a second one that stops the core.
            val panicWipeCoordinator = AndroidPanicWipeCoordinator(
                dependencies.noBackupDirProvider(context),
                dependencies.databaseFileProvider(context),
                dependencies.cacheDirProvider(context),
                keyStore,
                wrappingCipher,
                {
                    database.close()
                    dependencies.onDatabaseClosed()
                },
                { coreService.stop() },
            )

            // Each collector starts UNDISPATCHED, so it subscribes and copies the core's current
            // StateFlow value before attachFlowForwarders returns. The mirrors are filled before
            // the session is published.
            val forwarderJobs = attachFlowForwarders(coreService)
            val session = ActiveAndroidSession(
                crypto = crypto,
                keyStore = keyStore,
                database = database,
                bleTransport = bleTransport,
                nostrTransport = nostrTransport,
                coreService = coreService,
                panicWipeCoordinator = panicWipeCoordinator,
                forwarderJobs = forwarderJobs,
                extraTransports = additionalTransports,
            )
            // Published only after every step has succeeded. If a step throws, activeSession stays
            // as it was and the catch below closes the database.
            activeSession = session
            activeCoreFlow.value = coreService
            return session
        } catch (throwable: Throwable) {
            database.close()
            throw throwable
        }
    }

    private fun attachFlowForwarders(coreService: CoreMessagingService): List<Job> {
        return listOf(
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                coreService.localIdentity.collect { _localIdentity.value = it }
            },
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                coreService.conversations.collect { _conversations.value = it }
            },
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                coreService.contacts.collect { _contacts.value = it }
            },
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                coreService.messageRequests.collect { _messageRequests.value = it }
            },
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                coreService.meshStatus.collect { _meshStatus.value = it }
            },
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                coreService.internetConsent.collect { _internetConsent.value = it }
            },
        )
    }

    /**
     * Builds its own crypto, wrapping cipher and key store over the same directories. It has no
     * core-stop callback, and its close callback only notifies the dependencies, since no database
     * is open through this service.
     */
    private fun createStandaloneWipeCoordinator(): AndroidPanicWipeCoordinator {
        val context = dependencies.appContext
        val crypto = dependencies.cryptoFactory()
        val wrappingCipher = dependencies.wrappingCipherFactory()
        val keyStore = AndroidKeyStoreManager(
            dependencies.keysDirProvider(context),
            crypto,
            wrappingCipher,
        )

        return AndroidPanicWipeCoordinator(
            dependencies.noBackupDirProvider(context),
            dependencies.databaseFileProvider(context),
            dependencies.cacheDirProvider(context),
            keyStore,
            wrappingCipher,
            dependencies.onDatabaseClosed,
        )
    }

    /**
     * Must run under lifecycleMutex. Internet consent is set explicitly to OFF, and Completed is
     * set last, after every other flow has been cleared.
     */
    private fun clearWipedSessionStateLocked() {
        activeSession = null
        activeCoreFlow.value = null
        _localIdentity.value = null
        _conversations.value = emptyList()
        _contacts.value = emptyList()
        _messageRequests.value = emptyList()
        _meshStatus.value = MeshStatus()
        _internetConsent.value = InternetConsentState(InternetMode.OFF)
        _wipeState.value = WipeState.Completed
    }

    /**
     * Reads the volatile session without taking lifecycleMutex, so delegated calls never wait
     * behind start or a wipe.
     */
    private suspend fun <T> withActiveCore(
        block: suspend (CoreMessagingService) -> ServiceResult<T>,
    ): ServiceResult<T> {
        val core = activeSession?.coreService
        // A completed wipe takes precedence: it returns ServiceWiped even if a session were
        // present. Otherwise a missing session yields a StorageFailure saying the service is not
        // started.
        return if (_wipeState.value is WipeState.Completed) {
            ServiceResult.Failure(ServiceError.ServiceWiped)
        } else if (core != null) {
            block(core)
        } else {
            ServiceResult.Failure(ServiceError.StorageFailure("MessagingService not started"))
        }
    }

    private companion object {
        /** Default validity of a signed key rotation statement: 30 days. */
        const val KEY_ROTATION_VALIDITY_MS = 30L * 24 * 60 * 60 * 1000
    }
}
