/*
 * Tests FakeMessagingService, the demo service, against a clock fixed at one instant so that
 * timestamps can be compared exactly. The default instance is seeded when it is built, so tests
 * read its contacts with or without calling start. The tests check the seeded data, how a sent
 * message changes state as the simulate hooks change peers and delivery, the path from an incoming
 * request to a key change, and card import, fingerprint checks, the internet disclosure gate and
 * the panic wipe.
 */
package com.welvator.app.fake

import com.welvator.core.service.ContactRelation
import com.welvator.core.service.DeliveryState
import com.welvator.core.service.DisclosureType
import com.welvator.core.service.InternetMode
import com.welvator.core.service.ServiceError
import com.welvator.core.service.ServiceResult
import com.welvator.core.service.TransportAvailability
import com.welvator.core.service.TransportKind
import com.welvator.core.service.VerificationStatus
import com.welvator.core.service.WipeState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The demo service, its seeded data and its simulate hooks. */
class FakeMessagingServiceTest {
    private val now = 1_000_000_000L
    /**
     * The clock returns the same instant on every call, so a Delivered time can be built from it.
     */
    private val fake = FakeMessagingService(clockMs = { now })

    /**
     * Casts that fail the test with ClassCastException when the result has the other shape.
     */
    private fun <T> ServiceResult<T>.value(): T = (this as ServiceResult.Success).value
    private fun <T> ServiceResult<T>.error(): ServiceError = (this as ServiceResult.Failure).error

    @Test
    fun seededDemoShowsConversationsContactsAndPeers() = runBlocking {
        fake.start().value()
        // In this seed the display names carry their trust label.
        assertEquals(listOf("Alice (Verified)", "Bob (Unverified)"), fake.contacts.value.map { it.displayName })
        val alice = fake.conversations.value.first()
        assertEquals(VerificationStatus.VERIFIED, alice.contact.verificationStatus)
        assertEquals("Copy that — heading over with water and power banks.", alice.lastMessagePreview)
        assertEquals(2, fake.observeMessages(alice.contact.id).first().size)
        assertEquals(2, fake.meshStatus.value.blePeerCount)
    }

    @Test
    fun sentMessageFollowsTheSimulatedRoutesAndDelivery() = runBlocking {
        // The second seeded contact, Bob.
        val bob = fake.contacts.value[1].id
        val sent = fake.sendMessage(bob, "hi").value()
        // A new send starts as Queued and counts once in the mesh status.
        assertEquals(DeliveryState.Queued, sent.deliveryState)
        assertEquals(1, fake.meshStatus.value.queuedOutboundCount)
        // With no BLE peers left, the same message reads as waiting with the internet off.
        fake.simulateBlePeerCount(0)
        assertEquals(DeliveryState.WaitingInternetOff, fake.observeMessages(bob).first().single().deliveryState)
        // Advancing to Delivered over BLE records BLE as used and takes the message out of the
        // queued count.
        fake.simulateAdvanceDeliveryState(sent.id, DeliveryState.Delivered(TransportKind.BLE, now))
        assertEquals(setOf(TransportKind.BLE), fake.observeMessages(bob).first().single().transportsUsed)
        assertEquals(0, fake.meshStatus.value.queuedOutboundCount)
        // A body this long is refused before anything is queued.
        assertTrue(fake.sendMessage(bob, "x".repeat(3585)).error() is ServiceError.MessageTooLarge)
    }

    @Test
    fun simulatedRequestIsAcceptedAndItsKeyChangeAcknowledged() = runBlocking {
        // The request shows in messageRequests under the id that is returned here.
        val request = fake.simulateIncomingRequest("Dana", "hello")
        assertEquals(listOf(request.id), fake.messageRequests.value.map { it.id })
        // Accepting the request turns it into a conversation whose one message is unread.
        fake.acceptMessageRequest(request.id).value()
        assertEquals(1, fake.conversations.value.first { it.contact.id == request.id }.unreadCount)
        fake.markConversationRead(request.id).value()
        assertEquals(0, fake.conversations.value.first { it.contact.id == request.id }.unreadCount)

        // The change keeps the old key id as previousKeyId.
        fake.simulateContactKeyChange(request.id)
        val changed = fake.contacts.value.first { it.id == request.id }
        assertEquals(VerificationStatus.KEY_CHANGED, changed.verificationStatus)
        assertEquals(request.keyId, changed.previousKeyId)
        // Acknowledging with true leaves the contact unverified; a second call with false blocks
        // it.
        assertEquals(VerificationStatus.UNVERIFIED, fake.acknowledgeKeyChange(request.id, true).value().verificationStatus)
        assertEquals(ContactRelation.BLOCKED, fake.acknowledgeKeyChange(request.id, false).value().relation)
    }

    @Test
    fun cardImportVerificationInternetGatingAndWipe() = runBlocking {
        // An unseeded second service supplies a card to import.
        val other = FakeMessagingService(clockMs = { now }, seedDemoData = false)
        // Wiped before its first start; the start then gives it an identity whose card is read
        // below.
        other.requestPanicWipe()
        other.start()
        val card = other.localIdentity.value!!
        val imported = fake.importContactCard(card.contactCardPayload).value()
        assertEquals(card.ed25519PublicKeyHex, imported.ed25519PublicKeyHex)
        assertEquals(
            ServiceError.FingerprintMismatch(imported.id),
            fake.markContactVerified(imported.id, "00000-00000-00000-00000-00000-00000").error(),
        )
        // The check accepts the card's own fingerprint in lower case with spaces in place of
        // dashes, while a different fingerprint gives FingerprintMismatch.
        val verified = fake.markContactVerified(imported.id, card.fingerprint.lowercase().replace('-', ' ')).value()
        assertEquals(VerificationStatus.VERIFIED, verified.verificationStatus)

        // Without the first-use acknowledgement, internet mode is refused with the disclosure type
        // it needs.
        assertEquals(
            ServiceError.DisclosureRequired(DisclosureType.INTERNET_FIRST_USE),
            fake.setInternetMode(InternetMode.OWN_MESSAGES).error(),
        )
        fake.setInternetMode(InternetMode.OWN_MESSAGES, acknowledgedFirstUseDisclosure = true).value()
        val internet = fake.meshStatus.value.transports.single { it.transport == TransportKind.INTERNET_NOSTR }
        assertEquals(TransportAvailability.ACTIVE, internet.availability)

        val oldKey = fake.localIdentity.value!!.ed25519PublicKeyHex
        // The wipe clears the identity and blocks sends until the next start, which makes a new
        // key.
        fake.requestPanicWipe().value()
        assertEquals(WipeState.Completed, fake.wipeState.value)
        assertNull(fake.localIdentity.value)
        assertEquals(ServiceError.ServiceWiped, fake.sendMessage(imported.id, "hi").error())
        fake.start().value()
        assertNotEquals(oldKey, fake.localIdentity.value!!.ed25519PublicKeyHex)
    }
}
