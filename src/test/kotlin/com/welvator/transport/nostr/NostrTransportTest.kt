/*
 * Runs NostrTransport instances against an in-process loopback relay. It checks addressed delivery
 * by mailbox tag, the dropping of forged and expired events, bridge-mode routing and the slow-link
 * size limits. The running helper registers each transport for teardown, optionally pipes its
 * inbound frames into a channel, configures it with a relay URL that gets rewritten to the
 * loopback one, starts it, and waits until it reports itself available. A raw OkHttp WebSocket
 * client subscribes alongside to watch the relay's own traffic.
 */
package com.welvator.transport.nostr

import com.welvator.app.data.crypto.LazySodiumAndroidBackend
import com.welvator.core.crypto.ProtocolCrypto
import com.welvator.core.service.InternetMode
import com.welvator.core.transport.InboundFrame
import com.welvator.core.transport.NostrSubscriptionConfig
import com.welvator.core.transport.SendResult
import com.welvator.stubs.relay.LoopbackNostrRelay
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NostrTransportTest {
    private val relay = LoopbackNostrRelay.start()
    private val crypto = LazySodiumAndroidBackend()
    /**
     * The SupervisorJob keeps one failed collector from cancelling the others; the scope is
     * cancelled in tearDown.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val transports = mutableListOf<NostrTransport>()

    @After
    fun tearDown() = runBlocking {
        transports.forEach { it.stop() }
        scope.cancel()
        relay.close()
    }

    /** Today's mailbox tag for a fresh X25519 identity, as the dispatcher derives it. */
    private fun mailboxTag(): String = ProtocolCrypto.deriveNostrMailboxTag(
        crypto, crypto.x25519GenerateKeyPair().publicKey, System.currentTimeMillis() / 86_400_000L,
    )

    /** A transport whose configured relay is rewritten to the loopback relay, as the start wires it. */
    private suspend fun running(mode: InternetMode, ownTag: String?, inbox: Channel<InboundFrame>? = null) =
        NostrTransport(allowCleartextWsForTests = true, relayUrlRewriterForTests = { relay.url }).also { t ->
            transports += t
            // The collector starts undispatched, so it subscribes before start runs; the unlimited
            // channel queues frames until next() reads them.
            if (inbox != null) scope.launch(start = CoroutineStart.UNDISPATCHED) { t.inboundFrames.collect { inbox.send(it) } }
            // The listed wss URL is never dialled as written: the rewriter swaps in relay.url, and
            // allowCleartextWsForTests lets the plain ws URL through.
            t.configure(NostrSubscriptionConfig(mode, listOf("wss://relay.invalid"), setOfNotNull(ownTag)))
            t.start()
            // Waits up to 10 s for isAvailable to turn true before the transport is handed back.
            withTimeout(10_000) { t.isAvailable.first { it } }
        }

    /**
     * Blocks for up to 10 s on the next frame and returns its bytes.
     */
    private fun Channel<InboundFrame>.next(): ByteArray = runBlocking { withTimeout(10_000) { receive() }.bytes }

    @Test
    fun frameSentToMailboxTagArrivesSignedAndForgedOrExpiredEventsAreDropped() = runBlocking {
        val tagB = mailboxTag()
        val inboxB = Channel<InboundFrame>(Channel.UNLIMITED)
        val b = running(InternetMode.OWN_MESSAGES, tagB, inboxB)
        val a = running(InternetMode.OWN_MESSAGES, mailboxTag())
        // The expiry is in Unix seconds, one hour ahead.
        val expiry = System.currentTimeMillis() / 1000 + 3600

        // A raw client on the same relay sees the event exactly as B's subscription does.
        val seen = LinkedBlockingQueue<String>()
        val raw = OkHttpClient().newWebSocket(Request.Builder().url(relay.url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { seen += text }
        })
        // A REQ for tagB since time 0; the first reply it expects is EOSE, which marks the end of
        // stored events.
        raw.send(NostrEventCodec().encodeReqMessage("watch", setOf(tagB), 0))
        assertTrue(seen.poll(10, TimeUnit.SECONDS)!!.contains("EOSE"))

        assertEquals(SendResult.Sent, a.sendAddressed("hello B".toByteArray(), tagB, expiry))
        assertArrayEquals("hello B".toByteArray(), inboxB.next())
        // The next message is the EVENT carrying A's frame; element 2 of that array is the event
        // object, and it must verify under a 480-byte limit.
        val event = NostrEventCodec().parseRelayMessage(seen.poll(10, TimeUnit.SECONDS)!!)!![2].jsonObject
        assertNotNull(NostrEventCodec().verifyAndExtractFrame(event, 480))

        // Forged: content swapped after signing. Published by the raw client; its OK means the relay
        // has already passed it on to B.
        val signed = NostrEventCodec().wrapAndSignFrame("real".toByteArray(), tagB, expiry, expiry - 3600)
        val forged = signed.copy(content = Base64.getUrlEncoder().withoutPadding().encodeToString("forged".toByteArray()))
        raw.send(NostrEventCodec().encodeEventPublishMessage(forged))
        // Discards messages until the relay's OK reply for the forged publish arrives.
        while (!seen.poll(10, TimeUnit.SECONDS)!!.startsWith("[\"OK\"")) Unit
        // Expired: the relay honours the expiration tag A writes and never passes it on.
        a.sendAddressed("expired".toByteArray(), tagB, System.currentTimeMillis() / 1000 - 60)
        a.sendAddressed("after".toByteArray(), tagB, expiry)
        // A repeated REQ may replay "hello B"; nothing else may come before "after".
        while (true) {
            val got = String(inboxB.next())
            if (got == "after") break
            assertEquals("hello B", got)
        }
        raw.cancel()
    }

    @Test
    fun bridgeModeSubscribesToTheBridgeTag() = runBlocking {
        val inboxB = Channel<InboundFrame>(Channel.UNLIMITED)
        running(InternetMode.BRIDGE, null, inboxB)
        val a = running(InternetMode.OWN_MESSAGES, mailboxTag())
        // A runs in OWN_MESSAGES mode, so its bridged send is Unavailable.
        assertEquals(SendResult.Unavailable, a.sendBridged("x".toByteArray(), System.currentTimeMillis() / 1000 + 600))

        // A sender in BRIDGE mode reaches B, which is also in BRIDGE mode and has no tag of its
        // own.
        val bridgeA = running(InternetMode.BRIDGE, null)
        assertEquals(SendResult.Sent, bridgeA.sendBridged("relay me".toByteArray(), System.currentTimeMillis() / 1000 + 600))
        assertArrayEquals("relay me".toByteArray(), inboxB.next())
    }

    @Test
    fun slowLinkProfileSendsSmallerFramesAndNoBridgeTraffic() = runBlocking {
        val a = running(InternetMode.BRIDGE, mailboxTag())
        val expiry = System.currentTimeMillis() / 1000 + 600
        val frame450 = ByteArray(450) { 1 }
        assertEquals(SendResult.Sent, a.sendAddressed(frame450, mailboxTag(), expiry))

        // After the switch, the 450-byte frame is a PermanentFailure while 400 bytes goes through,
        // and bridged sends are Unavailable even though the mode is BRIDGE.
        a.setLinkProfile(NostrLinkProfile.SATELLITE_SLOW_LINK)
        assertTrue(a.sendAddressed(frame450, mailboxTag(), expiry) is SendResult.PermanentFailure)
        assertEquals(SendResult.Sent, a.sendAddressed(ByteArray(400) { 1 }, mailboxTag(), expiry))
        assertEquals(SendResult.Unavailable, a.sendBridged("x".toByteArray(), expiry))
    }
}
