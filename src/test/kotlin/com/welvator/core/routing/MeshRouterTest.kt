/*
 * Wires two in-process mesh nodes, each with its own key, message, queue and contact stores, a
 * capturing link, a MeshRouter and an OMB bundle bridge. Nothing moves on its own: receiveFrom
 * hands one node's sent frames to the other's router, so the test decides when each hop happens.
 * The tests cover a chat with its returning receipt, whole-bundle export and import, and the
 * inbound drop rules (tampering, truncation, conflict, duplicate, foreign recipient, rate limit
 * and blocking).
 */
package com.welvator.core.routing

import com.welvator.app.data.crypto.LazySodiumAndroidBackend
import com.welvator.core.crypto.ProtocolCrypto
import com.welvator.core.crypto.SystemOmniClock
import com.welvator.core.store.ContactTrustState
import com.welvator.core.store.InMemoryContactStore
import com.welvator.core.store.InMemoryKeyStore
import com.welvator.core.store.InMemoryMessageStore
import com.welvator.core.store.InMemoryQueueStore
import com.welvator.core.store.InMemorySeenCache
import com.welvator.core.store.InMemorySettingsStore
import com.welvator.core.store.StoredContact
import com.welvator.core.store.StoredDeliveryStatus
import com.welvator.core.transport.InboundFrame
import com.welvator.core.transport.PeerId
import com.welvator.core.transport.SendResult
import com.welvator.core.transport.Transport
import com.welvator.core.transport.TransportCategory
import com.welvator.core.transport.TransportCost
import com.welvator.core.transport.TransportId
import com.welvator.core.transport.TransportState
import com.welvator.core.transport.TransportUnavailabilityReason
import com.welvator.core.transport.ImpactLevel
import com.welvator.core.transport.LatencyClass
import com.welvator.core.transport.PrivacyExposure
import java.util.Base64
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MeshRouterTest {
    private val crypto = LazySodiumAndroidBackend()

    /** A link that keeps what the router sends, for the test to hand to the other node. */
    private class Link(peer: String) : Transport {
        val sent = mutableListOf<ByteArray>()
        override val id = TransportId.FAKE
        override val category = TransportCategory.VIRTUAL
        override val state = MutableStateFlow(TransportState.RUNNING)
        override val isAvailable = MutableStateFlow(true)
        override val unavailabilityReason = MutableStateFlow(TransportUnavailabilityReason.NONE)
        override val connectedPeers = MutableStateFlow(setOf(PeerId(peer)))
        override val inboundFrames = MutableSharedFlow<InboundFrame>()
        override fun estimatedCost() = TransportCost(LatencyClass.FAST, ImpactLevel.LOW, PrivacyExposure.LOCAL_PROXIMITY, false)
        override suspend fun start() = Unit
        override suspend fun stop() = Unit
        override suspend fun send(frame: ByteArray, peer: PeerId?): SendResult = SendResult.Sent.also { sent += frame }
        // 512 bytes is the largest frame the router may hand to this link.
        override fun maxPayloadBytes() = 512
    }

    /**
     * An inner class, so every node shares the test's crypto backend. `peerName` is the neighbour
     * the link reports as connected.
     */
    private inner class Node(val name: String, peerName: String) {
        val keys = InMemoryKeyStore(crypto)
        val messages = InMemoryMessageStore()
        val queue = InMemoryQueueStore(messages)
        val contacts = InMemoryContactStore(messages)
        val link = Link(peerName)
        /**
         * Each router gets its own seen cache and settings, and the single link is its only
         * transport.
         */
        val router = MeshRouter(crypto, SystemOmniClock, keys, messages, queue, InMemorySeenCache(), contacts, InMemorySettingsStore(), listOf(link))
        val bundles = OmbBundleBridge(crypto, SystemOmniClock, keys, queue, router)

        /**
         * Builds the contact record another node stores for this one, with a fingerprint derived
         * from both public keys.
         */
        suspend fun asContact(trust: ContactTrustState = ContactTrustState.UNVERIFIED): StoredContact {
            val id = keys.getOrCreateIdentity()
            val fp = ProtocolCrypto.deriveFingerprint(crypto, id.ed25519PublicKey.toByteArray(), id.x25519PublicKey.toByteArray())
            return StoredContact(id.ed25519PublicKey, id.x25519PublicKey, id.keyId, name, trust, fp, 0L)
        }

        /** Hands every frame the other node sent over this node's link, emptying it. */
        suspend fun receiveFrom(other: Node): List<InboundOutcome> {
            // Snapshotting and then clearing means a later call only delivers frames sent after
            // this one.
            val frames = other.link.sent.toList().also { other.link.sent.clear() }
            // The sender node's name is used as the neighbour peer id, which is what per-neighbour
            // checks see.
            return frames.map { router.onInboundFrame(InboundFrame(TransportId.FAKE, it, PeerId(other.name), 0L, System.currentTimeMillis())) }
        }
    }

    private val alice = Node("alice", "bob")
    private val bob = Node("bob", "alice")

    @Test
    fun chatGoesOutReachesThePeerUnreadAndItsReceiptComesBack(): Unit = runBlocking {
        // Bob already knows Alice, so her chat is not a request, and a receipt goes back to her.
        bob.contacts.upsertContact(alice.asContact())
        val sent = alice.router.enqueueAndSendChat(bob.asContact(), "hello bob")
        assertEquals(StoredDeliveryStatus.SENT, sent.deliveryStatus)

        // The outcome of the final frame is what reports the message delivered.
        assertEquals(InboundOutcome.DeliveredLocally, bob.receiveFrom(alice).last())
        val received = bob.messages.getMessage(sent.msgId)!!
        assertEquals("hello bob", received.text)
        assertFalse(received.isRequest)
        // Unread counts are keyed by the sender's Ed25519 key.
        assertEquals(mapOf(alice.asContact().ed25519Pk to 1), bob.messages.observeUnreadCounts().first())

        // The receipt is the only frame Bob sent.
        assertEquals(listOf(InboundOutcome.ReceiptConfirmed), alice.receiveFrom(bob))
        assertEquals(StoredDeliveryStatus.DELIVERED_CONFIRMED, alice.messages.getMessage(sent.msgId)!!.deliveryStatus)
        assertEquals(1, alice.router.telemetry().receiptsVerified)
        // Nothing is left to retry once the receipt is in.
        assertTrue(alice.queue.listPendingEntries(System.currentTimeMillis()).isEmpty())
    }

    @Test
    fun bundleExportedByOneIsImportedWholeByTheOther(): Unit = runBlocking {
        val bobCard = bob.asContact()
        // 2,400 random bytes become 3,200 Base64 characters per message.
        val texts = List(4) { Base64.getEncoder().encodeToString(crypto.randomBytes(2400)) }
        texts.forEach { alice.router.enqueueAndSendChat(bobCard, it) }
        // 4 messages of 10 fragments: far more than one neighbour's token buckets let through.
        val report = bob.bundles.importOmbBundle(alice.bundles.exportPendingOmbBundle())
        // Four messages of 10 fragments each.
        assertEquals(40, report.validatedFrames)
        assertEquals(4, report.newlyDeliveredMessages)
        val requests = bob.messages.observeMessageRequests().first()
        // Bob has no contact for Alice, so every message lands among the requests.
        assertEquals(texts.toSet(), requests.map { it.text }.toSet())
        // From an unknown sender: a request, with no receipt sent back.
        assertEquals(ContactTrustState.UNKNOWN_REQUEST, bob.contacts.getByEd25519Pk(alice.asContact().ed25519Pk)?.trustState)
        assertTrue(alice.receiveFrom(bob).none { it == InboundOutcome.ReceiptConfirmed })
    }

    @Test
    fun inboundRulesDropTamperedRepeatedFloodingAndBlockedFrames(): Unit = runBlocking {
        val bobCard = bob.asContact()
        alice.router.enqueueAndSendChat(bobCard, "one")
        val frame = alice.link.sent.single()
        // Builds an inbound frame as if it arrived from the named neighbour.
        fun inbound(bytes: ByteArray, from: String = "alice") = InboundFrame(TransportId.FAKE, bytes, PeerId(from), 0L, System.currentTimeMillis())

        val tampered = frame.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertEquals(InboundOutcome.Dropped("AEAD_AUTH_FAILED"), bob.router.onInboundFrame(inbound(tampered)))
        // A 40-byte prefix is not a whole frame.
        assertEquals(InboundOutcome.Dropped("MALFORMED_FRAME"), bob.router.onInboundFrame(inbound(frame.copyOf(40))))
        // Same msgId and index with other content is a conflict; the same frame again a duplicate.
        assertEquals(InboundOutcome.ConflictFlagged, bob.router.onInboundFrame(inbound(frame, from = "mallory")))

        alice.router.enqueueAndSendChat(bobCard, "two")
        val second = alice.link.sent.last()
        assertEquals(InboundOutcome.DeliveredLocally, bob.router.onInboundFrame(inbound(second)))
        assertEquals(InboundOutcome.Duplicate, bob.router.onInboundFrame(inbound(second)))

        // A frame addressed to someone else is relayed on, not delivered.
        val carol = Node("carol", "x")
        alice.router.enqueueAndSendChat(carol.asContact(), "for carol")
        assertEquals(InboundOutcome.NotForLocalNode, bob.router.onInboundFrame(inbound(alice.link.sent.last())))

        // One neighbour gets a burst of 10 fragments, then is rate limited.
        val outcomes = (1..12).map { bob.router.onInboundFrame(inbound(frame.copyOf(31), from = "flooder")) }
        assertEquals(InboundOutcome.Dropped("RATE_LIMITED"), outcomes.last())
        // Ten frames pass the limit and fail parsing; the remaining two do not, and the last is
        // RATE_LIMITED.
        assertEquals(10, outcomes.count { it == InboundOutcome.Dropped("MALFORMED_FRAME") })

        // Blocking happens after everything above, so only the third message meets it.
        bob.contacts.setBlocked(alice.asContact().ed25519Pk, true)
        alice.router.enqueueAndSendChat(bobCard, "three")
        assertEquals(InboundOutcome.Dropped("BLOCKED_SENDER"), bob.router.onInboundFrame(inbound(alice.link.sent.last())))
    }
}
