/*
 * MeshRouter routes messages through the mesh in both directions. Outbound chats are sealed, then
 * stored together with their fragments and a queue entry. processDueQueue then pushes every due
 * entry through OutboundTransportDispatcher and schedules a retry backoff. Each inbound frame
 * passes through rate limiting, parsing, delivered-marker and seen-cache dedupe, and per-message
 * reassembly. It is then opened, and stored as a chat or committed as a receipt; incomplete
 * frames, and frames that are not for this node, are handed to relaying. Receiving a chat or
 * accepting a relay frame calls processDueQueue again from inside inbound handling. Internet
 * auto-off is checked on every queue pass and during restart recovery.
 */
package com.welvator.core.routing

import com.welvator.core.crypto.CryptoBackend
import com.welvator.core.crypto.KeyStore
import com.welvator.core.crypto.OmniClock
import com.welvator.core.crypto.ProtocolCrypto
import com.welvator.core.envelope.EnvelopeProcessor
import com.welvator.core.envelope.OpenedEnvelope
import com.welvator.core.envelope.ParsedWireFrame
import com.welvator.core.envelope.ProtocolError
import com.welvator.core.envelope.ProtocolException
import com.welvator.core.envelope.TextChatData
import com.welvator.core.envelope.WireFrameCodec
import com.welvator.core.service.InternetMode
import com.welvator.core.service.MessageDirection
import com.welvator.core.store.ContactStore
import com.welvator.core.store.ContactTrustState
import com.welvator.core.store.MessageStore
import com.welvator.core.store.MessageTimestamps
import com.welvator.core.store.PartialAssemblyMeta
import com.welvator.core.store.PartialFrameHeader
import com.welvator.core.store.QueueEntry
import com.welvator.core.store.QueueRetryState
import com.welvator.core.store.QueueStore
import com.welvator.core.store.SeenCache
import com.welvator.core.store.SeenLookupResult
import com.welvator.core.store.SettingsStore
import com.welvator.core.store.StoredContact
import com.welvator.core.store.StoredDeliveryStatus
import com.welvator.core.store.StoredMessage
import com.welvator.core.store.StoredWireFragment
import com.welvator.core.transport.InboundFrame
import com.welvator.core.transport.SendResult
import com.welvator.core.transport.Transport
import com.welvator.core.transport.TransportCategory
import com.welvator.core.transport.TransportState
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random

/**
 * Core routing orchestrator: inbound validation and dedupe, reassembly, queue dispatch,
 * relaying, and internet auto-off.
 */
