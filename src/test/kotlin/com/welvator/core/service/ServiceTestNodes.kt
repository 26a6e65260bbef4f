/*
 * Fixtures shared by the service tests. Node builds a CoreMessagingService over in-memory stores
 * with a single LinkTransport, and withScope and withContacts run test bodies inside runBlocking
 * with a scope that can be cancelled, for the service's background work. Two LinkTransport objects
 * are joined by linkTo, and a send emits straight into the peer's inboundFrames, so delivery
 * depends on the sender's up flag and on the receiving service collecting. Small extensions wait
 * for a flow value with a timeout and unwrap ServiceResult.
 */
package com.welvator.core.service

import com.welvator.app.data.crypto.LazySodiumAndroidBackend
import com.welvator.core.crypto.SystemOmniClock
import com.welvator.core.store.InMemoryContactStore
import com.welvator.core.store.InMemoryKeyStore
import com.welvator.core.store.InMemoryMessageStore
import com.welvator.core.store.InMemoryQueueStore
import com.welvator.core.store.InMemorySeenCache
import com.welvator.core.store.InMemorySettingsStore
import com.welvator.core.transport.ImpactLevel
import com.welvator.core.transport.InboundFrame
import com.welvator.core.transport.LatencyClass
import com.welvator.core.transport.PeerId
import com.welvator.core.transport.PrivacyExposure
import com.welvator.core.transport.SendResult
import com.welvator.core.transport.Transport
import com.welvator.core.transport.TransportCategory
import com.welvator.core.transport.TransportCost
import com.welvator.core.transport.TransportId
import com.welvator.core.transport.TransportState
import com.welvator.core.transport.TransportUnavailabilityReason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * One crypto backend, created on first use and shared by every node and test.
 */
val testCrypto by lazy { LazySodiumAndroidBackend() }

/** A radio link between two nodes: what one sends arrives on the other's inboundFrames. */
class LinkTransport(override val id: TransportId = TransportId.BLE) : Transport {
    /**
     * The peer link; while it is null, send returns Unavailable.
     */
    var other: LinkTransport? = null
    override val category = TransportCategory.LOCAL_RADIO
    override val state = MutableStateFlow(TransportState.STOPPED)
    /**
     * Unavailable until start; start then copies the up flag into isAvailable.
     */
    override val isAvailable = MutableStateFlow(false)
    override val unavailabilityReason = MutableStateFlow(TransportUnavailabilityReason.STOPPED)
    override val connectedPeers = MutableStateFlow<Set<PeerId>>(emptySet())
    /**
     * With no replay, frames emitted while nothing collects are not kept; the 256-frame buffer
     * lets emit return without waiting for a slow collector.
     */
    override val inboundFrames = MutableSharedFlow<InboundFrame>(extraBufferCapacity = 256)
    var up = true

    override fun estimatedCost() =
        TransportCost(LatencyClass.FAST, ImpactLevel.LOW, PrivacyExposure.LOCAL_PROXIMITY, metered = false)

    override suspend fun start() {
        state.value = TransportState.RUNNING
        isAvailable.value = up
    }

    override suspend fun stop() {
        state.value = TransportState.STOPPED
        isAvailable.value = false
    }

    override suspend fun send(frame: ByteArray, peer: PeerId?): SendResult {
        // Only this side's up flag is checked; the receiver's flag does not block delivery.
        val to = other?.takeIf { up } ?: return SendResult.Unavailable
        // Every frame is tagged with the fixed peer "link" and this link's TransportId, which the
        // service records as the transport used.
        to.inboundFrames.emit(InboundFrame(id, frame, PeerId("link"), 0L, System.currentTimeMillis()))
        return SendResult.Sent
    }

    override fun maxPayloadBytes() = 4096
}

class Node(
    name: String,
    scope: CoroutineScope,
    edSeed: ByteArray? = null,
    xSk: ByteArray? = null,
    val link: LinkTransport = LinkTransport(),
    wiper: suspend () -> Unit = {},
) {
    // The message store is shared with the queue and contact stores, so clearing history and
    // contacts sees the same messages.
    val messages = InMemoryMessageStore()
    val settings = InMemorySettingsStore()
    val service = CoreMessagingService(
        crypto = testCrypto,
        clock = SystemOmniClock,
        keyStore = InMemoryKeyStore(testCrypto, edSeed, xSk),
        messageStore = messages,
        queueStore = InMemoryQueueStore(messages),
        seenCache = InMemorySeenCache(),
        contactStore = InMemoryContactStore(messages),
        settingsStore = settings,
        transports = listOf(link),
        scope = scope,
        storageFileWiper = wiper,
        initialDisplayName = name,
    )
    // Valid only after start; before that, or after a wipe, the !! throws.
    val identity get() = service.localIdentity.value!!
    // A contact id is the hex of the Ed25519 public key, so two nodes with the same seed have the
    // same id.
    val contactId get() = ContactId(identity.ed25519PublicKeyHex)

    // isAvailable is set directly so that the service sees the change without a stop and start.
    fun setLink(up: Boolean) {
        link.up = up
        link.isAvailable.value = up
    }

    // Both directions are joined, so either node can send.
    fun linkTo(other: Node) {
        link.other = other.link
        other.link.other = link
    }
}

/**
 * Waits at most 10 s for the first value that matches, then fails with a timeout.
 */
suspend fun <T> Flow<T>.await(predicate: (T) -> Boolean): T = withTimeout(10_000) { first(predicate) }

/**
 * Casts without a check: a Failure result throws ClassCastException.
 */
fun <T> ServiceResult<T>.value(): T = (this as ServiceResult.Success).value

fun <T> ServiceResult<T>.error(): ServiceError = (this as ServiceResult.Failure).error

/** Runs [block] with services whose observers live until the block ends. */
fun withScope(block: suspend CoroutineScope.(CoroutineScope) -> Unit) = runBlocking {
    // The child Job lets the service's observers be cancelled at the end; without it runBlocking
    // would wait for them forever.
    val job = Job(coroutineContext[Job])
    try {
        block(CoroutineScope(coroutineContext + job))
    } finally {
        // Cancelling in finally stops the observers even when the block throws, so the test can
        // finish.
        job.cancel()
    }
}

/** Two started services linked to each other, each already holding the other's card. */
fun withContacts(
    transportId: TransportId = TransportId.BLE,
    block: suspend CoroutineScope.(Node, Node) -> Unit,
) = withScope { scope ->
    val a = Node("Alice", scope, link = LinkTransport(transportId))
    val b = Node("Bob", scope, link = LinkTransport(transportId))
    a.linkTo(b)
    a.service.start()
    b.service.start()
    // Each node imports the other's card, so their messages are not treated as requests.
    a.service.importContactCard(b.identity.contactCardPayload).value()
    b.service.importContactCard(a.identity.contactCardPayload).value()
    block(a, b)
}
