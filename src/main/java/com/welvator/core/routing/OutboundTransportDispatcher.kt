package com.welvator.core.routing

import com.welvator.core.crypto.CryptoBackend
import com.welvator.core.crypto.KeyStore
import com.welvator.core.crypto.OmniClock
import com.welvator.core.crypto.ProtocolCrypto
import com.welvator.core.envelope.DeliveryReceiptData
import com.welvator.core.envelope.EnvelopeProcessor
import com.welvator.core.envelope.ParsedWireFrame
import com.welvator.core.envelope.WireFrameCodec
import com.welvator.core.service.InternetMode
import com.welvator.core.service.MessagingServiceContractRules
import com.welvator.core.store.Bytes
import com.welvator.core.store.QueueEntry
import com.welvator.core.store.QueueRetryState
import com.welvator.core.store.QueueStore
import com.welvator.core.store.SettingsStore
import com.welvator.core.store.StoredDeliveryStatus
import com.welvator.core.store.StoredWireFragment
import com.welvator.core.transport.InboundFrame
import com.welvator.core.transport.NostrSubscriptionConfig
import com.welvator.core.transport.NostrTransportControl
import com.welvator.core.transport.PeerId
import com.welvator.core.transport.SendResult
import com.welvator.core.transport.Transport
import com.welvator.core.transport.TransportCategory
import kotlin.random.Random

/**
 * Owns transport-send operations:
 * per-transport dispatch, Nostr configuration sync, backoff scheduling,
 * receipt orchestration, and relay-frame enqueue.
 *
 * Stateless with respect to central mutable state — all cross-cutting concerns
 * are received as constructor parameters or method arguments.
 */
