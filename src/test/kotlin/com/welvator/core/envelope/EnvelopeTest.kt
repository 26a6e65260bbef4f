/*
 * Tests the envelope layer: EnvelopeProcessor seals a message into wire frames, WireFrameCodec
 * parses them, and the recipient's processor opens them. Around that it checks receipts, header
 * validation, the padded plaintext container and contact-card URIs. Alice and Bob each own an
 * in-memory key store, and the open helper mirrors how the router reassembles fragments. `now` is
 * captured once, so every seal, parse and expiry check uses the same instant.
 */
package com.welvator.core.envelope

import com.welvator.app.data.crypto.LazySodiumAndroidBackend
import com.welvator.core.crypto.PublicIdentity
import com.welvator.core.store.Bytes
import com.welvator.core.store.InMemoryKeyStore
import com.welvator.transport.nostr.NostrLinkProfile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class EnvelopeTest {
    private val crypto = LazySodiumAndroidBackend()
    private val now = System.currentTimeMillis()
    private val aliceKeys = InMemoryKeyStore(crypto)
    private val bobKeys = InMemoryKeyStore(crypto)
    private val alice = EnvelopeProcessor(crypto, aliceKeys)
    private val bob = EnvelopeProcessor(crypto, bobKeys)

    /**
     * The recipient is addressed by its Ed25519 key, X25519 key and keyId. The reply id is 32 hex
     * characters, which is 16 bytes.
     */
    private suspend fun seal(to: PublicIdentity, text: String) =
        alice.sealDirectMessage(to.ed25519PublicKey, to.x25519PublicKey, to.keyId, TextChatData(text, "ab".repeat(16)), now)

    /** Reassembles the wire frames as the router does and opens them. */
    private suspend fun open(processor: EnvelopeProcessor, frames: List<ByteArray>): OpenedEnvelope {
        // Each frame is validated against `now` in seconds. Sorting by fragIndex lets frames
        // arrive in any order before their payloads are concatenated. The header and total
        // encrypted length are taken from the first parsed frame.
        val parsed = frames.map { WireFrameCodec.parseAndValidate(it, now / 1000) }
        val blob = parsed.sortedBy { it.header.fragIndex }.fold(ByteArray(0)) { acc, p -> acc + p.fragPayload.toByteArray() }
        return processor.openReassembled(parsed[0].header, parsed[0].totalEncryptedLen, blob, now)
    }

    /**
     * runBlocking sits inside assertThrows because the block is suspend. The caught
     * ProtocolException is reduced to its error value.
     */
    private fun protocolError(block: suspend () -> Unit): ProtocolError =
        assertThrows(ProtocolException::class.java) { runBlocking { block() } }.error

    @Test
    fun sealedByOneOpenedByTheOther(): Unit = runBlocking {
        val bobId = bobKeys.getOrCreateIdentity()
        // The largest text (3584 random bytes) with a reply id still fits the largest bucket.
        val text = Bytes.copyOf(crypto.randomBytes(2688)).let { java.util.Base64.getEncoder().encodeToString(it.toByteArray()) }
        assertEquals(3584, text.length)
        val sealed = seal(bobId, text)
        assertTrue(sealed.wireFrames.size > 1)
        val opened = open(bob, sealed.wireFrames.map { it.toByteArray() })
        assertEquals(text, opened.inner.chat?.text)
        assertEquals("ab".repeat(16), opened.inner.chat?.replyToMsgIdHex)
        assertEquals(aliceKeys.getOrCreateIdentity().ed25519PublicKey, opened.inner.senderEd25519Pk)

        // The receipt is addressed back using only the sender keys carried inside the opened
        // message.
        val receipt = bob.sealDeliveryReceipt(
            opened.inner.senderEd25519Pk, opened.inner.senderX25519Pk, opened.inner.senderKeyId,
            DeliveryReceiptData(sealed.msgId, now), now,
        )
        assertEquals(sealed.msgId, open(alice, receipt.wireFrames.map { it.toByteArray() }).inner.receipt?.ackedMsgId)
        // One character more than the largest text crosses the limit.
        assertEquals(ProtocolError.PAYLOAD_TOO_LARGE, protocolError { seal(bobId, text + "x") })
    }

    @Test
    fun aShortMessageAndItsReceiptEachFitOneSatelliteFrame(): Unit = runBlocking {
        val sealed = seal(bobKeys.getOrCreateIdentity(), "Fuel at 40%")
        val aliceId = aliceKeys.getOrCreateIdentity()
        val receipt = bob.sealDeliveryReceipt(aliceId.ed25519PublicKey, aliceId.x25519PublicKey, aliceId.keyId,
            DeliveryReceiptData(sealed.msgId, now), now)
        for (frames in listOf(sealed.wireFrames, receipt.wireFrames)) {
            // single() also asserts that each of the two messages is exactly one frame.
            assertTrue(frames.single().size <= NostrLinkProfile.SATELLITE_SLOW_LINK_MAX_FRAME_BYTES)
        }
    }

    @Test
    fun tamperedOrMisaddressedEnvelopesAreRejected(): Unit = runBlocking {
        val bobId = bobKeys.getOrCreateIdentity()
        val frame = seal(bobId, "hello").wireFrames.single().toByteArray()
        // The last byte lies in the encrypted part, so the change surfaces as an authentication
        // failure, not a parse error.
        val tampered = frame.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertEquals(ProtocolError.AEAD_AUTH_FAILED, protocolError { open(bob, listOf(tampered)) })
        // The relay expiry is authenticated too.
        val laterExpiry = frame.copyOf().also { it[27] = (it[27] + 1).toByte() }
        assertEquals(ProtocolError.AEAD_AUTH_FAILED, protocolError { open(bob, listOf(laterExpiry)) })
        val carol = EnvelopeProcessor(crypto, InMemoryKeyStore(crypto))
        // Carol has a fresh key store, so the envelope names a recipient she does not hold keys
        // for.
        assertEquals(ProtocolError.NOT_FOR_RECIPIENT, protocolError { open(carol, listOf(frame)) })
    }

    @Test
    fun wireFramesFragmentParseAndRelay() {
        val msgId = Bytes.copyOf(crypto.randomBytes(16))
        val expiry = now / 1000 + 3600
        // 1,792 = 4 × 448. The four 480-byte frames total 1,920 bytes, which is 32 bytes per frame
        // beyond the payload.
        val frames = WireFrameCodec.fragmentEncryptedBlob(msgId, 1, expiry, crypto.randomBytes(1792))
        assertEquals(List(4) { 480 }, frames.map { it.size })
        frames.forEachIndexed { i, f ->
            val parsed = WireFrameCodec.parseAndValidate(f, now / 1000)
            assertEquals(i, parsed.header.fragIndex)
            assertEquals(4, parsed.header.fragTotal)
            assertEquals(1792, parsed.totalEncryptedLen)
            assertEquals(msgId, parsed.header.msgId)
            assertFalse(parsed.forwardCompatRelayOnly)
        }
        // Relaying lowers the ttl (capped at 6) without changing the dedupe digest.
        val relayed = WireFrameCodec.decrementTtlForRelay(frames[0])!!
        // Byte 4 holds the ttl.
        assertEquals(6, relayed[4].toInt())
        assertEquals(WireFrameCodec.computeDedupeContentDigest(crypto, frames[0]), WireFrameCodec.computeDedupeContentDigest(crypto, relayed))
        // Setting the relayed copy's ttl to 1 leaves nothing to relay, so decrementTtlForRelay
        // returns null. This mutates `relayed` only after the digest comparison above.
        assertNull(WireFrameCodec.decrementTtlForRelay(relayed.also { it[4] = 1 }))
    }

    @Test
    fun parseRejectsEachBrokenHeaderField() {
        val frame = WireFrameCodec.fragmentEncryptedBlob(Bytes.copyOf(crypto.randomBytes(16)), 1, now / 1000 + 3600, crypto.randomBytes(376)).single()
        // The default `nowSec` is the test's instant, so only the expiry case passes a later time.
        fun errorOf(f: ByteArray, nowSec: Long = now / 1000) =
            assertThrows(ProtocolException::class.java) { WireFrameCodec.parseAndValidate(f, nowSec) }.error
        // Each call copies the frame and changes one byte, so every case starts from the untouched
        // original.
        fun with(index: Int, value: Int) = frame.copyOf().also { it[index] = value.toByte() }
        // 31 bytes is too short for the header, since byte 31 is still a header field.
        assertEquals(ProtocolError.MALFORMED_FRAME, errorOf(frame.copyOf(31)))
        // One byte fewer than the frame declares is also malformed.
        assertEquals(ProtocolError.MALFORMED_FRAME, errorOf(frame.copyOf(frame.size - 1)))
        assertEquals(ProtocolError.UNSUPPORTED_VERSION, errorOf(with(0, 0)))
        assertEquals(ProtocolError.UNSUPPORTED_MSG_TYPE, errorOf(with(2, 3)))
        assertEquals(ProtocolError.INVALID_HEADER_FLAGS, errorOf(with(3, 2)))
        assertEquals(ProtocolError.INVALID_TTL, errorOf(with(4, 16)))
        assertEquals(ProtocolError.INVALID_FRAGMENT_BOUNDS, errorOf(with(5, 1)))
        assertEquals(ProtocolError.INVALID_ENCRYPTED_LEN, errorOf(with(31, 0xC1)))
        // The frame expires at now + 3,600 s, and this check runs 301 s after that.
        assertEquals(ProtocolError.EXPIRED, errorOf(frame, now / 1000 + 3901))
        // A later version keeping the v1 layout with flag bit 0 is relayed, not opened.
        assertTrue(WireFrameCodec.parseAndValidate(with(0, 2).also { it[3] = 1 }, now / 1000).forwardCompatRelayOnly)
        // The same later version without flag bit 0 is refused outright.
        assertEquals(ProtocolError.UNSUPPORTED_VERSION, errorOf(with(0, 2)))
    }

    @Test
    fun plaintextContainerRules() {
        val text = "hello hello hello hello hello hello hello".toByteArray()
        val packed = PlaintextContainerCodec.pack(text)
        // Repeated text compresses, so codec 1 is chosen, and the padded size is one of the
        // defined buckets.
        assertEquals(1, packed.codecId)
        assertTrue(packed.bucketSize in ProtocolConstants.PADDING_BUCKETS)
        assertTrue(PlaintextContainerCodec.unpack(packed.containerBytes.copyOf()).protoBytes.contentEquals(text))
        val raw = PlaintextContainerCodec.pack(crypto.randomBytes(4091))
        // Random bytes do not shrink, so they are stored with codec 0. At 4,091 bytes this is the
        // largest input accepted, since 4,092 fails below.
        assertEquals(0, raw.codecId)
        // Bytes that LZ4 would shrink more than 16 to 1 are packed so that they unpack.
        val repetitive = ByteArray(4000) { 0x61 }
        assertTrue(PlaintextContainerCodec.unpack(PlaintextContainerCodec.pack(repetitive).containerBytes).protoBytes.contentEquals(repetitive))
        fun errorOf(block: () -> Unit) = assertThrows(ProtocolException::class.java) { block() }.error
        assertEquals(ProtocolError.PAYLOAD_TOO_LARGE, errorOf { PlaintextContainerCodec.pack(ByteArray(4092)) })
        // Changing a padding byte after the payload must be detected, not ignored.
        assertEquals(ProtocolError.NONZERO_PADDING, errorOf { PlaintextContainerCodec.unpack(packed.containerBytes.also { it[it.size - 1] = 1 }) })
        // 300 is not one of the padding bucket sizes.
        assertEquals(ProtocolError.INVALID_PADDING_BUCKET, errorOf { PlaintextContainerCodec.unpack(ByteArray(300)) })
        // In protobuf, 0x12 starts length-delimited field 2 and 0x10 declares 16 bytes, but only
        // one byte follows.
        assertEquals(ProtocolError.MALFORMED_FRAME, errorOf { ProtoCodec.decodeInnerMessage(byteArrayOf(0x12, 0x10, 1)) })
    }

    @Test
    fun contactCardUriRoundTripsAndIsValidated(): Unit = runBlocking {
        val id = aliceKeys.getOrCreateIdentity()
        val card = ContactCardData(displayName = "Alice", ed25519Pk = id.ed25519PublicKey, x25519Pk = id.x25519PublicKey, keyId = id.keyId)
        val uri = ContactCardUriCodec.encodeUri(card)
        assertTrue(uri.startsWith(ContactCardUriCodec.URI_PREFIX))
        // Leading whitespace and a trailing newline are tolerated on decode.
        assertEquals(card, ContactCardUriCodec.decodeAndValidateUri(crypto, " $uri\n"))
        // A keyId that does not belong to the card's keys is refused with IllegalArgumentException
        // during validation.
        val forged = ContactCardUriCodec.encodeUri(card.copy(keyId = Bytes.copyOf(ByteArray(8))))
        assertThrows(IllegalArgumentException::class.java) { ContactCardUriCodec.decodeAndValidateUri(crypto, forged) }
        // A body that cannot be decoded throws ProtocolException, a different type from the keyId
        // mismatch.
        assertThrows(ProtocolException::class.java) { ContactCardUriCodec.decodeAndValidateUri(crypto, ContactCardUriCodec.URI_PREFIX + "Eg") }
    }
}
