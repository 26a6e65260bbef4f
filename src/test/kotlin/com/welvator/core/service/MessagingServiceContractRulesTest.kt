/*
 * Checks the input rules in MessagingServiceContractRules at their boundaries, then confirms
 * through two linked nodes that the service enforces the same limits with its own error types.
 * Text and name limits count UTF-8 bytes after trimming, so the two-byte 'é' reaches a limit with
 * half as many characters as 'a'.
 */
package com.welvator.core.service

import com.welvator.core.service.MessagingServiceContractRules.fingerprintsMatch
import com.welvator.core.service.MessagingServiceContractRules.isCanonicalContactId
import com.welvator.core.service.MessagingServiceContractRules.isCanonicalMessageId
import com.welvator.core.service.MessagingServiceContractRules.isValidContactCardUri
import com.welvator.core.service.MessagingServiceContractRules.isValidDisplayName
import com.welvator.core.service.MessagingServiceContractRules.isValidNostrRelayUrl
import com.welvator.core.service.MessagingServiceContractRules.isWithinChatTextLimit
import com.welvator.core.service.MessagingServiceContractRules.normalizeFingerprint
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MessagingServiceContractRulesTest {

    @Test
    fun textAndNameLimitsCountUtf8BytesAfterTrimming() {
        // The chat limit is 3584 bytes: 1793 'é' take 3586 bytes and fail, while 1792 take exactly
        // 3584 and are sent later in this class; text that is only whitespace is empty after
        // trimming and fails.
        assertTrue(isWithinChatTextLimit("a".repeat(3584)))
        assertFalse(isWithinChatTextLimit("a".repeat(3585)))
        assertFalse(isWithinChatTextLimit("é".repeat(1793)))
        assertFalse(isWithinChatTextLimit(" \n "))
        // A name of 64 one-byte characters passes once the spaces around it are trimmed; 33 'é'
        // take 66 bytes and fail, as do a line break and a name that is only spaces.
        assertTrue(isValidDisplayName("  ${"a".repeat(64)}  "))
        assertFalse(isValidDisplayName("é".repeat(33)))
        assertFalse(isValidDisplayName("two\nlines"))
        assertFalse(isValidDisplayName("   "))
    }

    @Test
    fun identifiersCardsAndRelaysHaveTheirCanonicalShape() {
        // Contact ids are 32 bytes as lowercase hex, and message ids are 16 bytes; uppercase hex
        // is not canonical.
        assertTrue(isCanonicalContactId("ab".repeat(32)))
        assertFalse(isCanonicalContactId("AB".repeat(32)))
        assertTrue(isCanonicalMessageId("0f".repeat(16)))
        // Card URIs are trimmed, and the payload after the prefix must be non-empty base64url
        // without '=' padding.
        assertTrue(isValidContactCardUri(" welvator://c/v1/Ab-_9 "))
        assertFalse(isValidContactCardUri("welvator://c/v1/Ab=="))
        assertFalse(isValidContactCardUri("welvator://c/v1/"))
        // Relay URLs must use wss; a port and a path are allowed, but an empty host label or a
        // space is not.
        assertTrue(isValidNostrRelayUrl("wss://relay.example:443/x"))
        assertFalse(isValidNostrRelayUrl("ws://relay.example"))
        assertFalse(isValidNostrRelayUrl("wss://.example"))
        assertFalse(isValidNostrRelayUrl("wss://relay .example"))
    }

    @Test
    fun fingerprintsCompareInNormalForm() {
        val fp = "ABCDE-12345-ABCDE-12345-ABCDE-12345"
        // Normalising removes spaces, uppercases the text and groups the 30 characters in fives
        // joined by dashes.
        assertEquals(fp, normalizeFingerprint("abcde12345 abcde12345abcde12345"))
        assertTrue(fingerprintsMatch(fp, "abcde 12345 abcde 12345 abcde 12345"))
        assertFalse(fingerprintsMatch(fp, fp.replace('5', '6')))
        // A string that cannot be normalised never matches, not even itself.
        assertFalse(fingerprintsMatch("XYZ", "XYZ"))
    }

    @Test
    fun serviceEnforcesTheSizeLimitsAndSendsTheLargestMessage() = withContacts { a, b ->
        assertEquals(ServiceError.MessageTooLarge(3585, 3584), a.service.sendMessage(b.contactId, "a".repeat(3585)).error())
        assertTrue(a.service.sendMessage(b.contactId, " ").error() is ServiceError.InvalidInput)
        assertEquals(ServiceError.ContactNotFound(ContactId("ab")), a.service.sendMessage(ContactId("ab"), "x").error())
        assertTrue(a.service.setDisplayName("é".repeat(33)).error() is ServiceError.InvalidInput)
        assertTrue(a.service.addContactManually("Zed", "11".repeat(32), "00".repeat(32)).error() is ServiceError.InvalidInput)
        // A 31-byte key is refused as InvalidInput.
        assertTrue(a.service.addContactManually("Zed", "11".repeat(31), "22".repeat(32)).error() is ServiceError.InvalidInput)
        // A card with the right prefix but an undecodable payload is refused as InvalidInput.
        assertTrue(a.service.importContactCard("welvator://c/v1/AAAA").error() is ServiceError.InvalidInput)

        // 1792 × 2 bytes is exactly the 3584-byte limit, so the largest allowed text is delivered
        // unchanged.
        val largest = "é".repeat(1792)
        a.service.sendMessage(b.contactId, largest).value()
        assertEquals(largest, b.service.observeMessages(a.contactId).await { it.isNotEmpty() }.single().body)
        a.service.observeMessages(b.contactId).await { m -> m.single().deliveryState is DeliveryState.Delivered }
    }

    @Test
    fun failedWipeIsReportedAndLeavesTheStateFailed() = withScope { scope ->
        val node = Node("Alice", scope, wiper = { throw IOException("disk busy") })
        node.service.start()
        assertEquals(ServiceError.StorageFailure("disk busy"), node.service.requestPanicWipe().error())
        assertEquals(WipeState.Failed("disk busy"), node.service.wipeState.value)
    }
}
