/*
 * An in-memory MessagingService that keeps contacts, messages, unread counts, the local identity
 * and internet consent in local maps and state flows, all guarded by one coroutine Mutex. Public
 * mutators take the lock and change the primary state (contactsById, unreadByContact,
 * messagesByContact, consent, identity). Most of them then call rebuildDerivedFlows, which
 * recomputes the contacts, messageRequests, conversations and meshStatus flows from that state. An
 * outbound message starts in a pending delivery state chosen from the simulated BLE peer count and
 * internet consent, and that state is re-evaluated whenever either route changes. The simulate*
 * methods inject peers, delivery progress, incoming requests and key rotations, and a panic wipe
 * drops all data until start creates a new identity.
 */
package com.welvator.app.fake

import com.welvator.core.service.ChatMessage
import com.welvator.core.service.ContactId
import com.welvator.core.service.ContactRecord
import com.welvator.core.service.ContactRelation
import com.welvator.core.service.ConversationSummary
import com.welvator.core.service.DeliveryState
import com.welvator.core.service.DisclosureType
import com.welvator.core.service.IdentitySummary
import com.welvator.core.service.InternetConsentState
import com.welvator.core.service.InternetMode
import com.welvator.core.service.MeshStatus
import com.welvator.core.service.MessageDirection
import com.welvator.core.service.MessageId
import com.welvator.core.service.MessagingService
import com.welvator.core.service.MessagingServiceContractRules
import com.welvator.core.service.ServiceError
import com.welvator.core.service.ServiceResult
import com.welvator.core.service.TransportAvailability
import com.welvator.core.service.TransportKind
import com.welvator.core.service.TransportStatus
import com.welvator.core.service.VerificationStatus
import com.welvator.core.service.WipeState
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * In-memory fake for [MessagingService].
 *
 * The class keeps all state in local maps plus state flows. Timestamps come from [clockMs],
 * and generated keys and message ids are derived deterministically from counters.
 */