internal class OutboundTransportDispatcher(
    private val crypto: CryptoBackend,
    private val clock: OmniClock,
    private val keyStore: KeyStore,
    private val queueStore: QueueStore,
    private val settingsStore: SettingsStore,
    private val transports: List<Transport>,
    private val envelopeProcessor: EnvelopeProcessor,
    private val abuseGuard: MeshAbuseGuard,
    private val batteryProvider: () -> BatteryStatus,
    private val random: Random,
) {

    // ── Transport eligibility ─────────────────────────────────────────────────

    // Filters transports by availability and routing policy for the given entry.
    // INTERNET transports obey all three modes; LOCAL_RADIO / VIRTUAL / ZERO_RADIO pass through.
    fun eligibleTransportsFor(entry: QueueEntry, internetMode: InternetMode): List<Transport> {
        return transports.filter { transport ->
            if (!transport.isAvailable.value) return@filter false
            // This when is an expression over the enum, so adding a category fails to compile
            // until it is routed here.
            when (transport.category) {
                TransportCategory.INTERNET -> when (internetMode) {
                    InternetMode.OFF -> false
                    InternetMode.OWN_MESSAGES -> !entry.isRelayedThirdParty
                    InternetMode.BRIDGE -> true
                }
                TransportCategory.LOCAL_RADIO,
                TransportCategory.VIRTUAL,
                TransportCategory.ZERO_RADIO -> true
            }
        }
    }

    // ── Per-fragment send ─────────────────────────────────────────────────────

    // Sends a single wire fragment on the given transport. Nostr gets a mailbox tag or bridged send;
    // all other transports receive the raw frame with optional peer exclusion for relayed traffic.
    suspend fun sendFragmentViaTransport(
        transport: Transport,
        entry: QueueEntry,
        frag: StoredWireFragment,
        internetMode: InternetMode,
        nowWall: Long,
    ): SendResult {
        // The bytes are converted once and the same array is used for every send of this fragment.
        val raw = frag.frameBytes.toByteArray()
        return if (transport is NostrTransportControl) {
            sendViaNostr(transport, entry, raw, internetMode, nowWall)
        } else {
            sendViaLocalTransport(transport, entry, raw)
        }
    }

    // ── Retry scheduling ─────────────────────────────────────────────────────

    // Schedules the next retry with exponential backoff: base 5 s, capped at 15 min,
    // with 0.75–1.25 jitter. DELIVERED_CONFIRMED entries keep their status.
    suspend fun scheduleNextBackoff(
        entry: QueueEntry,
        sentOnAny: Boolean,
        sentOnOneWayOnly: Boolean,
        nowWall: Long,
    ) {
        val nextAttempts = entry.retryState.attemptCount + 1
        val baseDelayMs = 5_000L
        // The shift is limited to 8 so large attempt counts cannot overflow the Long. For attempts
        // 1, 2 and 8 the delay is 5 s, 10 s and 640 s. From attempt 9 the 1,280 s result is cut to
        // the 900 s cap.
        val expDelay = baseDelayMs shl minOf(nextAttempts - 1, 8)  // exponential backoff
        val maxDelayMs = 15L * 60_000L                                 // cap at 15 minutes
        val rawDelay = expDelay.coerceAtMost(maxDelayMs)
        // At the cap the jitter gives 675–1125 s, which spreads out retries that would otherwise
        // fire together.
        val jitterFactor = 0.75 + random.nextDouble() * 0.5           // jitter: 0.75–1.25
        val nextRetryAt = nowWall + (rawDelay * jitterFactor).toLong()

        // Order matters here. DELIVERED_CONFIRMED is checked first so that a later send never
        // downgrades it. The one-way case must come before the plain sentOnAny case.
        val nextStatus = when {
            entry.retryState.status == StoredDeliveryStatus.DELIVERED_CONFIRMED -> StoredDeliveryStatus.DELIVERED_CONFIRMED
            sentOnAny && sentOnOneWayOnly -> StoredDeliveryStatus.SENT_UNCONFIRMED                    // one-way relay delivery
            sentOnAny -> StoredDeliveryStatus.SENT
            entry.retryState.status == StoredDeliveryStatus.SENT &&
                nowWall - entry.createdAtMs >= MessagingServiceContractRules.RECEIPT_WAIT_UNCONFIRMED_MS -> StoredDeliveryStatus.SENT_UNCONFIRMED   // ambiguous after 60 s
            else -> entry.retryState.status
        }

        queueStore.recordRetryScheduled(
            entry.msgId,
            QueueRetryState(nextAttempts, nextRetryAt, nextStatus)
        )
    }

    // ── Expiry ────────────────────────────────────────────────────────────────

    // Computes dual-bound wall-clock expiry for an inbound frame:
    // now + 5 min + the remaining relay hint, clamped to at most one day.
    fun computeDualBoundExpiryWallMs(relayExpirySec: Long, nowWallMs: Long): Long {
        val nowWallSec = nowWallMs / 1000L
        // A relay expiry 2 h ahead gives 7,200 + 300 = 7,500 s. An expiry already past gives 300
        // s. The largest result is 86,400 + 300 = 86,700 s.
        val remainingHintSec = (relayExpirySec - nowWallSec).coerceIn(0L, 86_400L)
        val appTtlSec = 300L + remainingHintSec  // relay hint + 5-min slack
        return nowWallMs + appTtlSec * 1000L
    }

    // ── Delivery receipt ──────────────────────────────────────────────────────

    // Creates and enqueues a sealed delivery receipt for msgId.
    suspend fun enqueueDeliveryReceipt(
        ackedMsgId: Bytes,
        senderEd25519Pk: Bytes,
        senderX25519Pk: Bytes,
        senderKeyId: Bytes,
        originalExpiresAtMs: Long,
        nowWall: Long,
    ) {
        // Receipt TTL: max(now + 6h, min(now + 24h, originalExpiry + 6h))
        val maxReceiptExpiry = nowWall + 24L * 3600L * 1000L
        val originalPlusMargin = originalExpiresAtMs + 6L * 3600L * 1000L
        // If the original expires in 3 h, the receipt gets now + 9 h. If it expires in 2 days, the
        // 24 h cap applies. If it has already expired, the receipt still gets the 6 h floor.
        val receiptExpiresAtMs = maxOf(nowWall + 6L * 3600L * 1000L, minOf(maxReceiptExpiry, originalPlusMargin))

        val receiptData = DeliveryReceiptData(
            ackedMsgId = ackedMsgId,
            receivedAtMs = nowWall
        )

        val sealed = envelopeProcessor.sealDeliveryReceipt(
            senderEd25519Pk, senderX25519Pk, senderKeyId, receiptData, nowWall, receiptExpiresAtMs
        )

        // Each fragment's index is its position in wireFrames, and each also carries the total
        // count.
        val wireFrags = sealed.wireFrames.mapIndexed { idx, frame ->
            StoredWireFragment(sealed.msgId, idx, sealed.wireFrames.size, frame)
        }

        val receiptEntry = QueueEntry(
            msgId = sealed.msgId,
            msgType = 2,  // delivery receipt
            recipientX25519Pk = senderX25519Pk,
            isRelayedThirdParty = false,
            sourcePeerHint = null,
            createdAtMs = sealed.createdAtMs,
            expiresAtMs = sealed.expiresAtMs,
            relayExpirySec = sealed.relayExpirySec,
            retryState = QueueRetryState(
                attemptCount = 0,
                nextRetryAtMs = nowWall,
                status = StoredDeliveryStatus.QUEUED
            )
        )

        queueStore.enqueueOutboundAtomic(null, receiptEntry, wireFrags)
    }

    // ── Relay ────────────────────────────────────────────────────────────────

    // Attempts to enqueue a relayed wire frame for forwarding to non-origin peers.
    // Returns true only when the abuse guard allowed it, the TTL was successfully decremented
    // and the frame was stored.
    suspend fun enqueueRelayFrameIfAllowed(
        parsed: ParsedWireFrame,
        frame: InboundFrame,
        nowWall: Long,
        cappedExpiryWallMs: Long,
    ): Boolean {
        if (!abuseGuard.allowGlobalRelayFragment(nowWall)) return false
        // A null result drops the frame without storing anything.
        val relayFrame = WireFrameCodec.decrementTtlForRelay(frame.bytes) ?: return false

        // The recipient key is null because relayed entries never reach the addressed Nostr path.
        // sourcePeerHint is what sendViaLocalTransport uses to skip the origin.
        val relayEntry = QueueEntry(
            msgId = parsed.header.msgId,
            msgType = parsed.header.msgType,
            recipientX25519Pk = null,
            isRelayedThirdParty = true,
            sourcePeerHint = frame.fromPeer?.value,
            createdAtMs = nowWall,
            expiresAtMs = cappedExpiryWallMs,
            relayExpirySec = parsed.header.relayExpirySec,
            retryState = QueueRetryState(
                attemptCount = 0,
                nextRetryAtMs = nowWall,
                status = StoredDeliveryStatus.QUEUED
            )
        )
        // The index and total come from the received header, but the stored bytes are the
        // TTL-decremented frame, not frame.bytes.
        val relayFragment = StoredWireFragment(
            msgId = parsed.header.msgId,
            fragIndex = parsed.header.fragIndex,
            fragTotal = parsed.header.fragTotal,
            frameBytes = Bytes.copyOf(relayFrame)
        )
        queueStore.enqueueRelayFrame(relayEntry, relayFragment)
        return true
    }

    // ── Nostr configuration ───────────────────────────────────────────────────

    // Derives current, yesterday, and tomorrow mailbox tags from the local identity
    // pubkey and pushes the config to all NostrTransportControl instances.
    // These tags are an approximate polling filter (±1 day from actual recipient bucket).
    // The authoritative per-recipient tag is set at send time.
    suspend fun syncNostrConfiguration() {
        val settings = settingsStore.getSettings()
        val nowWall = clock.nowWallMs()
        // This must match the bucket formula in sendViaNostr, or senders' tags would fall outside
        // the subscribed window. For example, 172,800,000 ms gives bucket 2.
        val dayBucket = (nowWall / 86_400_000L)
        // hasIdentity is checked first, so this sync never creates an identity. Because of the
        // short-circuit, getOrCreateIdentity only runs once one exists.
        val tags = if (settings.internetMode == InternetMode.OFF || !keyStore.hasIdentity()) {
            emptySet<String>()
        } else {
            val myXPk = keyStore.getOrCreateIdentity().x25519PublicKey.toByteArray()
            setOf(
                ProtocolCrypto.deriveNostrMailboxTag(crypto, myXPk, dayBucket - 1L),
                ProtocolCrypto.deriveNostrMailboxTag(crypto, myXPk, dayBucket),
                ProtocolCrypto.deriveNostrMailboxTag(crypto, myXPk, dayBucket + 1L)
            )
        }
        val subConfig = NostrSubscriptionConfig(settings.internetMode, settings.nostrRelayUrls, tags)
        // The config is pushed even with an empty tag set, so the transports also learn the
        // current mode and relay list.
        transports.filterIsInstance<NostrTransportControl>().forEach { it.configure(subConfig) }
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    // Routes a Nostr send through sendAddressed (own-recipient) or sendBridged (third-party).
    // Gates on InternetMode and battery/bandwidth budgets for bridged traffic.
    private suspend fun sendViaNostr(
        transport: NostrTransportControl,
        entry: QueueEntry,
        raw: ByteArray,
        internetMode: InternetMode,
        nowWall: Long,
    ): SendResult {
        // This check is repeated here because sendFragmentViaTransport does not require a list
        // built by eligibleTransportsFor.
        if (internetMode == InternetMode.OFF) return SendResult.Unavailable
        return if (entry.isRelayedThirdParty) {
            sendBridgedViaNostr(transport, entry, raw, internetMode, nowWall)
        } else {
            val rcptXPk = entry.recipientX25519Pk
                ?: return SendResult.PermanentFailure("Missing recipient key")
            val dayBucket = (nowWall / 86_400_000L)
            val tag = ProtocolCrypto.deriveNostrMailboxTag(crypto, rcptXPk.toByteArray(), dayBucket)
            transport.sendAddressed(raw, tag, entry.relayExpirySec)
        }
    }

    private suspend fun sendBridgedViaNostr(
        transport: NostrTransportControl,
        entry: QueueEntry,
        raw: ByteArray,
        internetMode: InternetMode,
        nowWall: Long,
    ): SendResult {
        val battery = batteryProvider()
        // OWN_MESSAGES never bridges third-party traffic, matching the filter in
        // eligibleTransportsFor.
        if (internetMode != InternetMode.BRIDGE) return SendResult.Unavailable
        // This is a transient failure, so the entry is retried later once budget frees up.
        if (!abuseGuard.allowBridgeForward(raw.size, nowWall, battery.percent, battery.isCharging)) {
            return SendResult.TransientFailure("Bridge budget exceeded")
        }
        return transport.sendBridged(raw, entry.relayExpirySec)
    }

    // Delivers a fragment to local/virtual transport peers.
    // For relayed entries, brute-force excludes the known source peer.
    private suspend fun sendViaLocalTransport(
        transport: Transport,
        entry: QueueEntry,
        raw: ByteArray,
    ): SendResult {
        val peers = transport.connectedPeers.value
        // For relay traffic, brute-force exclude source peer.
        val sourcePeer = entry.sourcePeerHint
        // In these cases the frame goes out with a null target. That includes relayed traffic when
        // no peers are connected.
        if (!entry.isRelayedThirdParty || sourcePeer == null || peers.isEmpty()) {
            return transport.send(raw, peer = null)
        }
        val eligible = peers.filter { it.value != sourcePeer }
        var anySent = false
        for (p: PeerId in eligible) {
            val r = transport.send(raw, p)
            // One successful peer is enough to report Sent, and failures on the other peers are
            // not surfaced.
            if (r is SendResult.Sent) anySent = true
        }
        return when {
            // When only the origin peer is connected, the failure is transient so the entry is
            // retried after another peer appears.
            eligible.isEmpty() -> SendResult.TransientFailure("No non-origin peers")
            anySent -> SendResult.Sent
            else -> SendResult.TransientFailure("Peer send failed")
        }
    }
}
