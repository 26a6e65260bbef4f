/*
 * Builds a fixed demo dataset with one verified contact holding two messages and one unverified
 * contact with none. Keys, key IDs and fingerprints come from constant seed strings, so they are
 * the same on every run, while all timestamps are offsets from the caller's now.
 */
package com.welvator.app.fake

import com.welvator.core.service.ChatMessage
import com.welvator.core.service.ContactId
import com.welvator.core.service.ContactRecord
import com.welvator.core.service.ContactRelation
import com.welvator.core.service.DeliveryState
import com.welvator.core.service.MessageDirection
import com.welvator.core.service.MessageId
import com.welvator.core.service.TransportKind
import com.welvator.core.service.VerificationStatus

/**
 * Builds deterministic seed data for the demo.
 */
object FakeDemoSeed {

    /**
     * 86,400,000 ms is 24 hours, so every seeded message expires one day after now.
     */
    private const val DEFAULT_EXPIRY_MS = 86_400_000L

    /**
     * nextMessageId is called exactly twice, in list order, so a counter starting at 1 would give
     * Alice's inbound message 1 and her reply 2.
     */
    fun create(now: Long, nextMessageId: () -> MessageId): SeededDemoData {

        // Each seed gives 32 bytes, the whole SHA-256 digest, so each key is 64 lowercase hex
        // characters.
        val aliceEd = FakeIdentityCodec.deterministicHex(32, "demo-alice-ed")
        val aliceX = FakeIdentityCodec.deterministicHex(32, "demo-alice-x")
        val aliceContactId = ContactId(aliceEd)
        // Added 3,600,000 ms before now and verified 3,500,000 ms before now, so verification
        // comes 100 seconds after adding.
        val alice = ContactRecord(
            id = aliceContactId,
            displayName = "Alice (Verified)",
            ed25519PublicKeyHex = aliceEd,
            x25519PublicKeyHex = aliceX,
            keyId = FakeIdentityCodec.deriveKeyIdHex(aliceEd, aliceX),
            fingerprint = FakeIdentityCodec.deriveFingerprint(aliceEd, aliceX),
            verificationStatus = VerificationStatus.VERIFIED,
            relation = ContactRelation.CONTACT,
            addedAtEpochMillis = now - 60L * 60L * 1_000L,
            verifiedAtEpochMillis = now - 3_500_000L,
        )
        // The inbound message is 10 minutes old and was delivered 5 s after creation. The reply is
        // 5 minutes old and was sent 10 s later but is still unconfirmed.
        val aliceMessages = listOf(
            ChatMessage(
                id = nextMessageId(),
                contactId = aliceContactId,
                direction = MessageDirection.INBOUND,
                body = "We are safe at the community school.",
                createdAtEpochMillis = now - 10L * 60L * 1_000L,
                expiresAtEpochMillis = now + DEFAULT_EXPIRY_MS,
                deliveryState = DeliveryState.Delivered(transport = TransportKind.BLE, deliveredAtEpochMillis = now - 10L * 60L * 1_000L + 5_000L),
                transportsUsed = setOf(TransportKind.BLE),
            ),
            ChatMessage(
                id = nextMessageId(),
                contactId = aliceContactId,
                direction = MessageDirection.OUTBOUND,
                body = "Copy that — heading over with water and power banks.",
                createdAtEpochMillis = now - 5L * 60L * 1_000L,
                expiresAtEpochMillis = now + DEFAULT_EXPIRY_MS,
                deliveryState = DeliveryState.SentUnconfirmed(transport = TransportKind.BLE, sentAtEpochMillis = now - 5L * 60L * 1_000L + 10_000L),
                transportsUsed = setOf(TransportKind.BLE),
            ),
        )

        // Bob has no verification time and no messages.
        val bobEd = FakeIdentityCodec.deterministicHex(32, "demo-bob-ed")
        val bobX = FakeIdentityCodec.deterministicHex(32, "demo-bob-x")
        val bobContactId = ContactId(bobEd)
        // Added 1,800,000 ms (30 minutes) before now, so Bob was added after Alice.
        val bob = ContactRecord(
            id = bobContactId,
            displayName = "Bob (Unverified)",
            ed25519PublicKeyHex = bobEd,
            x25519PublicKeyHex = bobX,
            keyId = FakeIdentityCodec.deriveKeyIdHex(bobEd, bobX),
            fingerprint = FakeIdentityCodec.deriveFingerprint(bobEd, bobX),
            verificationStatus = VerificationStatus.UNVERIFIED,
            relation = ContactRelation.CONTACT,
            addedAtEpochMillis = now - 30L * 60L * 1_000L,
        )

        // Bob has no map key at all, so readers must treat a missing key as an empty list, as
        // ContactMessagesCollector does.
        return SeededDemoData(
            contacts = listOf(alice, bob),
            messagesByContact = mapOf(
                aliceContactId to aliceMessages,
            ),
        )
    }
}
