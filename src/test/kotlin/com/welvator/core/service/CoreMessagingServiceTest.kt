/*
 * End-to-end checks of the messaging service. Each test builds Node objects from ServiceTestNodes,
 * starts their services and then watches the exposed StateFlows with await until the expected
 * state appears, because sends, receipts and store updates finish asynchronously. Two nodes
 * exchange frames only after linkTo joins their LinkTransport objects, and setLink toggles a link
 * to force messages into the queue. Operations return ServiceResult, which value() and error()
 * unwrap by cast, so a result of the wrong kind fails the test with a ClassCastException.
 */
package com.welvator.core.service

import com.welvator.core.envelope.ContactCardUriCodec
import com.welvator.core.transport.PeerId
import com.welvator.core.transport.TransportId
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The service operations, through CoreMessagingService with two services linked by a radio. */
class CoreMessagingServiceTest {

    @Test
    fun identityIsCreatedAtStartAndItsCardCarriesTheName() = withScope { scope ->
        val node = Node("Alice", scope)
        // No identity exists until start runs.
        assertNull(node.service.localIdentity.value)
        node.service.start().value()
        val created = node.identity
        // The name is trimmed before it is stored; the signing key stays the same, and the contact
        // card is rebuilt so that it carries the new name.
        val renamed = node.service.setDisplayName("  Ann  ").value()
        assertEquals("Ann", renamed.displayName)
        assertEquals(created.ed25519PublicKeyHex, renamed.ed25519PublicKeyHex)
        assertEquals("Ann", ContactCardUriCodec.decodeAndValidateUri(testCrypto, renamed.contactCardPayload).displayName)
        assertEquals("Ann", node.settings.getSettings().localDisplayName)
    }

    @Test
    fun contactsAreImportedAddedVerifiedAndBlocked() = withScope { scope ->
        val a = Node("Alice", scope)
        val b = Node("Bob", scope)
        // These nodes are never linked, so contacts come only from cards and manual input, and
        // nothing is delivered.
        a.service.start()
        b.service.start()
        val bob = a.service.importContactCard(b.identity.contactCardPayload).value()
        assertEquals(b.contactId, bob.id)
        assertEquals(b.identity.fingerprint, bob.fingerprint)
        // A fingerprint that does not match the contact's is refused as InvalidInput rather than
        // marking the contact verified.
        assertTrue(a.service.markContactVerified(bob.id, "nope").error() is ServiceError.InvalidInput)
        assertEquals(VerificationStatus.VERIFIED, a.service.markContactVerified(bob.id, bob.fingerprint).value().verificationStatus)
        // A manual contact takes a name and two 32-byte keys as hex; the name is trimmed.
        val carol = a.service.addContactManually(" Carol ", "11".repeat(32), "22".repeat(32)).value()
        assertEquals("Carol", carol.displayName)
        // Contacts are listed in the order they were added.
        assertEquals(listOf(bob.id, carol.id), a.service.contacts.await { it.size == 2 }.map { it.id })

        a.service.blockContact(bob.id).value()
        a.service.contacts.await { c -> c.first().relation == ContactRelation.BLOCKED }
        // Sending to a blocked contact fails with ContactBlocked naming that contact.
        assertEquals(ServiceError.ContactBlocked(bob.id), a.service.sendMessage(bob.id, "hi").error())
        a.service.unblockContact(bob.id).value()
        a.service.contacts.await { c -> c.first().relation == ContactRelation.CONTACT }
    }

    @Test
    fun unknownSenderBecomesRequestUntilAccepted() = withScope { scope ->
        val a = Node("Alice", scope)
        val b = Node("Bob", scope)
        // The link is joined before either service starts.
        a.linkTo(b)
        a.service.start()
        b.service.start()
        val bob = a.service.importContactCard(b.identity.contactCardPayload).value()
        a.service.sendMessage(bob.id, "hello").value()

        // Bob never imported Alice's card, so her message shows up as a message request keyed by
        // her contact id, and no conversation is opened.
        val request = b.service.messageRequests.await { it.isNotEmpty() }.single()
        assertEquals(a.contactId, request.id)
        assertEquals(ContactRelation.MESSAGE_REQUEST, request.relation)
        assertTrue(b.service.conversations.value.isEmpty())
        // No receipt goes to a sender who is not yet a contact.
        assertTrue(a.service.observeMessages(bob.id).first().single().deliveryState is DeliveryState.Sent)

        // Accepting turns the request into a conversation that already holds the message, unread,
        // and clears the request list.
        b.service.acceptMessageRequest(a.contactId).value()
        val conversation = b.service.conversations.await { it.isNotEmpty() }.single()
        assertEquals(a.contactId, conversation.contact.id)
        assertEquals("hello", conversation.lastMessagePreview)
        assertEquals(1, conversation.unreadCount)
        b.service.messageRequests.await { it.isEmpty() }
    }