class FakeMessagingService(
    private val clockMs: () -> Long = { System.currentTimeMillis() },
    seedDemoData: Boolean = true,
) : MessagingService {

    // Set by start, cleared by stop and by a panic wipe; buildMeshStatus uses it for the
    // foreground-service flag and for the BLE DISABLED case.
    private var started = false
    // Guards every plain map, the counters and all flow writes; methods ending in Locked assume
    // the caller already holds it. Kotlin's Mutex is not reentrant, so no method may lock it again
    // from inside withLock.
    private val mutex = Mutex()
    // Starts at 1 and is never reset, not even by a wipe; demo seeding consumes ids at
    // construction, so later messages continue after the seeded ones.
    private val messageCounter = AtomicInteger(1)
    // Shared by local identity creation, simulated request keys and simulated key rotation. init
    // takes generation 1, so the first simulated request gets keys from generation 2, and an
    // identity recreated after a wipe never reuses an earlier generation.
    private val keyGenerationCounter = AtomicInteger(1)
    // Zero means no BLE route; combined with inactive internet, new sends then get
    // WaitingInternetOff instead of Queued.
    private var simulatedBlePeerCount = if (seedDemoData) 2 else 0

    // Only simulateIncomingRequest increments it and markConversationRead zeroes it; a missing
    // entry is read as zero.
    private val unreadByContact = linkedMapOf<ContactId, Int>()
    // Keyed by a ContactId built from the Ed25519 hex, so adding the same signing key again
    // updates the record instead of duplicating it. Insertion order sets the order of the contacts
    // and requests flows.
    private val contactsById = linkedMapOf<ContactId, ContactRecord>()
    // Replaced with a new immutable map on every change, so observeMessages collectors see each
    // update; each list is in append order, not time order.
    private val messagesByContact = MutableStateFlow<Map<ContactId, List<ChatMessage>>>(emptyMap())
    // Null means the service has been wiped; most contact and send operations fail with
    // ServiceWiped while it is null.
    private val localIdentityFlow = MutableStateFlow<IdentitySummary?>(null)
    override val localIdentity: StateFlow<IdentitySummary?> = localIdentityFlow.asStateFlow()
    private val conversationsFlow = MutableStateFlow<List<ConversationSummary>>(emptyList())
    override val conversations: StateFlow<List<ConversationSummary>> = conversationsFlow.asStateFlow()
    private val contactsFlow = MutableStateFlow<List<ContactRecord>>(emptyList())
    override val contacts: StateFlow<List<ContactRecord>> = contactsFlow.asStateFlow()
    private val requestsFlow = MutableStateFlow<List<ContactRecord>>(emptyList())
    override val messageRequests: StateFlow<List<ContactRecord>> = requestsFlow.asStateFlow()
    private val meshStatusFlow = MutableStateFlow(MeshStatus())
    override val meshStatus: StateFlow<MeshStatus> = meshStatusFlow.asStateFlow()
    // Internet starts off with the default relay list, and a panic wipe restores exactly this
    // state.
    private val internetConsentFlow = MutableStateFlow(
        InternetConsentState(
            mode = InternetMode.OFF,
            configuredRelays = MessagingServiceContractRules.DEFAULT_SEED_NOSTR_RELAYS,
        ),
    )
    override val internetConsent: StateFlow<InternetConsentState> = internetConsentFlow.asStateFlow()
    private val wipeStateFlow = MutableStateFlow<WipeState>(WipeState.Idle)
    override val wipeState: StateFlow<WipeState> = wipeStateFlow.asStateFlow()

    // The identity is created before seeding, and the final rebuild fills the derived flows before
    // any collector subscribes.
    init {
        localIdentityFlow.value = FakeIdentityCodec.createIdentitySummary(
            "Local Phone",
            keyGenerationCounter.getAndIncrement(),
        )
        if (seedDemoData) {
            seedInitialData()
        }
        rebuildDerivedFlows()
    }

    // Recreates the identity only after a completed wipe or when none exists, so repeated start
    // calls keep the same keys and only flip the started flag.
    override suspend fun start(): ServiceResult<Unit> = mutex.withLock {
        if (wipeStateFlow.value == WipeState.Completed || localIdentityFlow.value == null) {
            localIdentityFlow.value = FakeIdentityCodec.createIdentitySummary(
                "Local Phone",
                keyGenerationCounter.getAndIncrement(),
            )
            wipeStateFlow.value = WipeState.Idle
        }
        started = true
        rebuildDerivedFlows()
        ServiceResult.Success(Unit)
    }

    // Only clears the started flag; contacts and messages remain, and meshStatus then reports that
    // no foreground service is required.
    override suspend fun stop(): ServiceResult<Unit> = mutex.withLock {
        started = false
        rebuildDerivedFlows()
        ServiceResult.Success(Unit)
    }

    // Re-encodes the contact card with the existing keys and key id so that a shared card carries
    // the new name. Derived flows are not rebuilt because none of them read the identity.
    override suspend fun setDisplayName(displayName: String): ServiceResult<IdentitySummary> =
        mutex.withLock {
            val identity = localIdentityFlow.value
            // Validation and storage both use the trimmed name, so surrounding spaces never reach
            // the identity or its card.
            val normalizedName = displayName.trim()
            if (identity == null) {
                return@withLock ServiceResult.Failure(ServiceError.ServiceWiped)
            }
            if (!MessagingServiceContractRules.isValidDisplayName(normalizedName)) {
                return@withLock ServiceResult.Failure(
                    ServiceError.InvalidInput("Display name must be 1..64 UTF-8 bytes"),
                )
            }
            val updated = identity.copy(
                displayName = normalizedName,
                contactCardPayload = FakeIdentityCodec.encodeContactCardPayload(
                    normalizedName,
                    identity.ed25519PublicKeyHex,
                    identity.x25519PublicKeyHex,
                    identity.keyId,
                ),
            )
            localIdentityFlow.value = updated
            ServiceResult.Success(updated)
        }

    // Parsing failure maps to InvalidInput. A valid card goes through the same upsert as manual
    // entry, so importing a known key updates that contact.
    override suspend fun importContactCard(cardPayload: String): ServiceResult<ContactRecord> =
        mutex.withLock {
            if (localIdentityFlow.value == null) {
                return@withLock ServiceResult.Failure(ServiceError.ServiceWiped)
            }
            val parsed = FakeIdentityCodec.parseContactCardPayload(cardPayload)
                ?: return@withLock ServiceResult.Failure(
                    ServiceError.InvalidInput("Invalid welvator://c/v1/ contact card"),
                )
            val record = upsertContactFromKeysLocked(
                displayName = parsed.displayName,
                ed25519PublicKeyHex = parsed.ed25519Hex,
                x25519PublicKeyHex = parsed.x25519Hex,
            )
            rebuildDerivedFlows()
            ServiceResult.Success(record)
        }

    override suspend fun addContactManually(
        displayName: String,
        ed25519PublicKeyHex: String,
        x25519PublicKeyHex: String,
    ): ServiceResult<ContactRecord> = mutex.withLock {
        // Trimming and lowercasing come before the hex check, so uppercase keys are accepted, and
        // the same key typed in a different case maps to the same ContactId.
        val ed25519 = ed25519PublicKeyHex.trim().lowercase()
        val x25519 = x25519PublicKeyHex.trim().lowercase()
        val hexValid = MessagingServiceContractRules.isLowerHexOfLength(ed25519, MessagingServiceContractRules.PUBLIC_KEY_HEX_LENGTH) &&
            MessagingServiceContractRules.isLowerHexOfLength(x25519, MessagingServiceContractRules.PUBLIC_KEY_HEX_LENGTH)
        // Checks run in this order and the first failure wins, so a wiped service reports
        // ServiceWiped even when the name and keys are also invalid.
        when {
            localIdentityFlow.value == null ->
                ServiceResult.Failure(ServiceError.ServiceWiped)
            !MessagingServiceContractRules.isValidDisplayName(displayName.trim()) ->
                ServiceResult.Failure(ServiceError.InvalidInput("Display name must be 1..64 UTF-8 bytes"))
            !hexValid ->
                ServiceResult.Failure(ServiceError.InvalidInput("Public keys must be 64-character hex strings"))
            else -> {
                val record = upsertContactFromKeysLocked(
                    displayName = displayName.trim(),
                    ed25519PublicKeyHex = ed25519,
                    x25519PublicKeyHex = x25519,
                )
                rebuildDerivedFlows()
                ServiceResult.Success(record)
            }
        }
    }

    // Requires the caller's fingerprint to match the stored one. On success it stamps the current
    // time and forgets previousKeyId, which clears a pending KEY_CHANGED. The relation is left as
    // it was, so a blocked contact can still be verified.
    override suspend fun markContactVerified(
        contactId: ContactId,
        confirmedFingerprint: String,
    ): ServiceResult<ContactRecord> = mutex.withLock {
        val existing = contactsById[contactId]
            ?: return@withLock ServiceResult.Failure(
                ServiceError.ContactNotFound(contactId = contactId),
            )
        if (!MessagingServiceContractRules.fingerprintsMatch(
                existing.fingerprint,
                confirmedFingerprint,
            )
        ) {
            return@withLock ServiceResult.Failure(
                ServiceError.FingerprintMismatch(contactId = contactId),
            )
        }
        val verified = existing.copy(
            verificationStatus = VerificationStatus.VERIFIED,
            previousKeyId = null,
            verifiedAtEpochMillis = clockMs(),
        )
        contactsById[contactId] = verified
        rebuildDerivedFlows()
        ServiceResult.Success(verified)
    }

    // Accepting keeps the new key but drops verification, so the contact must be verified again.
    // Rejecting only blocks the contact, leaving the KEY_CHANGED status and previousKeyId in
    // place. The current status is not checked first.
    override suspend fun acknowledgeKeyChange(
        contactId: ContactId,
        acceptNewKey: Boolean,
    ): ServiceResult<ContactRecord> = mutex.withLock {
        val existing = contactsById[contactId]
            ?: return@withLock ServiceResult.Failure(
                ServiceError.ContactNotFound(contactId = contactId),
            )
        val updated = if (acceptNewKey) {
            existing.copy(
                verificationStatus = VerificationStatus.UNVERIFIED,
                previousKeyId = null,
                verifiedAtEpochMillis = null,
            )
        } else {
            existing.copy(relation = ContactRelation.BLOCKED)
        }
        contactsById[contactId] = updated
        rebuildDerivedFlows()
        ServiceResult.Success(updated)
    }

    // Moves the contact into contacts and conversations. Verification is reset to UNVERIFIED even
    // if it was verified, and the previous relation is not checked.
    override suspend fun acceptMessageRequest(contactId: ContactId): ServiceResult<ContactRecord> =
        mutex.withLock {
            val existing = contactsById[contactId]
                ?: return@withLock ServiceResult.Failure(
                    ServiceError.ContactNotFound(contactId = contactId),
                )
            val updated = existing.copy(
                relation = ContactRelation.CONTACT,
                verificationStatus = VerificationStatus.UNVERIFIED,
            )
            contactsById[contactId] = updated
            rebuildDerivedFlows()
            ServiceResult.Success(updated)
        }

    // Blocked contacts stay in the contacts flow, which only excludes message requests, but they
    // drop out of conversations and validateSendTarget rejects sends to them.
    override suspend fun blockContact(contactId: ContactId): ServiceResult<Unit> = mutex.withLock {
        val existing = contactsById[contactId]
            ?: return@withLock ServiceResult.Failure(
                ServiceError.ContactNotFound(contactId = contactId),
            )
        contactsById[contactId] = existing.copy(relation = ContactRelation.BLOCKED)
        rebuildDerivedFlows()
        ServiceResult.Success(Unit)
    }

    // Always sets CONTACT, whatever the previous relation was, so unblocking a message request
    // also accepts it.
    override suspend fun unblockContact(contactId: ContactId): ServiceResult<Unit> = mutex.withLock {
        val existing = contactsById[contactId]
            ?: return@withLock ServiceResult.Failure(
                ServiceError.ContactNotFound(contactId = contactId),
            )
        contactsById[contactId] = existing.copy(relation = ContactRelation.CONTACT)
        rebuildDerivedFlows()
        ServiceResult.Success(Unit)
    }

    // Reads the state flow without the lock. An unknown contact yields an empty list, and the
    // stable sort keeps append order for messages that share a timestamp.
    override fun observeMessages(contactId: ContactId): Flow<List<ChatMessage>> =
        messagesByContact.map { messages ->
            messages[contactId].orEmpty().sortedBy { it.createdAtEpochMillis }
        }

    // The message gets no transports until simulateAdvanceDeliveryState records one. For example,
    // with now = 1_000 it expires at 86_401_000.
    override suspend fun sendMessage(contactId: ContactId, body: String): ServiceResult<ChatMessage> =
        mutex.withLock {
            val validationError = validateSendTarget(contactId = contactId, body = body)
            if (validationError != null) {
                return@withLock validationError
            }

            val now = clockMs()
            val message = ChatMessage(
                id = nextMessageId(),
                contactId = contactId,
                direction = MessageDirection.OUTBOUND,
                body = body,
                createdAtEpochMillis = now,
                expiresAtEpochMillis = now + DEFAULT_EXPIRY_MS,
                deliveryState = computePendingStateForCurrentRoutes(),
                transportsUsed = emptySet(),
            )
            appendMessageLocked(contactId = contactId, message = message)
            rebuildDerivedFlows()
            ServiceResult.Success(message)
        }

    // Any message that is not Delivered is put back into the current pending state, whatever its
    // direction or present state. A Delivered target is left unchanged, yet the call still returns
    // Success.
    override suspend fun retryMessage(messageId: MessageId): ServiceResult<Unit> = mutex.withLock {
        val owner = findMessageOwnerLocked(messageId)
            ?: return@withLock ServiceResult.Failure(
                ServiceError.MessageNotFound(messageId = messageId),
            )
        val currentMessages = messagesByContact.value[owner].orEmpty()
        val updatedMessages = currentMessages.map { message ->
            if (message.id == messageId && message.deliveryState !is DeliveryState.Delivered) {
                message.copy(deliveryState = computePendingStateForCurrentRoutes())
            } else {
                message
            }
        }
        // Adding a pair to a map replaces that contact's entry and leaves every other contact's
        // list as it is.
        messagesByContact.value = messagesByContact.value + (owner to updatedMessages)
        rebuildDerivedFlows()
        ServiceResult.Success(Unit)
    }

    // The contact is not checked for existence; an unknown id simply gets a zero entry.
    override suspend fun markConversationRead(contactId: ContactId): ServiceResult<Unit> = mutex.withLock {
        unreadByContact[contactId] = 0
        rebuildDerivedFlows()
        ServiceResult.Success(Unit)
    }

    // Acknowledgements are sticky: a true flag from the current state or from the call stays true.
    // A failed call returns before anything is written, so an acknowledgement passed in that call
    // is not kept. For example, BRIDGE with first-use acknowledged but bridge not acknowledged
    // fails with BRIDGE_OPT_IN, and the first-use flag is not saved.
    override suspend fun setInternetMode(
        mode: InternetMode,
        acknowledgedFirstUseDisclosure: Boolean,
        acknowledgedBridgeDisclosure: Boolean,
        autoOffDurationMillis: Long?,
    ): ServiceResult<InternetConsentState> = mutex.withLock {
        val current = internetConsentFlow.value
        val nextHasAcknowledgedFirstUse = current.hasAcknowledgedFirstUseDisclosure ||
            acknowledgedFirstUseDisclosure
        val nextHasAcknowledgedBridge = current.hasAcknowledgedBridgeDisclosure ||
            acknowledgedBridgeDisclosure

        if (mode != InternetMode.OFF && !nextHasAcknowledgedFirstUse) {
            return@withLock ServiceResult.Failure(
                ServiceError.DisclosureRequired(DisclosureType.INTERNET_FIRST_USE),
            )
        }
        if (mode == InternetMode.BRIDGE && !nextHasAcknowledgedBridge) {
            return@withLock ServiceResult.Failure(
                ServiceError.DisclosureRequired(DisclosureType.BRIDGE_OPT_IN),
            )
        }

        // A null or non-positive duration means no auto-off time. With the clock at 10_000 and a
        // duration of 60_000, auto-off is 70_000. Nothing in this class switches the mode off when
        // that time arrives.
        val autoOffAtEpochMillis = if (mode == InternetMode.OFF) {
            null
        } else {
            autoOffDurationMillis?.takeIf { it > 0 }?.let { clockMs() + it }
        }
        val updated = current.copy(
            mode = mode,
            hasAcknowledgedFirstUseDisclosure = nextHasAcknowledgedFirstUse,
            hasAcknowledgedBridgeDisclosure = nextHasAcknowledgedBridge,
            autoOffAtEpochMillis = autoOffAtEpochMillis,
        )
        internetConsentFlow.value = updated
        // Pending messages are reconciled before the rebuild so that the new route is reflected in
        // the pending counts and the mesh status.
        reconcilePendingMessageStatesLocked()
        rebuildDerivedFlows()
        ServiceResult.Success(updated)
    }

    // Runs without the lock because setInternetMode takes it and the Mutex is not reentrant. The
    // acknowledgement arguments use the interface's defaults, and OFF never fails the disclosure
    // checks.
    override suspend fun disableInternetImmediately(): ServiceResult<Unit> {
        return when (val result = setInternetMode(InternetMode.OFF)) {
            is ServiceResult.Success -> ServiceResult.Success(Unit)
            is ServiceResult.Failure -> result
        }
    }

    override suspend fun updateNostrRelays(relayUrls: List<String>): ServiceResult<List<String>> =
        mutex.withLock {
            // Entries are trimmed, blanks dropped and duplicates removed keeping the first
            // occurrence. An empty result is accepted and makes the internet transport report
            // DISABLED.
            val normalized = relayUrls.map(String::trim).filter(String::isNotEmpty).distinct()
            // Only the first invalid URL is reported, and on failure the stored relays are
            // unchanged.
            val invalid = normalized.firstOrNull { !MessagingServiceContractRules.isValidNostrRelayUrl(it) }
            if (invalid != null) {
                return@withLock ServiceResult.Failure(ServiceError.InvalidRelayUrl(invalid))
            }

            internetConsentFlow.value = internetConsentFlow.value.copy(
                configuredRelays = normalized,
            )
            rebuildDerivedFlows()
            ServiceResult.Success(normalized)
        }

    // Wiping and Completed are both set while holding the lock, so a StateFlow collector, which
    // conflates values, may only ever see Completed. The message and key counters survive the
    // wipe, while consent acknowledgements are reset.
    override suspend fun requestPanicWipe(): ServiceResult<Unit> = mutex.withLock {
        wipeStateFlow.value = WipeState.Wiping
        started = false
        simulatedBlePeerCount = 0
        contactsById.clear()
        unreadByContact.clear()
        messagesByContact.value = emptyMap()
        localIdentityFlow.value = null
        internetConsentFlow.value = InternetConsentState(
            mode = InternetMode.OFF,
            configuredRelays = MessagingServiceContractRules.DEFAULT_SEED_NOSTR_RELAYS,
        )
        wipeStateFlow.value = WipeState.Completed
        rebuildDerivedFlows()
        ServiceResult.Success(Unit)
    }

    // Negative counts are clamped to 0, and pending messages move between Queued and
    // WaitingInternetOff to match the new peer count.
    suspend fun simulateBlePeerCount(peerCount: Int) = mutex.withLock {
        simulatedBlePeerCount = peerCount.coerceAtLeast(0)
        reconcilePendingMessageStatesLocked()
        rebuildDerivedFlows()
    }

    // An unknown id is silently ignored, and no order of states is enforced. Transports accumulate
    // as a set union, so a message Sent over BLE and then Delivered over INTERNET_NOSTR lists
    // both.
    suspend fun simulateAdvanceDeliveryState(messageId: MessageId, newState: DeliveryState) =
        mutex.withLock {
            val owner = findMessageOwnerLocked(messageId) ?: return@withLock
            val existingMessages = messagesByContact.value[owner].orEmpty()
            val updatedMessages = existingMessages.map { message ->
                if (message.id == messageId) {
                    message.copy(
                        deliveryState = newState,
                        transportsUsed = message.transportsUsed + extractTransport(newState),
                    )
                } else {
                    message
                }
            }
            messagesByContact.value = messagesByContact.value + (owner to updatedMessages)
            rebuildDerivedFlows()
        }

    // Each request gets fresh keys from the next key generation, so repeated calls create distinct
    // contacts. The record's addedAt and the message time come from two separate clock reads. The
    // inbound message is already Delivered, which keeps it out of pending counts and retry.
    suspend fun simulateIncomingRequest(
        displayName: String,
        body: String,
        viaTransport: TransportKind = TransportKind.BLE,
    ): ContactRecord = mutex.withLock {
        val keyGeneration = keyGenerationCounter.getAndIncrement()
        val ed25519 = FakeIdentityCodec.deterministicHex(32, "req-ed-$keyGeneration")
        val x25519 = FakeIdentityCodec.deterministicHex(32, "req-x-$keyGeneration")
        val contactId = ContactId(ed25519)
        val requestContact = ContactRecord(
            id = contactId,
            displayName = displayName,
            ed25519PublicKeyHex = ed25519,
            x25519PublicKeyHex = x25519,
            keyId = FakeIdentityCodec.deriveKeyIdHex(ed25519, x25519),
            fingerprint = FakeIdentityCodec.deriveFingerprint(ed25519, x25519),
            verificationStatus = VerificationStatus.UNVERIFIED,
            relation = ContactRelation.MESSAGE_REQUEST,
            addedAtEpochMillis = clockMs(),
        )
        contactsById[contactId] = requestContact
        val now = clockMs()
        val inbound = ChatMessage(
            id = nextMessageId(),
            contactId = contactId,
            direction = MessageDirection.INBOUND,
            body = body,
            createdAtEpochMillis = now,
            expiresAtEpochMillis = now + DEFAULT_EXPIRY_MS,
            deliveryState = DeliveryState.Delivered(viaTransport, now),
            transportsUsed = setOf(viaTransport),
        )
        appendMessageLocked(contactId = contactId, message = inbound)
        // The request starts with one unread message, but it does not appear in conversations
        // until it is accepted, because conversations only list CONTACT relations.
        unreadByContact[contactId] = (unreadByContact[contactId] ?: 0) + 1
        rebuildDerivedFlows()
        requestContact
    }

    // Only the X25519 key rotates; the Ed25519 key, and therefore the ContactId, stays the same.
    // The old key id moves to previousKeyId, and an unknown contact is ignored.
    suspend fun simulateContactKeyChange(contactId: ContactId) = mutex.withLock {
        val existing = contactsById[contactId] ?: return@withLock
        val newX25519 = FakeIdentityCodec.deterministicHex(
            32,
            "rot-x-${keyGenerationCounter.getAndIncrement()}",
        )
        val updated = existing.copy(
            x25519PublicKeyHex = newX25519,
            keyId = FakeIdentityCodec.deriveKeyIdHex(existing.ed25519PublicKeyHex, newX25519),
            fingerprint = FakeIdentityCodec.deriveFingerprint(existing.ed25519PublicKeyHex, newX25519),
            verificationStatus = VerificationStatus.KEY_CHANGED,
            previousKeyId = existing.keyId,
            verifiedAtEpochMillis = null,
        )
        contactsById[contactId] = updated
        rebuildDerivedFlows()
    }

    // States that carry no transport add nothing, so moving back to a pending state keeps the
    // transports already recorded.
    private fun extractTransport(state: DeliveryState): Set<TransportKind> = when (state) {
        is DeliveryState.Sent -> setOf(state.transport)
        is DeliveryState.SentUnconfirmed -> setOf(state.transport)
        is DeliveryState.Delivered -> setOf(state.transport)
        else -> emptySet()
    }

    // Caller must hold the lock. Message requests are not blocked, only BLOCKED contacts are. The
    // size limit counts UTF-8 bytes rather than characters, so 1_200 three-byte characters are
    // 3_600 bytes and fail with MessageTooLarge.
    private fun validateSendTarget(
        contactId: ContactId,
        body: String,
    ): ServiceResult.Failure? {
        val contact = contactsById[contactId]
        val bodyBytes = body.encodeToByteArray().size
        return when {
            localIdentityFlow.value == null -> ServiceResult.Failure(ServiceError.ServiceWiped)
            contact == null -> ServiceResult.Failure(ServiceError.ContactNotFound(contactId = contactId))
            contact.relation == ContactRelation.BLOCKED ->
                ServiceResult.Failure(ServiceError.ContactBlocked(contactId = contactId))
            body.isBlank() -> ServiceResult.Failure(ServiceError.InvalidInput("Message must not be blank"))
            bodyBytes > MAX_BODY_BYTES ->
                ServiceResult.Failure(ServiceError.MessageTooLarge(bodyBytes, MAX_BODY_BYTES))
            else -> null
        }
    }

    // Has three outcomes: a new key creates an UNVERIFIED contact; a known Ed25519 key with a
    // different X25519 key marks KEY_CHANGED; identical keys only refresh the name and relation.
    // Caller must hold the lock and rebuild afterwards.
    private fun upsertContactFromKeysLocked(
        displayName: String,
        ed25519PublicKeyHex: String,
        x25519PublicKeyHex: String,
    ): ContactRecord {
        val contactId = ContactId(ed25519PublicKeyHex)
        val existing = contactsById[contactId]
        val nextKeyId = FakeIdentityCodec.deriveKeyIdHex(ed25519PublicKeyHex, x25519PublicKeyHex)
        val nextFingerprint = FakeIdentityCodec.deriveFingerprint(ed25519PublicKeyHex, x25519PublicKeyHex)
        val record = when {
            existing == null -> ContactRecord(
                id = contactId,
                displayName = displayName,
                ed25519PublicKeyHex = ed25519PublicKeyHex,
                x25519PublicKeyHex = x25519PublicKeyHex,
                keyId = nextKeyId,
                fingerprint = nextFingerprint,
                verificationStatus = VerificationStatus.UNVERIFIED,
                relation = ContactRelation.CONTACT,
                addedAtEpochMillis = clockMs(),
            )
            // The relation is kept here, so a blocked contact stays blocked while its key change
            // is recorded.
            existing.x25519PublicKeyHex != x25519PublicKeyHex -> existing.copy(
                displayName = displayName,
                x25519PublicKeyHex = x25519PublicKeyHex,
                keyId = nextKeyId,
                fingerprint = nextFingerprint,
                verificationStatus = VerificationStatus.KEY_CHANGED,
                previousKeyId = existing.keyId,
                verifiedAtEpochMillis = null,
            )
            else -> existing.copy(
                displayName = displayName,
                relation = ContactRelation.CONTACT,
            )
        }
        contactsById[contactId] = record
        return record
    }

    // Returns WaitingInternetOff only when there are no BLE peers and internet is inactive; any
    // available route gives Queued.
    private fun computePendingStateForCurrentRoutes(): DeliveryState {
        val meshIsWaiting = simulatedBlePeerCount == 0 &&
            !internetConsentFlow.value.isInternetActive
        return if (meshIsWaiting) {
            DeliveryState.WaitingInternetOff
        } else {
            DeliveryState.Queued
        }
    }

    // Rewrites only Queued and WaitingInternetOff messages, in either direction, and leaves sent,
    // delivered and other states untouched.
    private fun reconcilePendingMessageStatesLocked() {
        val pendingState = computePendingStateForCurrentRoutes()
        messagesByContact.value = messagesByContact.value.mapValues { (_, messages) ->
            messages.map { message ->
                if (isPendingState(message.deliveryState)) {
                    message.copy(deliveryState = pendingState)
                } else {
                    message
                }
            }
        }
    }

    private fun isPendingState(state: DeliveryState): Boolean {
        return state == DeliveryState.Queued || state == DeliveryState.WaitingInternetOff
    }

    // Appends to the end of the list, so the newest append counts as the conversation's last
    // message even if its timestamp is older.
    private fun appendMessageLocked(
        contactId: ContactId,
        message: ChatMessage,
    ) {
        val updated = messagesByContact.value[contactId].orEmpty() + message
        messagesByContact.value = messagesByContact.value + (contactId to updated)
    }

    // A linear scan over every conversation that returns the first contact holding the id, or null
    // when none does.
    private fun findMessageOwnerLocked(messageId: MessageId): ContactId? {
        return messagesByContact.value.entries.firstOrNull { (_, messages) ->
            messages.any { it.id == messageId }
        }?.key
    }

    // Must run after every change to contacts, messages, unread counts, consent or peers, because
    // the derived flows are never updated incrementally.
    private fun rebuildDerivedFlows() {
        val allContacts = contactsById.values.toList()
        contactsFlow.value = allContacts.filter { it.relation != ContactRelation.MESSAGE_REQUEST }
        requestsFlow.value = allContacts.filter { it.relation == ContactRelation.MESSAGE_REQUEST }
        // Conversations only include CONTACT relations and are sorted newest activity first. A
        // contact without messages has null activity, which Kotlin orders as smallest, so it ends
        // up last.
        conversationsFlow.value = allContacts
            .filter { it.relation == ContactRelation.CONTACT }
            .map { contact ->
                val messages = messagesByContact.value[contact.id].orEmpty()
                val lastMessage = messages.lastOrNull()
                ConversationSummary(
                    contact = contact,
                    lastMessagePreview = lastMessage?.body,
                    lastActivityEpochMillis = lastMessage?.createdAtEpochMillis,
                    unreadCount = unreadByContact[contact.id] ?: 0,
                    pendingOutboundCount = messages.count { message ->
                        message.direction == MessageDirection.OUTBOUND &&
                            isPendingState(message.deliveryState)
                    },
                )
            }
            .sortedByDescending { it.lastActivityEpochMillis }
        // Built last because it reads the messages, consent and peer count that the steps above
        // may have changed.
        meshStatusFlow.value = buildMeshStatus()
    }

    // Counts configured relays as connected whenever internet is active, and counts outbound
    // pending messages across all contacts.
    private fun buildMeshStatus(): MeshStatus {
        val consent = internetConsentFlow.value
        val relayCount = if (consent.isInternetActive) consent.configuredRelays.size else 0
        val pendingCount = messagesByContact.value.values
            .flatten()
            .count { message ->
                message.direction == MessageDirection.OUTBOUND && isPendingState(message.deliveryState)
            }
        val blePeerCount = simulatedBlePeerCount
        val bleAvailability = when {
            // BLE reports DISABLED only after a completed wipe while stopped; otherwise it is
            // ACTIVE with at least one peer and UNAVAILABLE at zero peers.
            !started && wipeStateFlow.value == WipeState.Completed -> TransportAvailability.DISABLED
            blePeerCount > 0 -> TransportAvailability.ACTIVE
            else -> TransportAvailability.UNAVAILABLE
        }
        val internetAvailability = when {
            consent.isInternetActive && relayCount > 0 -> TransportAvailability.ACTIVE
            else -> TransportAvailability.DISABLED
        }
        return MeshStatus(
            transports = listOf(
                TransportStatus(
                    transport = TransportKind.BLE,
                    availability = bleAvailability,
                    activePeerCount = blePeerCount,
                ),
                TransportStatus(
                    transport = TransportKind.INTERNET_NOSTR,
                    availability = internetAvailability,
                    activePeerCount = relayCount,
                ),
            ),
            blePeerCount = blePeerCount,
            connectedRelayCount = relayCount,
            queuedOutboundCount = pendingCount,
            isForegroundServiceRequired = started,
        )
    }

    // Seeded message ids come from the shared counter, so messages created later never collide
    // with them. Unread counts are not seeded.
    private fun seedInitialData() {
        val demo = FakeDemoSeed.create(clockMs()) { nextMessageId() }
        demo.contacts.forEach { contact ->
            contactsById[contact.id] = contact
        }
        messagesByContact.value = demo.messagesByContact
    }

    // Keeps the contact, so it stays in conversations with no preview and zero unread messages.
    override suspend fun clearConversation(contactId: ContactId): ServiceResult<Unit> = mutex.withLock {
        messagesByContact.value = messagesByContact.value - contactId
        unreadByContact.remove(contactId)
        rebuildDerivedFlows()
        ServiceResult.Success(Unit)
    }

    // Removes every message and unread count but keeps all contacts and their relations.
    override suspend fun clearAllChatHistory(): ServiceResult<Unit> = mutex.withLock {
        messagesByContact.value = emptyMap()
        unreadByContact.clear()
        rebuildDerivedFlows()
        ServiceResult.Success(Unit)
    }

    // Ids are deterministic per counter value, so two instances built the same way produce the
    // same id sequence.
    private fun nextMessageId(): MessageId {
        return MessageId(
            FakeIdentityCodec.deterministicHex(16, "msg-${messageCounter.getAndIncrement()}"),
        )
    }

    private companion object {
        /**
         * One day in milliseconds, added to a message's creation time to get its expiry.
         */
        private const val DEFAULT_EXPIRY_MS = 86_400_000L
        /**
         * Maximum outbound body size in UTF-8 bytes, checked in validateSendTarget.
         */
        private const val MAX_BODY_BYTES = 3584
    }
}
