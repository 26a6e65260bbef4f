/*
 * Keeps WebSocket connections to Nostr relays, subscribes them to this node's mailbox tags and the
 * shared bridge tag, publishes signed frames and emits verified inbound frames as a flow.
 * configure stores the settings. start marks the transport RUNNING and calls
 * reconnectRelaysLocked, which compares the configured relay URLs with the open sockets, closes
 * removed ones, opens new ones and sends REQ or CLOSE subscriptions. Each socket gets a fresh
 * generation number, and its RelayListener checks that number against activeGenerations so that
 * callbacks from replaced or closed sockets are ignored. The suspend entry points hold a Mutex for
 * lifecycle changes and socket snapshots, while listener callbacks run on OkHttp threads without
 * taking it and rely on the concurrent maps.
 */
package com.welvator.transport.nostr

import com.welvator.core.crypto.OmniClock
import com.welvator.core.crypto.SystemOmniClock
import com.welvator.core.service.InternetMode
import com.welvator.core.transport.ImpactLevel
import com.welvator.core.transport.InboundFrame
import com.welvator.core.transport.LatencyClass
import com.welvator.core.transport.NostrSubscriptionConfig
import com.welvator.core.transport.NostrTransportControl
import com.welvator.core.transport.PeerId
import com.welvator.core.transport.PrivacyExposure
import com.welvator.core.transport.SendResult
import com.welvator.core.transport.TransportCategory
import com.welvator.core.transport.TransportCost
import com.welvator.core.transport.TransportId
import com.welvator.core.transport.TransportState
import com.welvator.core.transport.TransportUnavailabilityReason
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Nostr transport over relay WebSockets.
 * Lifecycle state and Internet Mode decide whether sockets are opened and frames are sent.
 */
