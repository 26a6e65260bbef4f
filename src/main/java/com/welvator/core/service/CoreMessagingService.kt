/*
 * Implements MessagingService on top of a MeshRouter and OmbBundleBridge built from the same
 * stores and transports, and publishes identity, contacts, message requests, conversations, mesh
 * status, internet consent and wipe state as state flows. start() must run first: it loads the
 * display name, publishes the local identity, runs router recovery, attaches store and transport
 * collectors, starts transports and processes the queue. Commands check their input, then write to
 * the stores or call the router, and most list flows change only through the store collectors.
 * stop() cancels those collectors and stops transports, and requestPanicWipe stops, destroys keys,
 * wipes files and empties the flows. The extension functions at the end map stored rows and
 * settings to the public models.
 */
package com.welvator.core.service

import com.welvator.core.crypto.CryptoBackend
import com.welvator.core.crypto.KeyStore
import com.welvator.core.crypto.OmniClock
import com.welvator.core.crypto.ProtocolCrypto
import com.welvator.core.envelope.ContactCardData
import com.welvator.core.envelope.ContactCardUriCodec
import com.welvator.core.envelope.ProtocolException
import com.welvator.core.routing.MeshRouter
import com.welvator.core.routing.OmbBundleBridge
import com.welvator.core.store.AppSettings
import com.welvator.core.store.Bytes
import com.welvator.core.store.ContactStore
import com.welvator.core.store.ContactTrustState
import com.welvator.core.store.MessageStore
import com.welvator.core.store.QueueStore
import com.welvator.core.store.SeenCache
import com.welvator.core.store.SettingsStore
import com.welvator.core.store.StoredContact
import com.welvator.core.store.StoredDeliveryStatus
import com.welvator.core.store.StoredMessage
import com.welvator.core.transport.Transport
import com.welvator.core.transport.TransportCategory
import com.welvator.core.transport.TransportId
import com.welvator.core.transport.TransportState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Mutable state here (started, displayName, activeJobs) is kept in plain fields; started both
 * makes start() return early when already running and feeds isForegroundServiceRequired in
 * refreshMeshStatus.
 */
