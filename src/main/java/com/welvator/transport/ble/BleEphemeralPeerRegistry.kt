/*
 * Keeps a random 8-byte advertising ID that rotates over time, a capped table of connected peer
 * tokens with their MTU, and a per-peer inbound frame counter. Every public method is
 * `@Synchronized`, so all three share the instance lock. The ID is created lazily on the first
 * `currentAdvertisingId` call and replaced once `rotationIntervalMs` has passed, measured with the
 * caller's monotonic clock. `removePeer` drops a peer's MTU and rate state together, and `clear`
 * also resets the ID. Rate buckets are created for any token passed to `allowInboundFrame`,
 * whether registered or not.
 */
package com.welvator.transport.ble

import java.security.SecureRandom

/**
 * Session-bound registry for short-lived BLE advertising IDs and connected transport peers.
 *
 * The registry stores no persistent peer identity.
 */
class BleEphemeralPeerRegistry(
    private val rotationIntervalMs: Long = DEFAULT_ROTATION_INTERVAL_MS,
    private val maxConnectedPeers: Int = DEFAULT_MAX_CONNECTED_PEERS,
    private val maxFramesPerSecondPerPeer: Int = DEFAULT_MAX_FRAMES_PER_SECOND,
    private val randomBytesProvider: (Int) -> ByteArray = defaultSecureRandomBytes,
) {
    /**
     * Null before the first request and after `clear`, which forces a fresh ID on the next call.
     */
    private var currentEphemeralId: ByteArray? = null
    /**
     * The null check short-circuits first, so this value never enters the subtraction while the ID
     * is null.
     */
    private var currentEphemeralCreatedAtMs: Long = Long.MIN_VALUE
    /**
     * Insertion-ordered; its size is the seat count compared with `maxConnectedPeers`.
     */
    private val connectedPeerMtu = LinkedHashMap<String, Int>()
    /**
     * May hold tokens that were never registered, because buckets are created on first inbound
     * frame.
     */
    private val ingressBuckets = HashMap<String, PeerRateBucket>()

    /** Returns the active 8-byte ID, rotating it when the configured interval has elapsed. */
    @Synchronized
    fun currentAdvertisingId(nowMonotonicMs: Long): ByteArray {
        val existing = currentEphemeralId
        // With the default 240000 ms interval and an ID created at 1000, a call at 240999 keeps it
        // and a call at 241000 rotates it.
        if (existing == null ||
            nowMonotonicMs - currentEphemeralCreatedAtMs >= rotationIntervalMs
        ) {
            val generated = randomBytesProvider(EPHEMERAL_ID_BYTES)
            // A custom provider returning another length throws here, before any stored state
            // changes.
            require(generated.size == EPHEMERAL_ID_BYTES) { "Ephemeral ID must be 8 bytes" }
            currentEphemeralId = generated
            currentEphemeralCreatedAtMs = nowMonotonicMs
        }
        // A copy is returned, so callers cannot alter the stored ID.
        return currentEphemeralId!!.copyOf()
    }

    /** Registers the peer when capacity permits. Existing peers may update MTU without a seat. */
    @Synchronized
    fun registerPeer(peerToken: String, negotiatedMtu: Int = BleLinkFrameCodec.MIN_ATT_MTU): Boolean {
        if (peerToken.isBlank()) {
            return false
        }
        val alreadyConnected = peerToken in connectedPeerMtu
        // A new token is refused when the table is full, but an existing token still passes. With
        // 6 seats taken, a seventh token gets false, while one of the six can update its MTU.
        if (!alreadyConnected && connectedPeerMtu.size >= maxConnectedPeers) {
            return false
        }
        // An MTU below the ATT minimum is raised, so 10 is stored as 23.
        connectedPeerMtu[peerToken] = negotiatedMtu.coerceAtLeast(BleLinkFrameCodec.MIN_ATT_MTU)
        return true
    }

    @Synchronized
    fun updatePeerMtu(peerToken: String, negotiatedMtu: Int) {
        // Unknown tokens are ignored here, so this never takes a seat.
        if (peerToken in connectedPeerMtu) {
            connectedPeerMtu[peerToken] = negotiatedMtu.coerceAtLeast(BleLinkFrameCodec.MIN_ATT_MTU)
        }
    }

    @Synchronized
    fun removePeer(peerToken: String) {
        connectedPeerMtu.remove(peerToken)
        // Dropping the bucket as well gives a reconnecting peer a fresh rate window.
        ingressBuckets.remove(peerToken)
    }

    @Synchronized
    fun connectedPeers(): Set<String> = connectedPeerMtu.keys.toSet()

    @Synchronized
    fun negotiatedMtuFor(peerToken: String): Int =
        connectedPeerMtu[peerToken] ?: BleLinkFrameCodec.MIN_ATT_MTU

    /** Fixed one-second window limiter, tracked separately for each peer. */
    @Synchronized
    fun allowInboundFrame(peerToken: String, nowMonotonicMs: Long): Boolean {
        val bucket = ingressBuckets[peerToken]
        // The window starts at the peer's first frame, not on a clock second. With a limit of 20
        // and a first frame at 5000, frames up to 5999 share one window, and a frame at 6000 opens
        // a new window with count 1.
        if (bucket == null || nowMonotonicMs - bucket.windowStartMs >= RATE_WINDOW_MS) {
            ingressBuckets[peerToken] = PeerRateBucket(
                windowStartMs = nowMonotonicMs,
                countInWindow = 1,
            )
            return true
        }
        // A refused frame does not raise the count.
        if (bucket.countInWindow >= maxFramesPerSecondPerPeer) {
            return false
        }
        bucket.countInWindow += 1
        return true
    }

    @Synchronized
    fun clear() {
        connectedPeerMtu.clear()
        ingressBuckets.clear()
        currentEphemeralId = null
        currentEphemeralCreatedAtMs = Long.MIN_VALUE
    }

    /**
     * Mutable fields let a bucket be updated in place inside the map.
     */
    private data class PeerRateBucket(
        var windowStartMs: Long,
        var countInWindow: Int,
    )

    companion object {
        const val EPHEMERAL_ID_BYTES = 8
        const val DEFAULT_ROTATION_INTERVAL_MS = 240_000L
        const val DEFAULT_MAX_CONNECTED_PEERS = 6
        const val DEFAULT_MAX_FRAMES_PER_SECOND = 20

        private const val RATE_WINDOW_MS = 1_000L
        /**
         * A single generator is shared by every instance that uses the default provider.
         */
        private val secureRandom = SecureRandom()
        private val defaultSecureRandomBytes: (Int) -> ByteArray = { byteCount ->
            ByteArray(byteCount).also(secureRandom::nextBytes)
        }
    }
}