class NostrTransport(
    private val clock: OmniClock = SystemOmniClock,
    private val codec: NostrEventCodec = NostrEventCodec(),
    private val allowCleartextWsForTests: Boolean = false,
    initialProfile: NostrLinkProfile = NostrLinkProfile.STANDARD,
    private val relayUrlRewriterForTests: (String) -> String = { it }
) : NostrTransportControl {

    override val id = TransportId.INTERNET_NOSTR
    override val category = TransportCategory.INTERNET

    // Serializes the suspend lifecycle, configuration and publish-snapshot calls; those entry
    // points call the helpers named ...Locked while holding it.
    private val mutex = Mutex()
    // Shared counter for socket generations; incrementAndGet gives the first socket 1, and no two
    // sockets ever share a number.
    private val socketGeneration = AtomicLong(0L)
    // Maps each relay URL to the generation of its current socket; removing an entry marks that
    // socket stale for its listener.
    private val activeGenerations = ConcurrentHashMap<String, Long>()
    // Holds sockets as soon as they are created, including ones still connecting, so it can be
    // larger than connectedRelays.
    private val activeSockets = ConcurrentHashMap<String, WebSocket>()
    // Relay URLs whose onOpen passed the generation and state checks; this set alone feeds
    // connectedPeers and availability.
    private val connectedRelays = ConcurrentHashMap.newKeySet<String>()

    // Volatile because send paths read it outside the mutex and listener threads read it too.
    @Volatile
    private var config: NostrSubscriptionConfig = NostrSubscriptionConfig()

    @Volatile
    private var profile: NostrLinkProfile = initialProfile

    // Used by send only when config.ownMailboxTags is empty.
    private var defaultSendTag: String = NostrEventCodec.BRIDGE_ROUTING_TAG

    // Replaced by setLinkProfile; sockets already open keep the timeouts of the client that
    // created them.
    private var httpClient: OkHttpClient = buildClient(initialProfile)

    private val _state = MutableStateFlow(TransportState.STOPPED)
    override val state: StateFlow<TransportState> = _state.asStateFlow()

    private val _isAvailable = MutableStateFlow(false)
    override val isAvailable: StateFlow<Boolean> = _isAvailable.asStateFlow()

    // Starts as INTERNET_DISABLED and changes only through start, configure, stop or
    // refreshAvailabilityLocked.
    private val _unavailabilityReason = MutableStateFlow<TransportUnavailabilityReason>(TransportUnavailabilityReason.INTERNET_DISABLED)
    override val unavailabilityReason: StateFlow<TransportUnavailabilityReason> = _unavailabilityReason.asStateFlow()

    private val _connectedPeers = MutableStateFlow<Set<PeerId>>(emptySet())
    override val connectedPeers: StateFlow<Set<PeerId>> = _connectedPeers.asStateFlow()

    // tryEmit fails instead of suspending once these 256 slots are full, and with no subscribers
    // the frame is dropped.
    private val _inboundFrames = MutableSharedFlow<InboundFrame>(extraBufferCapacity = 256)
    override val inboundFrames: SharedFlow<InboundFrame> = _inboundFrames.asSharedFlow()

    /** Last-known link profile (may update async via setLinkProfile). */
    fun currentProfile(): NostrLinkProfile = profile

    /**
     * Attempts WebSocket reconnection and REQ subscriptions for currently configured relays.
     */
    suspend fun reconnectIfNeeded() {
        // No-op unless RUNNING with Internet Mode not OFF.
        mutex.withLock {
            if (_state.value == TransportState.RUNNING && config.mode != InternetMode.OFF) {
                reconnectRelaysLocked()
            }
        }
    }

    /**
     * Rebuilds the OkHttp client for a new link profile and refreshes subscriptions on open relay sockets.
     */
    suspend fun setLinkProfile(newProfile: NostrLinkProfile) {
        // Profile and client are replaced before resubscribing, so the bridge decision there reads
        // the new allowBridging.
        mutex.withLock {
            profile = newProfile
            httpClient = buildClient(newProfile)
            if (_state.value == TransportState.RUNNING && config.mode != InternetMode.OFF) {
                resubscribeAllLocked()
            }
        }
    }

    /**
     * Sets the routing tag used by `send()` when no own mailbox tag is configured.
     */
    fun setDefaultConformanceTag(tag: String) {
        // Plain write outside the mutex; later send calls pick it up.
        defaultSendTag = tag
    }

    // The same limit bounds outgoing frames in publishInternal and inbound payloads in onMessage.
    override fun maxPayloadBytes(): Int = profile.maxFrameBytes

    // Latency is reported as MEDIUM only when the profile allows bridging, otherwise SLOW.
    override fun estimatedCost() = TransportCost(
        latencyClass = if (profile.allowBridging) LatencyClass.MEDIUM else LatencyClass.SLOW,
        batteryImpact = ImpactLevel.MEDIUM,
        privacyExposure = PrivacyExposure.INTERNET_METADATA,
        metered = false
    )

    /** Updates the runtime configuration. Closes all sockets when Internet Mode is OFF, otherwise reconnects while running. */
    override suspend fun configure(config: NostrSubscriptionConfig) {
        mutex.withLock {
            this.config = config
            if (config.mode == InternetMode.OFF) {
                // Closes sockets and sets the reason but leaves _state unchanged; send paths still
                // refuse because they check the mode.
                closeAllSocketsLocked(TransportUnavailabilityReason.INTERNET_DISABLED)
            } else if (_state.value == TransportState.RUNNING) {
                // If we are already running, refresh or open sockets based on the new config
                reconnectRelaysLocked()
            }
        }
    }

    /** Starts this transport adapter. If Internet Mode is OFF, records state and returns without opening sockets. */
    override suspend fun start() {
        mutex.withLock {
            val currentMode = config.mode
            // With Internet Mode OFF the state is forced to STOPPED without touching sockets.
            if (currentMode == InternetMode.OFF) {
                _state.value = TransportState.STOPPED
                _isAvailable.value = false
                _unavailabilityReason.value = TransportUnavailabilityReason.INTERNET_DISABLED
                return
            }

            // Calling start twice while RUNNING does nothing.
            if (_state.value == TransportState.RUNNING) return

            _state.value = TransportState.STARTING

            // RUNNING must be set before reconnecting because refreshAvailabilityLocked and onOpen
            // both require it; collectors may never observe STARTING.
            _state.value = TransportState.RUNNING
            reconnectRelaysLocked()
            // Sockets open asynchronously, so right after start connectedRelays is normally empty
            // and the reason becomes NO_NETWORK until an onOpen refreshes it.
            refreshAvailabilityLocked()
        }
    }

    /** Stops socket activity and closes all relay sockets. */
    override suspend fun stop() {
        mutex.withLock {
            // Skips only when already STOPPED with no sockets; a STOPPED transport that still
            // holds sockets is still cleaned up.
            if (_state.value == TransportState.STOPPED && activeSockets.isEmpty()) return

            _state.value = TransportState.STOPPING
            val reason = if (config.mode == InternetMode.OFF) {
                TransportUnavailabilityReason.INTERNET_DISABLED
            } else {
                TransportUnavailabilityReason.STOPPED
            }
            closeAllSocketsLocked(reason)
            _state.value = TransportState.STOPPED
        }
    }

    /** Sends the serialized Frame to configured relays, respecting mode and state. */
    override suspend fun send(frame: ByteArray, peer: PeerId?): SendResult {
        // Unlocked fast check; publishInternal checks again under the mutex.
        if (config.mode == InternetMode.OFF || _state.value != TransportState.RUNNING) {
            return SendResult.Unavailable
        }
        // Relay expiry is now plus 24 hours in seconds, e.g. nowWallMs 1_000_000 gives (1_000_000
        // + 86_400_000) / 1000 = 87_400.
        val expirySec = (clock.nowWallMs() + 24L * 60 * 60 * 1000) / 1000L
        // Uses the first own mailbox tag in the set's iteration order, falling back to
        // defaultSendTag.
        val tag = config.ownMailboxTags.firstOrNull() ?: defaultSendTag
        return publishInternal(frame, tag, expirySec, peer)
    }

    /**
     * Addressed publish: signs the frame and publishes it under the recipient mailbox tag on all connected relays.
     */
    override suspend fun sendAddressed(frame: ByteArray, recipientMailboxTag: String, relayExpirySec: Long): SendResult {
        if (config.mode == InternetMode.OFF || _state.value != TransportState.RUNNING) {
            return SendResult.Unavailable
        }
        return publishInternal(frame, recipientMailboxTag, relayExpirySec, null)
    }

    /** Best-effort bridge publish under the shared bridge tag. */
    override suspend fun sendBridged(frame: ByteArray, relayExpirySec: Long): SendResult {
        // Bridging needs BRIDGE mode, a RUNNING transport and a profile that allows bridging; any
        // missing condition reports Unavailable.
        if (config.mode != InternetMode.BRIDGE) return SendResult.Unavailable
        if (_state.value != TransportState.RUNNING) return SendResult.Unavailable
        if (!profile.allowBridging) return SendResult.Unavailable
        return publishInternal(frame, NostrEventCodec.BRIDGE_ROUTING_TAG, relayExpirySec, null)
    }

    private suspend fun publishInternal(
        frame: ByteArray,
        routingTag: String,
        relayExpirySec: Long,
        targetPeer: PeerId?
    ): SendResult {
        // Size must be 1..maxFrameBytes, e.g. with a limit of 4096 a 4097-byte frame fails
        // permanently, since retrying cannot change its size.
        if (frame.isEmpty() || frame.size > maxPayloadBytes()) {
            return SendResult.PermanentFailure("Frame size ${frame.size} outside 1..${maxPayloadBytes()}")
        }

        if (config.mode == InternetMode.OFF || _state.value != TransportState.RUNNING) {
            return SendResult.Unavailable
        }

        // State is checked again under the lock because it may have changed while waiting for the
        // mutex; a null result from the block becomes Unavailable.
        val targetSockets = mutex.withLock {
            if (config.mode == InternetMode.OFF || _state.value != TransportState.RUNNING) {
                return@withLock null
            }
            if (targetPeer != null) {
                // PeerIds for this transport are relay URLs, so the peer value is looked up
                // directly as an activeSockets key; an unknown peer yields an empty list.
                val ws = activeSockets[targetPeer.value]
                if (ws != null) listOf(ws) else emptyList()
            } else {
                // Copies the sockets so sending happens after the lock is released; sockets still
                // connecting are included.
                activeSockets.values.toList()
            }
        } ?: return SendResult.Unavailable

        if (targetSockets.isEmpty()) {
            return SendResult.TransientFailure("No connected Nostr relays")
        }

        // Signs once, and every target socket receives the same event message.
        val signed = codec.wrapAndSignFrame(
            wireFrame = frame,
            routingTagValue = routingTag,
            relayExpirySec = relayExpirySec,
            nowWallSec = clock.nowWallMs() / 1000L
        )
        val msg = codec.encodeEventPublishMessage(signed)

        var sentCount = 0
        for (ws in targetSockets) {
            // OkHttp's send returns true when the message is queued, not when the relay accepts
            // it, and false once the socket is closing or its queue is full.
            if (ws.send(msg)) {
                sentCount++
            }
        }

        // One queued send out of all targets counts as Sent.
        return if (sentCount > 0) SendResult.Sent
        else SendResult.TransientFailure("Relay WebSocket send returned false")
    }

    /* ----------------------- Internal Actions ----------------------- */

    private fun reconnectRelaysLocked() {
        val validRelays = config.relayUrls.map { it.trim() }.filter {
            it.startsWith("wss://") || (allowCleartextWsForTests && it.startsWith("ws://"))
        }.toSet()

        // Disconnect removed relays
        activeSockets.entries.toList().forEach { (url, ws) ->
            if (url !in validRelays) {
                // Map entries are removed before closing, so this socket's onClosed or onFailure
                // finds no generation and changes nothing.
                activeGenerations.remove(url)
                activeSockets.remove(url)
                connectedRelays.remove(url)
                ws.send(codec.encodeCloseMessage(SUB_OWN))
                ws.send(codec.encodeCloseMessage(SUB_BRIDGE))
                ws.close(1000, "Relay removed")
                ws.cancel()
            }
        }

        // Connect new relays
        for (url in validRelays) {
            if (!activeSockets.containsKey(url)) {
                val gen = socketGeneration.incrementAndGet()
                // The generation is stored before newWebSocket so that a callback arriving on
                // another thread finds it.
                activeGenerations[url] = gen
                
                // Only the request URL is rewritten; every map stays keyed by the configured URL.
                val request = Request.Builder().url(relayUrlRewriterForTests(url)).build()
                val listener = RelayListener(url, gen)
                val ws = httpClient.newWebSocket(request, listener)
                activeSockets[url] = ws
            }
        }
        // New sockets also get REQs here, queued until open, and again in onOpen; under Nostr a
        // REQ reusing a subscription id replaces the earlier one.
        resubscribeAllLocked()
        refreshAvailabilityLocked()
    }

    private fun resubscribeAllLocked() {
        // Own tags look back 24 hours and the bridge tag one hour, clamped at 0, e.g. nowSec
        // 100_000 gives since 13_600 and 96_400, while nowSec 3_000 gives 0 for own.
        val nowSec = clock.nowWallMs() / 1000L
        val own = config.ownMailboxTags
        val bridgeAllowed = config.mode == InternetMode.BRIDGE && profile.allowBridging

        for ((_, ws) in activeSockets) {
            if (own.isNotEmpty()) {
                ws.send(codec.encodeReqMessage(SUB_OWN, own, maxOf(0, nowSec - 24 * 3600)))
            } else {
                // A CLOSE is sent when no own tags remain or bridging is not allowed, so
                // subscriptions opened under earlier settings stop.
                ws.send(codec.encodeCloseMessage(SUB_OWN))
            }
            if (bridgeAllowed) {
                ws.send(codec.encodeReqMessage(SUB_BRIDGE, setOf(NostrEventCodec.BRIDGE_ROUTING_TAG), maxOf(0, nowSec - 3600)))
            } else {
                ws.send(codec.encodeCloseMessage(SUB_BRIDGE))
            }
        }
    }

    private fun closeAllSocketsLocked(reason: TransportUnavailabilityReason) {
        // Entries are removed before closing, and runCatching keeps one failing socket from
        // stopping the cleanup of the rest.
        activeSockets.entries.toList().forEach { (url, ws) ->
            activeGenerations.remove(url)
            activeSockets.remove(url)
            connectedRelays.remove(url)
            kotlin.runCatching {
                ws.send(codec.encodeCloseMessage(SUB_OWN))
                ws.send(codec.encodeCloseMessage(SUB_BRIDGE))
                ws.close(1000, "Internet Mode OFF")
                ws.cancel()
            }
        }
        _connectedPeers.value = emptySet()
        _isAvailable.value = false
        _unavailabilityReason.value = reason
    }

    private fun refreshAvailabilityLocked() {
        // Only relays that completed onOpen count as peers.
        val peers = connectedRelays.map { PeerId(it) }.toSet()
        _connectedPeers.value = peers
        val available = _state.value == TransportState.RUNNING && config.mode != InternetMode.OFF && peers.isNotEmpty()
        _isAvailable.value = available
        // Checks run in order, so OFF is reported over STOPPED, and STOPPED over NO_NETWORK.
        _unavailabilityReason.value = when {
            config.mode == InternetMode.OFF -> TransportUnavailabilityReason.INTERNET_DISABLED
            _state.value != TransportState.RUNNING -> TransportUnavailabilityReason.STOPPED
            peers.isEmpty() -> TransportUnavailabilityReason.NO_NETWORK
            else -> TransportUnavailabilityReason.NONE
        }
    }

    private fun buildClient(profile: NostrLinkProfile): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(profile.connectTimeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS) // No read timeout for long-lived relay sockets
            .writeTimeout(profile.publishTimeoutMs, TimeUnit.MILLISECONDS)
            .build()
    }

    // Carries the generation assigned when the socket was created, which each callback compares
    // against activeGenerations.
    private inner class RelayListener(private val relayUrl: String, private val generation: Long) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            val currentGen = activeGenerations[relayUrl]
            // A replaced, removed or stopped socket closes itself instead of joining
            // connectedRelays.
            if (currentGen == null || currentGen != generation || _state.value != TransportState.RUNNING || config.mode == InternetMode.OFF) {
                webSocket.close(1000, "Already stopped")
                webSocket.cancel()
                return
            }
            connectedRelays.add(relayUrl)
            val nowSec = clock.nowWallMs() / 1000L
            // Subscribes only what is wanted at open time; resubscribeAllLocked sends CLOSEs later
            // when settings change.
            val own = config.ownMailboxTags
            if (own.isNotEmpty()) {
                webSocket.send(codec.encodeReqMessage(SUB_OWN, own, maxOf(0, nowSec - 24 * 3600)))
            }
            if (config.mode == InternetMode.BRIDGE && profile.allowBridging) {
                webSocket.send(codec.encodeReqMessage(SUB_BRIDGE, setOf(NostrEventCodec.BRIDGE_ROUTING_TAG), maxOf(0, nowSec - 3600)))
            }
            refreshAvailabilityLocked()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val currentGen = activeGenerations[relayUrl]
            // Messages from stale sockets or while not RUNNING are dropped.
            if (currentGen == null || currentGen != generation || _state.value != TransportState.RUNNING || config.mode == InternetMode.OFF) return

            // Parse Nostr relay EVENT message
            val relayMessage = codec.parseRelayMessage(text)
            // Only relay messages shaped ["EVENT", subscriptionId, event] are handled; other
            // message types are ignored.
            if (relayMessage != null && relayMessage.size >= 3 && relayMessage[0].jsonPrimitive.content == "EVENT") {
                // The third element may not be a JSON object, so a failed cast ends processing
                // quietly.
                val eventObj = runCatching { relayMessage[2].jsonObject }.getOrNull() ?: return
                
                // Only frames from events that pass verification are emitted
                val payload = codec.verifyAndExtractFrame(eventObj, maxPayloadBytes()) ?: return

                // tryEmit does not suspend, which suits the OkHttp callback thread; the frame's
                // source peer is the relay URL.
                _inboundFrames.tryEmit(
                    InboundFrame(
                        transportId = TransportId.INTERNET_NOSTR,
                        bytes = payload,
                        fromPeer = PeerId(relayUrl),
                        receivedAtMonotonicMs = clock.nowMonotonicMs(),
                        receivedAtWallMs = clock.nowWallMs()
                    )
                )
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // The two-argument remove succeeds only while this generation is current, so an old
            // socket closing cannot remove its replacement.
            if (activeGenerations.remove(relayUrl, generation)) {
                activeSockets.remove(relayUrl, webSocket)
                connectedRelays.remove(relayUrl)
                refreshAvailabilityLocked()
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Same guarded cleanup as onClosed, so a failing old socket leaves a newer one for the
            // URL untouched.
            if (activeGenerations.remove(relayUrl, generation)) {
                activeSockets.remove(relayUrl, webSocket)
                connectedRelays.remove(relayUrl)
                refreshAvailabilityLocked()
            }
        }
    }

    // Subscription ids reused on every relay, so a REQ or CLOSE with the same id targets the same
    // subscription.
    private companion object {
        /** Internal subscription id. */
        const val SUB_OWN = "om-own"

        /** Internal subscription id. */
        const val SUB_BRIDGE = "om-bridge"
    }
}