class CoreMessagingService(
    private val crypto: CryptoBackend,
    internal val clock: OmniClock,
    private val keyStore: KeyStore,
    private val messageStore: MessageStore,
    internal val queueStore: QueueStore,
    private val seenCache: SeenCache,
    internal val contactStore: ContactStore,
    private val settingsStore: SettingsStore,
    private val transports: List<Transport>,
    private val scope: CoroutineScope,
    private val storageFileWiper: suspend () -> Unit = {},
    private val initialDisplayName: String = "WelvaTor User",
) : MessagingService {
    // The router gets the same store and transport instances as this service, so contacts and
    // messages written here and by the router land in the same stores.
    val router = MeshRouter(
        crypto = crypto,
        clock = clock,
        keyStore = keyStore,
        messageStore = messageStore,
        queueStore = queueStore,
        seenCache = seenCache,
        contactStore = contactStore,
        settingsStore = settingsStore,
        transports = transports,
    )
    // Built after the router because it takes the router itself, along with the shared crypto,
    // clock, key store and queue store.
    val bundleBridge = OmbBundleBridge(crypto, clock, keyStore, queueStore, router)

    // Holds every coroutine launched by attachObservers; stop() cancels and joins them, and a
    // later start() launches a fresh set.
    private val activeJobs = mutableListOf<Job>()
    private var started = false
    // Starts as the constructor default, is replaced in start() by a non-blank stored name, and by
    // setDisplayName; refreshLocalIdentity puts it into the contact card.
    private var displayName = initialDisplayName

    private val _localIdentity = MutableStateFlow<IdentitySummary?>(null)
    override val localIdentity: StateFlow<IdentitySummary?> = _localIdentity.asStateFlow()

    // Internal rather than private so other code in the module can publish conversation lists to
    // it.
    internal val _conversations = MutableStateFlow<List<ConversationSummary>>(emptyList())
    override val conversations: StateFlow<List<ConversationSummary>> = _conversations.asStateFlow()

    internal val _contacts = MutableStateFlow<List<ContactRecord>>(emptyList())
    override val contacts: StateFlow<List<ContactRecord>> = _contacts.asStateFlow()

    internal val _messageRequests = MutableStateFlow<List<ContactRecord>>(emptyList())
    override val messageRequests: StateFlow<List<ContactRecord>> = _messageRequests.asStateFlow()

    private val _meshStatus = MutableStateFlow(MeshStatus())
    override val meshStatus: StateFlow<MeshStatus> = _meshStatus.asStateFlow()

    internal val _internetConsent = MutableStateFlow(InternetConsentState())
    override val internetConsent: StateFlow<InternetConsentState> = _internetConsent.asStateFlow()

    private val _wipeState = MutableStateFlow<WipeState>(WipeState.Idle)
    override val wipeState: StateFlow<WipeState> = _wipeState.asStateFlow()

    // Returns success at once while started is true, so a second start() does not launch duplicate
    // collectors.
    override suspend fun start(): ServiceResult<Unit> {
        if (started) return ServiceResult.Success(Unit)
        _wipeState.value = WipeState.Idle
        val settings = settingsStore.getSettings()
        // Example: a stored name of only spaces is blank, so the current value, at first the
        // constructor default, is kept.
        displayName = settings.localDisplayName?.takeIf { it.isNotBlank() } ?: displayName
        refreshLocalIdentity()
        // Recovery runs before any collector or transport is active, so queued work is restored
        // before frames or peer events can arrive.
        router.runRestartRecovery()
        attachObservers()
        // Settings are read again after recovery and observer setup, so the internet-mode check
        // uses what is stored at that point, not the first read.
        val currentSettings = settingsStore.getSettings()
        // Example: with internetMode OFF, an INTERNET transport is skipped and stays stopped while
        // every other category starts.
        for (transport in transports) {
            if (transport.category == TransportCategory.INTERNET) {
                if (currentSettings.internetMode != InternetMode.OFF) {
                    // The Nostr configuration is pushed to the router before each internet
                    // transport starts.
                    router.syncNostrConfiguration()
                    transport.start()
                }
            } else {
                transport.start()
            }
        }
        // This is set after transports start but before the queue runs. Until then
        // refreshMeshStatus reports isForegroundServiceRequired = false.
        started = true
        // Runs only after transports have been started, so due entries can go out on whatever is
        // already up.
        router.processDueQueue()
        return ServiceResult.Success(Unit)
    }

    // Jobs are copied then cleared before cancelling, so the list is empty while they are joined;
    // cancelAndJoin waits for each collector to end, so stopping transports afterwards does not
    // trigger refreshMeshStatus from them.
    override suspend fun stop(): ServiceResult<Unit> {
        started = false
        val jobs = activeJobs.toList()
        activeJobs.clear()
        jobs.forEach { it.cancelAndJoin() }
        transports.forEach { it.stop() }
        return ServiceResult.Success(Unit)
    }

    // Both the empty check and the limit use the trimmed name, and the limit counts UTF-8 bytes,
    // so a character such as "é" uses two of them.
    override suspend fun setDisplayName(displayName: String): ServiceResult<IdentitySummary> {
        val trimmed = displayName.trim()
        val nameBytes = trimmed.toByteArray(Charsets.UTF_8).size
        if (trimmed.isEmpty() || nameBytes > MessagingServiceContractRules.MAX_DISPLAY_NAME_BYTES) {
            return ServiceResult.Failure(ServiceError.InvalidInput("Display name must be 1..64 UTF-8 bytes"))
        }
        this.displayName = trimmed
        settingsStore.updateDisplayName(trimmed)
        // Rebuilds the contact card with the new name and publishes it to localIdentity as well as
        // returning it.
        return ServiceResult.Success(refreshLocalIdentity())
    }

    // The card supplies its own key id, unlike addContactManually, which derives one; only
    // IllegalArgumentException and ProtocolException become InvalidInput, any other exception
    // propagates.
    override suspend fun importContactCard(cardPayload: String): ServiceResult<ContactRecord> {
        return try {
            val decoded = ContactCardUriCodec.decodeAndValidateUri(crypto, cardPayload)
            upsertParsedContact(
                displayName = decoded.displayName,
                ed25519Pk = decoded.ed25519Pk,
                x25519Pk = decoded.x25519Pk,
                keyId = decoded.keyId,
            )
        } catch (e: IllegalArgumentException) {
            ServiceResult.Failure(ServiceError.InvalidInput(e.message ?: "Invalid contact card"))
        } catch (e: ProtocolException) {
            ServiceResult.Failure(ServiceError.InvalidInput(e.message ?: "Malformed contact card"))
        }
    }

    // Hex is parsed before any check, so a name error is reported ahead of a key error even when
    // both are wrong.
    override suspend fun addContactManually(
        displayName: String,
        ed25519PublicKeyHex: String,
        x25519PublicKeyHex: String,
    ): ServiceResult<ContactRecord> {
        val trimmedName = displayName.trim()
        val edHex = ed25519PublicKeyHex.trim()
        val xHex = x25519PublicKeyHex.trim()
        
        val ed25519Pk = parseHexBytes(edHex)
        val x25519Pk = parseHexBytes(xHex)

        val isNameValid = trimmedName.isNotEmpty() && trimmedName.toByteArray(Charsets.UTF_8).size <= MessagingServiceContractRules.MAX_DISPLAY_NAME_BYTES
        // Keys pass only if both hex strings parse, both are exactly 32 bytes, and the X25519 key
        // is not all zero bytes.
        val isKeysValid = ed25519Pk != null && x25519Pk != null &&
                ed25519Pk.size == 32 && x25519Pk.size == 32 &&
                !ProtocolCrypto.isAllZero(x25519Pk.toByteArray())

        if (!isNameValid) {
            return ServiceResult.Failure(ServiceError.InvalidInput("Display name must be 1..64 UTF-8 bytes"))
        }
        if (!isKeysValid) {
            return ServiceResult.Failure(ServiceError.InvalidInput("Public keys must be non-zero 32-byte hex"))
        }

        // These cannot fail because isKeysValid already proved both non-null; they only give
        // non-null types.
        val ed = requireNotNull(ed25519Pk)
        val x = requireNotNull(x25519Pk)
        // The key id is computed locally from the two public keys, since manual entry carries
        // none.
        val keyId = ProtocolCrypto.deriveKeyId(crypto, ed.toByteArray(), x.toByteArray())
        return upsertParsedContact(trimmedName, ed, x, keyId)
    }

    // Looks up the contact by Ed25519 key and recomputes the fingerprint every time. Example: an
    // existing VERIFIED contact imported again with the same keys keeps VERIFIED, addedAtMs and
    // verifiedAtMs but takes the new name; the same Ed25519 key with a different X25519 key or key
    // id becomes KEY_CHANGED, whatever its earlier state was, with previousKeyId set to the old
    // key id and verifiedAtMs cleared.
    private suspend fun upsertParsedContact(
        displayName: String,
        ed25519Pk: Bytes,
        x25519Pk: Bytes,
        keyId: Bytes,
    ): ServiceResult<ContactRecord> {
        val nowWallMs = clock.nowWallMs()
        val fingerprint = ProtocolCrypto.deriveFingerprint(crypto, ed25519Pk.toByteArray(), x25519Pk.toByteArray())
        val existing = contactStore.getByEd25519Pk(ed25519Pk)
        val stored = if (existing != null && (existing.x25519Pk != x25519Pk || existing.keyId != keyId)) {
            existing.copy(
                x25519Pk = x25519Pk,
                keyId = keyId,
                previousKeyId = existing.keyId,
                displayName = displayName,
                trustState = ContactTrustState.KEY_CHANGED,
                fingerprint = fingerprint,
                verifiedAtMs = null,
            )
        } else {
            // Covers both a new contact (UNVERIFIED, addedAtMs now) and an existing one whose keys
            // are unchanged (earlier trust state and timestamps kept).
            StoredContact(
                ed25519Pk = ed25519Pk,
                x25519Pk = x25519Pk,
                keyId = keyId,
                displayName = displayName,
                trustState = existing?.trustState ?: ContactTrustState.UNVERIFIED,
                fingerprint = fingerprint,
                addedAtMs = existing?.addedAtMs ?: nowWallMs,
                verifiedAtMs = existing?.verifiedAtMs,
                previousKeyId = existing?.previousKeyId,
            )
        }
        contactStore.upsertContact(stored)
        return ServiceResult.Success(stored.toContactRecord())
    }

    // Shared guard for contact commands: after a completed wipe it returns ServiceWiped, an id
    // that is not hex for exactly 32 bytes or has no stored row returns ContactNotFound, and only
    // then does the block run with the stored row.
    private suspend fun <T> withContact(
        contactId: ContactId,
        block: suspend (StoredContact) -> ServiceResult<T>,
    ): ServiceResult<T> {
        if (_wipeState.value is WipeState.Completed) return ServiceResult.Failure(ServiceError.ServiceWiped)
        val pk = parseContactId(contactId) ?: return ServiceResult.Failure(ServiceError.ContactNotFound(contactId))
        val contact = contactStore.getByEd25519Pk(pk) ?: return ServiceResult.Failure(ServiceError.ContactNotFound(contactId))
        return block(contact)
    }

    // The fingerprint must equal the stored one exactly, so any difference in case or spacing
    // fails; any trust state, KEY_CHANGED included, becomes VERIFIED with the current wall time.
    override suspend fun markContactVerified(contactId: ContactId, confirmedFingerprint: String): ServiceResult<ContactRecord> =
        withContact(contactId) { contact ->
            if (contact.fingerprint != confirmedFingerprint) {
                return@withContact ServiceResult.Failure(ServiceError.InvalidInput("Fingerprint confirmation mismatch"))
            }
            val updated = contact.copy(trustState = ContactTrustState.VERIFIED, verifiedAtMs = clock.nowWallMs())
            contactStore.upsertContact(updated)
            ServiceResult.Success(updated.toContactRecord())
        }

    override suspend fun acknowledgeKeyChange(contactId: ContactId, acceptNewKey: Boolean): ServiceResult<ContactRecord> =
        withContact(contactId) { contact -> acknowledgeKeyChange(contact, acceptNewKey) }

    // Reads the row back after acceptRequest so the result shows the stored trust state; if that
    // read returns null, the row from before the call is mapped.
    override suspend fun acceptMessageRequest(contactId: ContactId): ServiceResult<ContactRecord> =
        withContact(contactId) { contact ->
            contactStore.acceptRequest(contact.ed25519Pk, contact.displayName)
            val updated = contactStore.getByEd25519Pk(contact.ed25519Pk) ?: contact
            ServiceResult.Success(updated.toContactRecord())
        }

    // Blocking goes through the contact store flag, and the contacts flow changes only when the
    // store's observer emits.
    override suspend fun blockContact(contactId: ContactId): ServiceResult<Unit> =
        withContact(contactId) { contact ->
            contactStore.setBlocked(contact.ed25519Pk, true)
            ServiceResult.Success(Unit)
        }

    override suspend fun unblockContact(contactId: ContactId): ServiceResult<Unit> =
        withContact(contactId) { contact ->
            contactStore.setBlocked(contact.ed25519Pk, false)
            ServiceResult.Success(Unit)
        }

    // An invalid id yields a flow holding one empty list that never changes. Every message is
    // re-mapped whenever consent or mesh status changes, because WaitingInternetOff depends on the
    // internet mode and on whether any BLE peer is connected.
    override fun observeMessages(contactId: ContactId): Flow<List<ChatMessage>> {
        val pk = parseContactId(contactId) ?: return MutableStateFlow(emptyList())

        return combine(
            messageStore.observeConversation(pk),
            _internetConsent,
            _meshStatus
        ) { stored, consent, status ->
            stored.map { it.toChatMessage(consent.mode, status.blePeerCount > 0) }
        }
    }

    // Checks run in this order: wipe, blank body, byte size, missing contact, blocked contact.
    // Example: a blank body sent to an unknown id fails with InvalidInput, not ContactNotFound,
    // although the contact lookup has already run.
    override suspend fun sendMessage(contactId: ContactId, body: String): ServiceResult<ChatMessage> {
        if (_wipeState.value is WipeState.Completed) return ServiceResult.Failure(ServiceError.ServiceWiped)
        val bytes = body.toByteArray(Charsets.UTF_8)
        val pk = parseContactId(contactId)
        val contact = pk?.let { contactStore.getByEd25519Pk(it) }
        return when {
            body.isBlank() -> ServiceResult.Failure(ServiceError.InvalidInput("Message body must not be blank"))
            // The size is counted in UTF-8 bytes of the untrimmed body.
            bytes.size > MessagingServiceContractRules.MAX_CHAT_TEXT_BYTES -> ServiceResult.Failure(ServiceError.MessageTooLarge(bytes.size, MessagingServiceContractRules.MAX_CHAT_TEXT_BYTES))
            contact == null -> ServiceResult.Failure(ServiceError.ContactNotFound(contactId))
            contact.trustState == ContactTrustState.BLOCKED -> ServiceResult.Failure(ServiceError.ContactBlocked(contactId))
            else -> {
                // The router stores the message and queues it; the result is mapped with the
                // consent and mesh status current at that moment.
                val stored = router.enqueueAndSendChat(contact, body)
                val consent = _internetConsent.value
                val status = _meshStatus.value
                ServiceResult.Success(stored.toChatMessage(consent.mode, status.blePeerCount > 0))
            }
        }
    }

    // The lookup only confirms that the id names a stored message; the queue retry takes no
    // message id, only the current time, and the router then processes whatever is due.
    override suspend fun retryMessage(messageId: MessageId): ServiceResult<Unit> {
        val pk = parseHexBytes(messageId.value)
        val message = pk?.let { messageStore.getMessage(it) }
            ?: return ServiceResult.Failure(ServiceError.MessageNotFound(messageId))
        queueStore.triggerImmediateRetryForPending(clock.nowWallMs())
        router.processDueQueue()
        return ServiceResult.Success(Unit)
    }

    // Only the id format is checked; no contact row has to exist.
    override suspend fun markConversationRead(contactId: ContactId): ServiceResult<Unit> {
        val pk = parseContactId(contactId) ?: return ServiceResult.Failure(ServiceError.ContactNotFound(contactId))
        messageStore.markConversationRead(pk)
        return ServiceResult.Success(Unit)
    }

    // Own queue entries are removed by the contact's X25519 key only when the contact row exists,
    // while messages are cleared by the Ed25519 key from the id either way.
    override suspend fun clearConversation(contactId: ContactId): ServiceResult<Unit> {
        val pk = parseContactId(contactId) ?: return ServiceResult.Failure(ServiceError.ContactNotFound(contactId))
        val contact = contactStore.getByEd25519Pk(pk)
        if (contact != null) {
            queueStore.deleteOwnEntriesForRecipient(contact.x25519Pk)
        }
        messageStore.clearConversation(pk)
        return ServiceResult.Success(Unit)
    }

    // Own queue entries are removed before the messages.
    override suspend fun clearAllChatHistory(): ServiceResult<Unit> {
        queueStore.deleteAllOwnEntries()
        messageStore.clearAllMessages()
        return ServiceResult.Success(Unit)
    }

    // Disclosure checks come before any write, and first use is checked before bridge. Example:
    // BRIDGE with first use acknowledged but bridge neither stored nor acknowledged fails with
    // BRIDGE_OPT_IN, and nothing is saved, not even the first-use acceptance.
    override suspend fun setInternetMode(
        mode: InternetMode,
        acknowledgedFirstUseDisclosure: Boolean,
        acknowledgedBridgeDisclosure: Boolean,
        autoOffDurationMillis: Long?,
    ): ServiceResult<InternetConsentState> {
        val settings = settingsStore.getSettings()
        val firstUsePending = mode != InternetMode.OFF &&
                !settings.internetDisclosureAccepted &&
                !acknowledgedFirstUseDisclosure
        val bridgePending = mode == InternetMode.BRIDGE &&
                !settings.bridgeOptInAccepted &&
                !acknowledgedBridgeDisclosure

        if (firstUsePending) {
            return ServiceResult.Failure(ServiceError.DisclosureRequired(DisclosureType.INTERNET_FIRST_USE))
        }
        if (bridgePending) {
            return ServiceResult.Failure(ServiceError.DisclosureRequired(DisclosureType.BRIDGE_OPT_IN))
        }

        // Acknowledgements are saved only with a mode that needs them, so acknowledging while
        // switching to OFF saves nothing.
        if (mode != InternetMode.OFF && acknowledgedFirstUseDisclosure) {
            settingsStore.markInternetDisclosureAccepted()
        }
        if (mode == InternetMode.BRIDGE && acknowledgedBridgeDisclosure) {
            settingsStore.markBridgeOptInAccepted()
        }

        // Example: a duration of 3_600_000 at wall time 1_000 gives 3_601_000; a null, zero or
        // negative duration, or mode OFF, gives no auto-off time.
        val autoOffAtEpochMs = if (mode == InternetMode.OFF || autoOffDurationMillis == null || autoOffDurationMillis <= 0L) {
            null
        } else {
            clock.nowWallMs() + autoOffDurationMillis
        }
        val internetTransports = transports.filter { it.category == TransportCategory.INTERNET }
        // When turning off, the setting is saved and the router is synced before the internet
        // transports stop; when turning on, transports start after the sync and the queue runs so
        // held messages can leave over the internet.
        if (mode == InternetMode.OFF) {
            // isShuttingDown is shown while relays shut down. The re-read at the end replaces
            // it with isShuttingDown = false.
            _internetConsent.value = _internetConsent.value.copy(isShuttingDown = true)
            settingsStore.updateInternetMode(InternetMode.OFF, null)
            router.syncNostrConfiguration()
            internetTransports.forEach { it.stop() }
        } else {
            settingsStore.updateInternetMode(mode, autoOffAtEpochMs)
            router.syncNostrConfiguration()
            internetTransports.forEach { it.start() }
            router.processDueQueue()
        }
        // The returned state is re-read from settings; the settings collector may also set the
        // flow, using the router's own shutting-down flag.
        val updatedState = settingsStore.getSettings().toConsentState(isShuttingDown = false)
        _internetConsent.value = updatedState
        return ServiceResult.Success(updatedState)
    }

    // OFF never needs a disclosure; the result of setInternetMode is ignored and success is always
    // returned.
    override suspend fun disableInternetImmediately(): ServiceResult<Unit> {
        setInternetMode(InternetMode.OFF)
        return ServiceResult.Success(Unit)
    }

    override suspend fun updateNostrRelays(relayUrls: List<String>): ServiceResult<List<String>> {
        val normalized = relayUrls.map { it.trim() }
        val invalid = normalized.firstOrNull { !it.startsWith("wss://") || it.length <= 6 || it.any(Char::isWhitespace) }
        if (invalid != null) return ServiceResult.Failure(ServiceError.InvalidRelayUrl(invalid))
        settingsStore.updateNostrRelays(normalized)
        // The router is resynced only while internet mode is on; otherwise the new relays take
        // effect when a later mode change or start() syncs them.
        if (settingsStore.getSettings().internetMode != InternetMode.OFF) {
            router.syncNostrConfiguration()
        }
        return ServiceResult.Success(normalized)
    }

    // Wiping is published first, and stop() cancels the collectors so they cannot refill the flows
    // that are cleared afterwards. Any exception thrown along the way sets Failed and returns
    // StorageFailure, leaving flows not yet cleared as they were.
    override suspend fun requestPanicWipe(): ServiceResult<Unit> {
        _wipeState.value = WipeState.Wiping
        return try {
            stop()
            keyStore.destroyAllKeys()
            storageFileWiper()
            _localIdentity.value = null
            _contacts.value = emptyList()
            _messageRequests.value = emptyList()
            _conversations.value = emptyList()
            // Every consent field other than the mode takes the model's defaults.
            _internetConsent.value = InternetConsentState(InternetMode.OFF)
            // Completed makes withContact and sendMessage return ServiceWiped until start() resets
            // the state to Idle.
            _wipeState.value = WipeState.Completed
            ServiceResult.Success(Unit)
        } catch (e: Exception) {
            _wipeState.value = WipeState.Failed(e.message ?: "Panic wipe failed")
            ServiceResult.Failure(ServiceError.StorageFailure(e.message ?: "Panic wipe failed"))
        }
    }

    // Builds the summary from the key store's public keys and the current displayName, writes a
    // version-1 contact card URI, publishes the summary to localIdentity and returns it.
    private suspend fun refreshLocalIdentity(): IdentitySummary {
        val public = keyStore.getOrCreateIdentity()
        val fingerprint = ProtocolCrypto.deriveFingerprint(
            crypto,
            public.ed25519PublicKey.toByteArray(),
            public.x25519PublicKey.toByteArray(),
        )
        val contactCard = ContactCardData(
            cardVersion = 1,
            displayName = displayName,
            ed25519Pk = public.ed25519PublicKey,
            x25519Pk = public.x25519PublicKey,
            keyId = public.keyId,
        )
        return IdentitySummary(
            displayName = displayName,
            ed25519PublicKeyHex = public.ed25519PublicKey.toHexLower(),
            x25519PublicKeyHex = public.x25519PublicKey.toHexLower(),
            keyId = public.keyId.toHexLower(),
            fingerprint = fingerprint,
            contactCardPayload = ContactCardUriCodec.encodeUri(contactCard),
        ).also { _localIdentity.value = it }
    }

    // Every launched coroutine is added to activeJobs so stop() can cancel it. Contact and request
    // rows are deduplicated by lowercase Ed25519 hex, keeping the first row for each key.
    private fun attachObservers() {
        activeJobs += scope.launch {
            contactStore.observeContacts().collect { rows ->
                _contacts.value = rows.distinctBy { it.ed25519Pk.toHexLower() }
                    .map { it.toContactRecord() }
            }
        }
        activeJobs += scope.launch {
            contactStore.observeRequests().collect { rows ->
                _messageRequests.value = rows.distinctBy { it.ed25519Pk.toHexLower() }
                    .map { it.toContactRecord() }
            }
        }
        // Consent is recomputed on every settings change, taking the shutting-down flag from the
        // router rather than from the current flow value.
        activeJobs += scope.launch {
            settingsStore.observeSettings().collect { settings ->
                _internetConsent.value = settings.toConsentState(
                    isShuttingDown = router.isInternetShuttingDown(),
                )
            }
        }
        // The contact list is observed a second time here, so conversation summaries change on
        // contact edits as well as on message, unread and pending changes.
        activeJobs += scope.launch {
            val conversationsFlow = combine(
                contactStore.observeContacts(),
                messageStore.observeConversationsSummary(),
                messageStore.observeUnreadCounts(),
                messageStore.observePendingCountsByPeer(),
            ) { contacts, lastMsgs, unreads, pendings ->
                ConversationCombineHelper.CombinedConversationData(contacts, lastMsgs, unreads, pendings)
            }
            // Summaries join on the contact's Ed25519 key, as the message store keys them.
            // Requests and blocked contacts have no conversation; a key change shows through the
            // contact's KEY_CHANGED status.
            conversationsFlow.map { data ->
                val contacts = data.rows
                    .filter { it.trustState != ContactTrustState.UNKNOWN_REQUEST }
                    .distinctBy { it.ed25519Pk.toHexLower() }
                summarizeConversations(contacts, data.lastMsgs, data.unreads, data.pendings)
            }.collect(ConversationsPublisher(this@CoreMessagingService))
        }
        // These collectors start UNDISPATCHED, so each subscribes before launch returns, that is,
        // before start() goes on to start the transports.
        transports.forEach { transport ->
            activeJobs += scope.launch(start = CoroutineStart.UNDISPATCHED) {
                transport.state.collect { refreshMeshStatus() }
            }
            activeJobs += scope.launch(start = CoroutineStart.UNDISPATCHED) {
                transport.isAvailable.collect { refreshMeshStatus() }
            }
            // A peer's arrival refreshes the status and retries the queue at once.
            activeJobs += scope.launch(start = CoroutineStart.UNDISPATCHED) {
                transport.connectedPeers.collect(ConnectedPeersHandler(this@CoreMessagingService))
            }
            // Frames arriving on any transport go to the router.
            activeJobs += scope.launch(start = CoroutineStart.UNDISPATCHED) {
                observeInboundFrames(transport)
            }
        }
        // The pending own-entry count is the only source that passes an override; every other
        // refresh reuses the last published count.
        activeJobs += scope.launch {
            queueStore.observePendingOwnCount().collect { count ->
                refreshMeshStatus(pendingOverride = count)
            }
        }
    }

    // Carries the four combined values into one object so the map step can read them by name.
    private object ConversationCombineHelper {
        data class CombinedConversationData(
            val rows: List<StoredContact>,
            val lastMsgs: List<StoredMessage>,
            val unreads: Map<Bytes, Int>,
            val pendings: Map<Bytes, Int>
        )
    }

    // Reads every transport's current state values directly, so a call from any collector produces
    // a full snapshot. Example: RUNNING with isAvailable false gives UNAVAILABLE, and STOPPING
    // gives DISABLED.
    internal fun refreshMeshStatus(pendingOverride: Int? = null) {
        val transportStatuses = transports.map { transport ->
            val availability = when (transport.state.value) {
                TransportState.STOPPED, TransportState.STOPPING -> TransportAvailability.DISABLED
                TransportState.STARTING -> TransportAvailability.STARTING
                TransportState.ERROR -> TransportAvailability.ERROR
                TransportState.RUNNING -> if (transport.isAvailable.value) TransportAvailability.ACTIVE else TransportAvailability.UNAVAILABLE
            }
            TransportStatus(
                transport = transport.id.kind,
                availability = availability,
                activePeerCount = transport.connectedPeers.value.size,
            )
        }

        // BLE peers and relay peers are counted only on transports whose id is BLE or
        // INTERNET_NOSTR respectively.
        val blePeerCount = transports.sumOf { if (it.id == TransportId.BLE) it.connectedPeers.value.size else 0 }
        val relayPeerCount = transports.sumOf { if (it.id == TransportId.INTERNET_NOSTR) it.connectedPeers.value.size else 0 }
        val pending = pendingOverride ?: _meshStatus.value.queuedOutboundCount
        _meshStatus.value = MeshStatus(
            transports = transportStatuses,
            blePeerCount = blePeerCount,
            connectedRelayCount = relayPeerCount,
            queuedOutboundCount = pending,
            isForegroundServiceRequired = started,
        )
    }

    // Only IllegalArgumentException from fromHex becomes null; other exceptions propagate.
    private fun parseHexBytes(hex: String): Bytes? = try {
        Bytes.fromHex(hex)
    } catch (_: IllegalArgumentException) {
        null
    }

    // Example: 64 hex characters decode to 32 bytes and pass; 62 characters give 31 bytes and
    // return null.
    private fun parseContactId(contactId: ContactId): Bytes? =
        parseHexBytes(contactId.value)?.takeIf { it.size == 32 }
}