    @Test
    fun keyChangeShowsAndIsAcceptedOrRejected() = withScope { scope ->
        val seed = testCrypto.randomBytes(32)
        val a = Node("Alice", scope)
        val oldBob = Node("Bob", scope, edSeed = seed, xSk = testCrypto.randomBytes(32))
        a.service.start()
        oldBob.service.start()
        val bob = a.service.importContactCard(oldBob.identity.contactCardPayload).value()

        // Bob comes back with the same signing key and a new encryption key.
        val newBob = Node("Bob", scope, edSeed = seed, xSk = testCrypto.randomBytes(32))
        // Only the new Bob is linked to Alice, so any frame she receives comes from him.
        a.linkTo(newBob)
        newBob.service.start()
        assertEquals(bob.id, newBob.contactId)
        // The new Bob needs Alice's card before he can send to her.
        newBob.service.importContactCard(a.identity.contactCardPayload).value()
        newBob.service.sendMessage(a.contactId, "new phone").value()

        // The new key marks the existing contact KEY_CHANGED and keeps the old key id in
        // previousKeyId.
        val changed = a.service.conversations
            .await { c -> c.singleOrNull()?.contact?.verificationStatus == VerificationStatus.KEY_CHANGED }
            .single().contact
        assertEquals(bob.keyId, changed.previousKeyId)
        assertEquals(newBob.identity.x25519PublicKeyHex, changed.x25519PublicKeyHex)

        // Accepting the new key clears previousKeyId and resets verification to UNVERIFIED.
        val accepted = a.service.acknowledgeKeyChange(bob.id, acceptNewKey = true).value()
        assertEquals(VerificationStatus.UNVERIFIED, accepted.verificationStatus)
        assertNull(accepted.previousKeyId)
        // Rejecting blocks the contact; here it runs right after the accept, on the same contact.
        assertEquals(ContactRelation.BLOCKED, a.service.acknowledgeKeyChange(bob.id, acceptNewKey = false).value().relation)
    }

    @Test
    fun sentMessageIsConfirmedByTheReceipt() = withContacts { a, b ->
        val sent = a.service.sendMessage(b.contactId, "ping").value()
        assertTrue(sent.deliveryState is DeliveryState.Sent)
        val delivered = a.service.observeMessages(b.contactId)
            .await { m -> m.single().deliveryState is DeliveryState.Delivered }.single()
        assertEquals(sent.id, delivered.id)
        // transportsUsed reflects the link's TransportId, BLE by default.
        assertEquals(setOf(TransportKind.BLE), delivered.transportsUsed)
        assertEquals("ping", b.service.observeMessages(a.contactId).await { it.isNotEmpty() }.single().body)
    }

    @Test
    fun queuedMessageIsRetriedByHandAndWhenAPeerArrives() = withContacts { a, b ->
        a.setLink(up = false)
        val first = a.service.sendMessage(b.contactId, "one").value()
        assertEquals(DeliveryState.WaitingInternetOff, first.deliveryState)
        a.setLink(up = true)
        // A well-formed id of 16 zero bytes that no stored message has.
        val unknown = MessageId("00".repeat(16))
        assertEquals(ServiceError.MessageNotFound(unknown), a.service.retryMessage(unknown).error())
        // A manual retry sends the queued message once the link is back.
        a.service.retryMessage(first.id).value()
        a.service.observeMessages(b.contactId).await { m -> m.single().deliveryState is DeliveryState.Delivered }

        a.setLink(up = false)
        a.service.sendMessage(b.contactId, "two").value()
        a.setLink(up = true)
        // A peer appearing in connectedPeers makes the queue flush without a retry call.
        a.link.connectedPeers.value = setOf(PeerId("bob"))
        a.service.observeMessages(b.contactId).await { m -> m.size == 2 && m.all { it.deliveryState is DeliveryState.Delivered } }
    }

    @Test
    fun messagesFromAnyTransportCountAsUnreadUntilRead() = withContacts(TransportId.LORA) { a, b ->
        b.service.sendMessage(a.contactId, "one").value()
        b.service.sendMessage(a.contactId, "two").value()
        val conversation = a.service.conversations.await { it.singleOrNull()?.unreadCount == 2 }.single()
        assertEquals("two", conversation.lastMessagePreview)
        val received = a.service.observeMessages(b.contactId).first()
        assertTrue(received.all { it.direction == MessageDirection.INBOUND && it.transportsUsed == setOf(TransportKind.LORA) })
        // Reading the conversation drops its unread count to zero.
        a.service.markConversationRead(b.contactId).value()
        a.service.conversations.await { it.singleOrNull()?.unreadCount == 0 }
    }