class MeshRouter(
  private val crypto: CryptoBackend,
  private val clock: OmniClock,
  private val keyStore: KeyStore,
  private val messageStore: MessageStore,
  private val queueStore: QueueStore,
  private val seenCache: SeenCache,
  private val contactStore: ContactStore,
  private val settingsStore: SettingsStore,
  private val transports: List<Transport>,
  private val envelopeProcessor: EnvelopeProcessor = EnvelopeProcessor(crypto, keyStore),
  private val abuseGuard: MeshAbuseGuard = MeshAbuseGuard(),
  private val batteryProvider: () -> BatteryStatus = { BatteryStatus() },
  private val random: Random = Random.Default,
) {
  // The dispatcher shares this router's stores, transports and abuse guard. The router delegates
  // transport eligibility, per-fragment sends, backoff, relay enqueueing and receipt enqueueing to
  // it.
  private val dispatcher = OutboundTransportDispatcher(
    crypto, clock, keyStore, queueStore, settingsStore, transports,
    envelopeProcessor, abuseGuard, batteryProvider, random,
  )

  // The counters are atomic so that concurrent inbound and queue calls do not lose increments.
  // They start at zero per router instance and are never reset.
  private val conflicts = AtomicInteger(0)
  private val duplicates = AtomicInteger(0)
  private val relayed = AtomicInteger(0)
  private val delivered = AtomicInteger(0)
  private val receipts = AtomicInteger(0)

  // Each counter is read separately, so the snapshot can mix values taken at slightly different
  // moments.
  fun telemetry(): RouterTelemetry =
    RouterTelemetry(
      conflictingFragmentsDetected = conflicts.get(),
      duplicateFragmentsDropped = duplicates.get(),
      framesRelayed = relayed.get(),
      messagesDelivered = delivered.get(),
      receiptsVerified = receipts.get(),
    )

  // Persists the outbound chat before any send is tried, then runs one queue pass at once. The
  // message is returned with whatever status that pass recorded.
  suspend fun enqueueAndSendChat(
    recipient: StoredContact,
    text: String,
    replyToMsgIdHex: String = "",
  ): StoredMessage {
    val now = clock.nowWallMs()
    val sealed = envelopeProcessor.sealDirectMessage(
      recipient.ed25519Pk,
      recipient.x25519Pk,
      recipient.keyId,
      TextChatData(text, replyToMsgIdHex),
      now,
    )
    // The stored copy turns an empty replyToMsgIdHex into null, while the sealed payload still
    // carries the empty string.
    val stored = StoredMessage(
      msgId = sealed.msgId,
      conversationPeerEd25519Pk = recipient.ed25519Pk,
      direction = MessageDirection.OUTBOUND,
      text = text,
      replyToMsgIdHex = replyToMsgIdHex.ifEmpty { null },
      timestamps = MessageTimestamps(sealed.createdAtMs, sealed.expiresAtMs, now),
      deliveryStatus = StoredDeliveryStatus.QUEUED,
      transportsUsed = emptySet(),
      isRequest = false,
    )
    // Fragment indices follow the order of the sealed wire frames. For example, three frames
    // become indices 0, 1 and 2, each with fragTotal 3.
    val fragments = sealed.wireFrames.mapIndexed { index, bytes ->
      StoredWireFragment(
        msgId = sealed.msgId,
        fragIndex = index,
        fragTotal = sealed.wireFrames.size,
        frameBytes = bytes,
      )
    }
    // The retry state has zero attempts and a next-attempt time of now, so listDueEntries returns
    // this entry in the processDueQueue call below.
    val queueEntry = QueueEntry(
      sealed.msgId,
      1, // text chat
      recipient.x25519Pk,
      false,
      null,
      sealed.createdAtMs,
      sealed.expiresAtMs,
      sealed.relayExpirySec,
      QueueRetryState(0, now, StoredDeliveryStatus.QUEUED),
    )
    // One atomic write keeps the message, its queue entry and its fragments consistent if a step
    // fails partway.
    queueStore.enqueueOutboundAtomic(stored, queueEntry, fragments)
    // Remember our own frames until the relay expiry plus a 5 minute grace period.
    val relayExpiryMs = sealed.relayExpirySec * 1000L + 300_000L
    // Recording our own fragment digests makes copies that neighbors echo back come out as
    // Duplicate in onInboundFrame. With relayExpirySec 3600, the value passed is 3,900,000.
    fragments.forEach { fragment ->
      seenCache.checkAndRecord(
        sealed.msgId,
        fragment.fragIndex,
        WireFrameCodec.computeDedupeContentDigest(crypto, fragment.frameBytes.toByteArray()),
        now,
        relayExpiryMs,
      )
    }
    processDueQueue()
    // The message is re-read because the queue pass may have updated its status and transports.
    // The in-memory copy is used only if the lookup returns null.
    return messageStore.getMessage(sealed.msgId) ?: stored
  }

  // Returns how many due entries reached at least one transport in full.
  suspend fun processDueQueue(): Int {
    val now = clock.nowWallMs()
    val settings = settingsStore.getSettings()
    // Auto-off runs before any send, so an expired internet window is closed first.
    enforceAutoOffIfExpired(settings.internetMode, settings.autoOffAtEpochMillis, now)
    // Settings are re-read because enforceAutoOffIfExpired may have just set the mode to OFF.
    // Reusing the earlier value would still send over the internet.
    val internetMode = settingsStore.getSettings().internetMode
    var dispatched = 0
    for (entry in queueStore.listDueEntries(now)) {
      // Expired entries leave the queue without a send attempt; only the node's own messages are
      // also marked expired.
      if (entry.expiresAtMs < now) {
        if (!entry.isRelayedThirdParty) messageStore.markExpired(entry.msgId)
        queueStore.completeAndRemove(entry.msgId)
        continue
      }
      val fragments = queueStore.getFragments(entry.msgId)
      // An entry with no stored fragments has nothing to send and is removed.
      if (fragments.isEmpty()) {
        queueStore.completeAndRemove(entry.msgId)
        continue
      }

      val eligible = dispatcher.eligibleTransportsFor(entry, internetMode)

      var anySent = false
      // This flag starts true and is cleared by any transport that carried every fragment and is
      // not one-way. It only matters when anySent is true.
      var sentOnOneWayOnly = true
      // A transport counts only if it carries every fragment. The first non-Sent result skips its
      // remaining fragments, and the loop moves on to the next transport, so one message can go
      // out on several transports.
      for (transport in eligible) {
        var allFragmentsSent = true
        for (fragment in fragments) {
          val result = dispatcher.sendFragmentViaTransport(
            transport,
            entry,
            fragment,
            internetMode,
            now,
          )
          if (result !is SendResult.Sent) {
            allFragmentsSent = false
            break
          }
        }
        if (allFragmentsSent) {
          anySent = true
          if (!transport.estimatedCost().isOneWay) sentOnOneWayOnly = false
          // Own text chats (type 1) record which transport carried them.
          if (!entry.isRelayedThirdParty && entry.msgType == 1) {
            // Sends over a one-way transport are recorded as SENT_UNCONFIRMED rather than SENT.
            val status = if (transport.estimatedCost().isOneWay) {
              StoredDeliveryStatus.SENT_UNCONFIRMED
            } else {
              StoredDeliveryStatus.SENT
            }
            messageStore.recordOutboundTransportSend(entry.msgId, transport.id.kind, status)
          }
        }
      }

      // A relayed frame is done after one successful transport. relayed grows by the fragment
      // count once, not once per transport: four fragments sent on two transports add 4.
      if (entry.isRelayedThirdParty && anySent) {
        relayed.addAndGet(fragments.size)
        queueStore.completeAndRemove(entry.msgId)
        dispatched++
        continue
      }
      // A relayed entry that no transport took is retried later with both send flags false.
      if (entry.isRelayedThirdParty) {
        dispatcher.scheduleNextBackoff(entry, false, false, now)
        continue
      }
      // Delivery receipts (type 2) are done once sent on any transport.
      if (entry.msgType == 2 && anySent) {
        queueStore.completeAndRemove(entry.msgId)
        dispatched++
        continue
      }
      // Own chats stay queued after sending and only get a new backoff. They leave the queue when
      // a verified receipt calls completeAndRemove in processVerifiedReceipt.
      dispatcher.scheduleNextBackoff(entry, anySent, sentOnOneWayOnly, now)
      if (anySent) dispatched++
    }
    return dispatched
  }

  /**
   * [rateLimited] is false for the frames of a signed bundle the user imports: they come all at
   * once from one exporter, so the per-neighbor token buckets would drop most of them.
   */
  suspend fun onInboundFrame(frame: InboundFrame, rateLimited: Boolean = true): InboundOutcome {
    val now = clock.nowWallMs()
    // The key joins the transport's wire name with the sending peer, or with "broadcast" when
    // there is none, so all peerless frames from one transport share one rate bucket.
    val neighborKey = "${frame.transportId.wireName}:${frame.fromPeer ?: "broadcast"}"
    // The rate check runs before parsing, so rejected frames cost no decoding.
    if (rateLimited && !abuseGuard.allowNeighborFragment(neighborKey, now)) {
      return InboundOutcome.Dropped("RATE_LIMITED")
    }

    try {
      // The parser gets the time in seconds. Any ProtocolException it or a later step throws ends
      // up as Dropped with the error name.
      val parsed = WireFrameCodec.parseAndValidate(frame.bytes, now / 1000)

      // A message already delivered here counts as a duplicate. Forward-compat relay-only frames
      // skip this check because they are never delivered locally.
      if (!parsed.forwardCompatRelayOnly &&
        messageStore.hasDeliveredMarker(parsed.header.msgId)
      ) {
        duplicates.incrementAndGet()
        return InboundOutcome.Duplicate
      }

      val dualExpiry = dispatcher.computeDualBoundExpiryWallMs(parsed.header.relayExpirySec, now)
      val digest = WireFrameCodec.computeDedupeContentDigest(crypto, frame.bytes)
      // The seen cache keys each fragment by msgId and fragIndex. The same content again is a
      // Duplicate; different content in the same slot is a Conflict, and the sending neighbor is
      // penalized.
      when (
        seenCache.checkAndRecord(
          parsed.header.msgId,
          parsed.header.fragIndex,
          digest,
          now,
          dualExpiry,
        )
      ) {
        SeenLookupResult.Duplicate -> {
          duplicates.incrementAndGet()
          return InboundOutcome.Duplicate
        }
        SeenLookupResult.Conflict -> {
          conflicts.incrementAndGet()
          abuseGuard.penalizeNeighborConflict(neighborKey, now)
          return InboundOutcome.ConflictFlagged
        }
        SeenLookupResult.New -> Unit
      }

      // Frames marked relay-only are never reassembled here; they are only passed on.
      if (parsed.forwardCompatRelayOnly) {
        maybeRelayFrame(parsed, frame, now, dualExpiry)
        return InboundOutcome.RelayedForwardCompat
      }

      val localOutcome = handleLocalReassembly(parsed, frame, neighborKey, now, rateLimited)
      // Only buffered and not-for-us frames are relayed. Delivered, dropped and conflicting frames
      // are not forwarded, and neither is the last fragment of a message that completes for this
      // node.
      if (localOutcome is InboundOutcome.PartialBuffered ||
        localOutcome is InboundOutcome.NotForLocalNode
      ) {
        maybeRelayFrame(parsed, frame, now, dualExpiry)
      }
      return localOutcome
    } catch (e: ProtocolException) {
      return InboundOutcome.Dropped(e.error.name)
    }
  }

  private suspend fun handleLocalReassembly(
    parsed: ParsedWireFrame,
    frame: InboundFrame,
    neighborKey: String,
    now: Long,
    rateLimited: Boolean,
  ): InboundOutcome {
    val msgId = parsed.header.msgId
    val existingMeta = messageStore.getPartialMeta(msgId)
    // The per-neighbor message rate and the limit on incomplete messages apply only to a msgId
    // with no partial yet. Later fragments of a known partial skip both checks.
    if (existingMeta == null) {
      if (rateLimited && !abuseGuard.allowNeighborMessage(neighborKey, now)) {
        return InboundOutcome.Dropped("NEIGHBOR_MSG_RATE_LIMITED")
      }
      val activePartials = messageStore.countActivePartialsForNeighbor(neighborKey)
      // At most 8 incomplete messages per neighbor.
      if (activePartials >= 8) {
        return InboundOutcome.Dropped("MAX_INCOMPLETE_PER_NEIGHBOR")
      }
    }

    // The metadata is rebuilt from each arriving fragment. The timeout is set ten minutes after
    // this fragment's arrival.
    val meta = PartialAssemblyMeta(
      msgId = msgId,
      header = PartialFrameHeader(
        version = parsed.header.version,
        msgType = parsed.header.msgType,
        immutableFlags = parsed.header.immutableFlags,
        fragTotal = parsed.header.fragTotal,
        totalEncryptedLen = parsed.totalEncryptedLen,
        relayExpirySec = parsed.header.relayExpirySec,
      ),
      sourceNeighborKey = neighborKey,
      firstSeenWallMs = now,
      timeoutAtWallMs = now + 600_000L, // partial assemblies live for 10 minutes
      receivedBitmap = 0,
    )

    // A null result from the upsert is treated as a conflicting fragment.
    val partial = messageStore.upsertPartialFragment(
      meta,
      parsed.header.fragIndex,
      parsed.fragPayload,
    ) ?: run {
      conflicts.incrementAndGet()
      abuseGuard.penalizeNeighborConflict(neighborKey, now)
      return InboundOutcome.ConflictFlagged
    }

    // For fragTotal 3, the mask is (1 shl 3) - 1 = 7, which is binary 111. 32 needs its own case
    // because Int shl uses only the low five bits of the count: 1 shl 32 is 1, and the formula
    // would give 0.
    val completeBitmap = if (partial.header.fragTotal == 32) {
      -1 // all 32 bits set
    } else {
      (1 shl partial.header.fragTotal) - 1
    }

    if (partial.receivedBitmap != completeBitmap) {
      return InboundOutcome.PartialBuffered
    }

    return reassembleAndOpen(parsed, frame, now)
  }

  private suspend fun reassembleAndOpen(
    parsed: ParsedWireFrame,
    frame: InboundFrame,
    now: Long,
  ): InboundOutcome {
    val msgId = parsed.header.msgId
    // Fragments are concatenated in the order the store returns them. Their summed size must equal
    // the length declared in the header, or the partial is discarded.
    val fragments = messageStore.getAllPartialFragments(msgId)
    val totalBytes = fragments.sumOf { it.size }
    if (totalBytes != parsed.totalEncryptedLen) {
      messageStore.deletePartial(msgId)
      return InboundOutcome.Dropped("REASSEMBLY_LEN_MISMATCH")
    }
    val merged = ByteArray(totalBytes)
    var offset = 0
    fragments.forEach { fragment ->
      val bytes = fragment.toByteArray()
      System.arraycopy(bytes, 0, merged, offset, bytes.size)
      offset += bytes.size
    }
    // If opening fails, the partial is deleted. NOT_FOR_RECIPIENT maps to NotForLocalNode, which
    // makes onInboundFrame relay the frame; other errors drop it.
    return try {
      val opened = envelopeProcessor.openReassembled(
        parsed.header,
        parsed.totalEncryptedLen,
        merged,
        now,
      )
      processVerifiedEnvelope(opened, frame, now)
    } catch (e: ProtocolException) {
      messageStore.deletePartial(msgId)
      if (e.error == ProtocolError.NOT_FOR_RECIPIENT) {
        InboundOutcome.NotForLocalNode
      } else {
        InboundOutcome.Dropped(e.error.name)
      }
    }
  }

  private suspend fun processVerifiedEnvelope(
    opened: OpenedEnvelope,
    frame: InboundFrame,
    now: Long,
  ): InboundOutcome {
    val inner = opened.inner
    val contact = contactStore.getByEd25519Pk(inner.senderEd25519Pk)
    // A blocked sender's message is discarded along with its partial.
    if (contact?.trustState == ContactTrustState.BLOCKED) {
      messageStore.deletePartial(inner.msgId)
      return InboundOutcome.Dropped("BLOCKED_SENDER")
    }
    // A known contact whose key id or X25519 key differs is flagged as key-changed. The message is
    // still processed.
    if (contact != null &&
      (contact.keyId != inner.senderKeyId || contact.x25519Pk != inner.senderX25519Pk)
    ) {
      contactStore.markKeyChanged(
        inner.senderEd25519Pk,
        inner.senderX25519Pk,
        inner.senderKeyId,
      )
    }

    return when (opened.msgType) {
      // Delivery receipt
      2 -> {
        processVerifiedReceipt(opened, frame, now)
      }
      else -> processVerifiedChat(opened, contact, frame, now)
    }
  }

  private suspend fun processVerifiedReceipt(
    opened: OpenedEnvelope,
    frame: InboundFrame,
    now: Long,
  ): InboundOutcome {
    val inner = opened.inner
    // A receipt envelope without a receipt body is dropped.
    val receipt = inner.receipt ?: return InboundOutcome.Dropped("MISSING_RECEIPT")
    val committed = messageStore.commitVerifiedReceipt(
      inner.msgId,
      inner.expiresAtMs,
      receipt.ackedMsgId,
      inner.senderEd25519Pk,
      now,
      frame.transportId.kind,
    )
    // If the commit returns false, the result is still ReceiptConfirmed, but the queue is left
    // alone and the counter is not raised.
    if (!committed) return InboundOutcome.ReceiptConfirmed
    // Removing the acked message's queue entry stops processDueQueue from retrying it.
    queueStore.completeAndRemove(receipt.ackedMsgId)
    receipts.incrementAndGet()
    return InboundOutcome.ReceiptConfirmed
  }

  private suspend fun processVerifiedChat(
    opened: OpenedEnvelope,
    contact: StoredContact?,
    frame: InboundFrame,
    now: Long,
  ): InboundOutcome {
    val inner = opened.inner
    val chat = inner.chat ?: return InboundOutcome.Dropped("MISSING_CHAT")
    // A sender with no contact, or one still in UNKNOWN_REQUEST, makes the message a request.
    val unknownRequest = contact == null || contact.trustState == ContactTrustState.UNKNOWN_REQUEST
    if (contact == null) {
      // A new sender is added as UNKNOWN_REQUEST and named "Unknown " plus the first 8 hex
      // characters of their key id.
      contactStore.upsertContact(
        StoredContact(
          ed25519Pk = inner.senderEd25519Pk,
          x25519Pk = inner.senderX25519Pk,
          keyId = inner.senderKeyId,
          displayName = "Unknown ${inner.senderKeyId.toHexLower().take(8)}",
          trustState = ContactTrustState.UNKNOWN_REQUEST,
          fingerprint = ProtocolCrypto.deriveFingerprint(
            crypto,
            inner.senderEd25519Pk.toByteArray(),
            inner.senderX25519Pk.toByteArray(),
          ),
          addedAtMs = now,
        ),
      )
    }

    val stored = StoredMessage(
      msgId = inner.msgId,
      conversationPeerEd25519Pk = inner.senderEd25519Pk,
      direction = MessageDirection.INBOUND,
      text = chat.text,
      replyToMsgIdHex = chat.replyToMsgIdHex.ifEmpty { null },
      timestamps = MessageTimestamps(inner.createdAtMs, inner.expiresAtMs, now),
      deliveryStatus = StoredDeliveryStatus.DELIVERED_CONFIRMED,
      transportsUsed = setOf(frame.transportId.kind),
      isRequest = unknownRequest,
      isRead = false,
    )
    val committed = messageStore.commitVerifiedInboundMessage(stored)
    // A failed commit returns DeliveredLocally without counting the message or sending a receipt.
    if (!committed) return InboundOutcome.DeliveredLocally
    delivered.incrementAndGet()

    // Receipts go only to senders that are not requests. The queue pass right after tries to send
    // the receipt at once.
    if (!unknownRequest) {
      dispatcher.enqueueDeliveryReceipt(
        inner.msgId,
        inner.senderEd25519Pk,
        inner.senderX25519Pk,
        inner.senderKeyId,
        inner.expiresAtMs,
        now,
      )
      processDueQueue()
    }
    return InboundOutcome.DeliveredLocally
  }

  private suspend fun maybeRelayFrame(
    parsed: ParsedWireFrame,
    frame: InboundFrame,
    now: Long,
    dualExpiry: Long,
  ) {
    // The queue runs only when the dispatcher accepted the frame for relaying.
    if (dispatcher.enqueueRelayFrameIfAllowed(parsed, frame, now, dualExpiry)) processDueQueue()
  }

  /** True while an internet transport is still closing its relay sockets. */
  fun isInternetShuttingDown(): Boolean =
    transports.any { it.category == TransportCategory.INTERNET && it.state.value == TransportState.STOPPING }

  // Delegates the sync to the dispatcher. enforceAutoOffIfExpired calls it after switching the
  // mode to OFF.
  suspend fun syncNostrConfiguration() {
    dispatcher.syncNostrConfiguration()
  }

  // Returns false unless the mode is not OFF, a deadline is set and now is at or past it. With a
  // deadline of 1000 and now 1000, the mode is turned off. The deadline is cleared, the
  // configuration synced and every internet transport stopped.
  suspend fun enforceAutoOffIfExpired(
    mode: InternetMode,
    autoOffAtEpochMillis: Long?,
    nowWall: Long = clock.nowWallMs(),
  ): Boolean {
    if (mode == InternetMode.OFF || autoOffAtEpochMillis == null || nowWall < autoOffAtEpochMillis) return false
    settingsStore.updateInternetMode(InternetMode.OFF, null)
    syncNostrConfiguration()
    transports.filter { it.category == TransportCategory.INTERNET }.forEach { it.stop() }
    return true
  }

  // Prunes the seen cache, partials and delivered markers, and marks as expired the messages whose
  // queue entries recoverAfterRestart reports. The auto-off check then runs with the same
  // timestamp.
  suspend fun runRestartRecovery() {
    val now = clock.nowWallMs()
    seenCache.pruneExpired(now)
    messageStore.pruneExpiredPartials(now)
    messageStore.pruneExpiredDeliveredMarkers(now)
    val expired = queueStore.recoverAfterRestart(now)
    expired.forEach { msgId -> messageStore.markExpired(msgId) }
    val settings = settingsStore.getSettings()
    enforceAutoOffIfExpired(settings.internetMode, settings.autoOffAtEpochMillis, now)
  }
}