/**
 * The contact id is the lowercase Ed25519 hex, which parseContactId turns back into the store key.
 * BLOCKED and UNKNOWN_REQUEST both report UNVERIFIED, because only a single trust state is stored.
 */
internal fun StoredContact.toContactRecord(): ContactRecord {
    val (verification, relation) = when (trustState) {
        ContactTrustState.UNKNOWN_REQUEST -> VerificationStatus.UNVERIFIED to ContactRelation.MESSAGE_REQUEST
        ContactTrustState.UNVERIFIED -> VerificationStatus.UNVERIFIED to ContactRelation.CONTACT
        ContactTrustState.VERIFIED -> VerificationStatus.VERIFIED to ContactRelation.CONTACT
        ContactTrustState.KEY_CHANGED -> VerificationStatus.KEY_CHANGED to ContactRelation.CONTACT
        ContactTrustState.BLOCKED -> VerificationStatus.UNVERIFIED to ContactRelation.BLOCKED
    }
    return ContactRecord(
        id = ContactId(ed25519Pk.toHexLower()),
        displayName = displayName,
        ed25519PublicKeyHex = ed25519Pk.toHexLower(),
        x25519PublicKeyHex = x25519Pk.toHexLower(),
        keyId = keyId.toHexLower(),
        fingerprint = fingerprint,
        verificationStatus = verification,
        relation = relation,
        previousKeyId = previousKeyId?.toHexLower(),
        addedAtEpochMillis = addedAtMs,
        verifiedAtEpochMillis = verifiedAtMs,
    )
}

