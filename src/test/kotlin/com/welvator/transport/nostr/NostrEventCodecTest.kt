/*
 * Checks NostrEventCodec. It wraps a frame into a signed event with topic and expiration tags,
 * rejects events that fail verification or the size limit, and builds REQ messages. Each wrap
 * signs with a new key, so two wraps of the same frame carry different pubkeys.
 */
package com.welvator.transport.nostr

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NostrEventCodecTest {
    private val codec = NostrEventCodec()
    private val frame = "om1 frame".toByteArray()

    @Test
    fun signsWithAFreshKeyAndJittersCreatedAtIntoThePast() {
        // The arguments are the frame, the tag, an expiration of 2,000 and a created-at of 1,000;
        // with jitter off, createdAt stays exactly 1,000.
        val first = codec.wrapAndSignFrame(frame, "om1-m-tag", 2_000, 1_000, enableJitter = false)
        assertEquals(listOf(listOf("t", "om1-m-tag"), listOf("expiration", "2000")), first.tags)
        assertEquals(1_000L, first.createdAt)
        assertArrayEquals(frame, codec.verifyAndExtractFrame(first.toJsonObject(), 480))

        // With jitter on, createdAt lands between 700 and 1,000, at most 300 earlier and never
        // later; a base of 0 stays 0, so jitter never goes below zero.
        val second = codec.wrapAndSignFrame(frame, "om1-m-tag", 2_000, 1_000)
        assertNotEquals(first.pubkey, second.pubkey)
        assertTrue(second.createdAt in 700L..1_000L)
        assertEquals(0L, codec.wrapAndSignFrame(frame, "t", 2_000, 0).createdAt)
    }

    @Test
    fun rejectsTamperedForeignSignedWrongKindAndOversizedEvents() {
        val event = codec.wrapAndSignFrame(frame, "om1-m-tag", 2_000, 1_000)
        val other = codec.wrapAndSignFrame(frame, "om1-m-tag", 2_000, 1_000)
        fun JsonObject.with(key: String, value: JsonPrimitive) = JsonObject(this + (key to value))

        // Each call breaks one property: content changed after signing, a signature taken from
        // another event, the id in upper-case hex, kind 1, and a size limit one byte under the
        // frame; every one must give null.
        assertNull(codec.verifyAndExtractFrame(event.copy(content = event.content.dropLast(1)).toJsonObject(), 480))
        assertNull(codec.verifyAndExtractFrame(event.copy(sig = other.sig).toJsonObject(), 480))
        assertNull(codec.verifyAndExtractFrame(event.copy(id = event.id.uppercase()).toJsonObject(), 480))
        assertNull(codec.verifyAndExtractFrame(event.toJsonObject().with("kind", JsonPrimitive(1)), 480))
        assertNull(codec.verifyAndExtractFrame(event.toJsonObject(), frame.size - 1))
    }

    @Test
    fun reqFiltersKindAndSortedTags() {
        // The set's tags come out sorted as a, b, next to kind 4949, since 5 and limit 200.
        assertEquals(
            """["REQ","s",{"kinds":[4949],"#t":["a","b"],"since":5,"limit":200}]""",
            codec.encodeReqMessage("s", setOf("b", "a"), 5),
        )
        // An object is not a relay message array, so parsing gives null.
        assertNull(codec.parseRelayMessage("{}"))
    }
}