    @Test
    fun clearingOneChatThenAllHistory() = withContacts { a, b ->
        a.service.sendMessage(b.contactId, "x").value()
        a.service.observeMessages(b.contactId).await { m -> m.single().deliveryState is DeliveryState.Delivered }
        a.setLink(up = false)
        a.service.sendMessage(b.contactId, "queued").value()
        // The message sent while the link is down is counted as queued outbound.
        a.service.meshStatus.await { it.queuedOutboundCount == 1 }

        // Clearing one chat deletes its messages and its queued entry but keeps the conversation,
        // now with no preview.
        a.service.clearConversation(b.contactId).value()
        assertTrue(a.service.observeMessages(b.contactId).first().isEmpty())
        a.service.conversations.await { it.size == 1 && it.single().lastMessagePreview == null }
        a.service.meshStatus.await { it.queuedOutboundCount == 0 }

        b.service.observeMessages(a.contactId).await { it.isNotEmpty() }
        // Clearing all history on Bob's side removes the message received from Alice.
        b.service.clearAllChatHistory().value()
        assertTrue(b.service.observeMessages(a.contactId).first().isEmpty())
        // The id "ab" is not a stored contact, so clearing fails with ContactNotFound.
        assertEquals(ServiceError.ContactNotFound(ContactId("ab")), a.service.clearConversation(ContactId("ab")).error())
    }

    @Test
    fun internetModesNeedTheirDisclosuresAndTurnOff() = withScope { scope ->
        val node = Node("Alice", scope)
        val service = node.service
        service.start()
        // No internet mode can be set before the first-use disclosure is acknowledged.
        assertEquals(
            ServiceError.DisclosureRequired(DisclosureType.INTERNET_FIRST_USE),
            service.setInternetMode(InternetMode.BRIDGE).error(),
        )
        // One hour is 3,600,000 ms, so the consent records an auto-off time.
        val own = service.setInternetMode(
            InternetMode.OWN_MESSAGES,
            acknowledgedFirstUseDisclosure = true,
            autoOffDurationMillis = 3_600_000L,
        ).value()
        assertTrue(own.isInternetActive && own.hasAcknowledgedFirstUseDisclosure && own.autoOffAtEpochMillis != null)
        // Bridging needs its own opt-in even after the first-use disclosure was accepted.
        assertEquals(
            ServiceError.DisclosureRequired(DisclosureType.BRIDGE_OPT_IN),
            service.setInternetMode(InternetMode.BRIDGE).error(),
        )
        assertTrue(service.setInternetMode(InternetMode.BRIDGE, acknowledgedBridgeDisclosure = true).value().isBridging)
        service.disableInternetImmediately().value()
        service.internetConsent.await { it.mode == InternetMode.OFF }

        // Accepted disclosures stay accepted; a short auto-off turns the mode off on the next pass.
        service.setInternetMode(InternetMode.BRIDGE, autoOffDurationMillis = 1L).value()
        // The auto-off was 1 ms, so after 5 ms it is past due and the next queue pass turns the
        // mode OFF and clears the deadline.
        delay(5)
        service.router.processDueQueue()
        service.internetConsent.await { it.mode == InternetMode.OFF && it.autoOffAtEpochMillis == null }

        // A single non-wss entry makes the whole update fail, and the error names that URL.
        assertEquals(
            ServiceError.InvalidRelayUrl("http://relay.example"),
            service.updateNostrRelays(listOf("wss://relay.example", "http://relay.example")).error(),
        )
        // Entries are trimmed before they are validated and stored.
        assertEquals(listOf("wss://relay.example"), service.updateNostrRelays(listOf(" wss://relay.example ")).value())
        service.internetConsent.await { it.configuredRelays == listOf("wss://relay.example") }
    }

    @Test
    fun panicWipeClearsEverythingUntilStartFresh() = withScope { scope ->
        var wipes = 0
        val a = Node("Alice", scope, wiper = { wipes++ })
        val b = Node("Bob", scope)
        a.service.start()
        b.service.start()
        val oldKey = a.identity.ed25519PublicKeyHex
        val bob = a.service.importContactCard(b.identity.contactCardPayload).value()
        a.service.contacts.await { it.isNotEmpty() }

        // The wipe completes, calls the wiper once, and drops the identity and the contacts.
        a.service.requestPanicWipe().value()
        assertEquals(WipeState.Completed, a.service.wipeState.value)
        assertEquals(1, wipes)
        assertNull(a.service.localIdentity.value)
        assertTrue(a.service.contacts.value.isEmpty())
        // After a wipe, operations fail with ServiceWiped instead of acting on stale data.
        assertEquals(ServiceError.ServiceWiped, a.service.sendMessage(bob.id, "hi").error())
        assertEquals(ServiceError.ServiceWiped, a.service.blockContact(bob.id).error())

        // Starting again resets the wipe state to Idle and creates a new identity with a different
        // key.
        a.service.start().value()
        assertEquals(WipeState.Idle, a.service.wipeState.value)
        assertNotEquals(oldKey, a.identity.ed25519PublicKeyHex)
    }
}