/**
 * The first transport used is the primary one, or UNKNOWN when the list is empty. Sent,
 * unconfirmed and delivered states all take their time from savedAtMs, and expired takes
 * expiresAtMs.
 */
internal fun StoredMessage.toChatMessage(
    internetMode: InternetMode,
    hasLocalPeer: Boolean,
): ChatMessage {
    val primaryTransport = transportsUsed.firstOrNull() ?: TransportKind.UNKNOWN
    val state = when (deliveryStatus) {
        // Example: an outbound queued message with internet OFF and no BLE peer shows
        // WaitingInternetOff; with one BLE peer, or for any inbound message, it shows Queued.
        StoredDeliveryStatus.QUEUED -> if (
            direction == MessageDirection.OUTBOUND &&
            internetMode == InternetMode.OFF &&
            !hasLocalPeer
        ) DeliveryState.WaitingInternetOff else DeliveryState.Queued
        StoredDeliveryStatus.SENT -> DeliveryState.Sent(primaryTransport, timestamps.savedAtMs)
        StoredDeliveryStatus.SENT_UNCONFIRMED -> DeliveryState.SentUnconfirmed(primaryTransport, timestamps.savedAtMs)
        StoredDeliveryStatus.DELIVERED_CONFIRMED -> DeliveryState.Delivered(primaryTransport, timestamps.savedAtMs)
        StoredDeliveryStatus.EXPIRED -> DeliveryState.Expired(timestamps.expiresAtMs)
    }
    return ChatMessage(
        id = MessageId(msgId.toHexLower()),
        contactId = ContactId(conversationPeerEd25519Pk.toHexLower()),
        direction = direction,
        body = text,
        createdAtEpochMillis = timestamps.createdAtMs,
        expiresAtEpochMillis = timestamps.expiresAtMs,
        deliveryState = state,
        transportsUsed = transportsUsed,
    )
}

/** Maps settings to the consent model. */
internal fun AppSettings.toConsentState(isShuttingDown: Boolean): InternetConsentState =
    InternetConsentState(
        mode = internetMode,
        hasAcknowledgedFirstUseDisclosure = internetDisclosureAccepted,
        hasAcknowledgedBridgeDisclosure = bridgeOptInAccepted,
        autoOffAtEpochMillis = autoOffAtEpochMillis,
        configuredRelays = nostrRelayUrls,
        isShuttingDown = isShuttingDown,
    )
