package com.welvator.transport.nostr

import com.welvator.core.store.Bytes

import fr.acinq.secp256k1.Secp256k1

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import kotlin.text.Charsets

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Builds, signs, parses, and verifies NIP-01 relay frames for the WelvaTor Nostr bridge. */
class NostrEventCodec(
    secpProvider: () -> Secp256k1 = { Secp256k1.get() },
    private val random: SecureRandom = SecureRandom(),
) {
    // Lazy, so the provider is called only when a method first needs secp256k1.
    private val secp256k1 by lazy(secpProvider)

    /**
     * Wrap an enclosed OM1 [wireFrame] in a freshly signed kind `4949` event (NIP-01 §Events).
     *
     * The signing key is an ephemeral throwaway generated for this event and zeroed immediately after
     * signing completes. No persistent identity key is used.
     * The routing [routingTagValue] is emitted as a `["t", ...]` tag, and
     * [relayExpirySec] becomes an `expiration` tag. When [enableJitter] is set, `created_at` is
     * moved back by a random 0..300 seconds.
     */
    fun wrapAndSignFrame(
        wireFrame: ByteArray,
        routingTagValue: String,
        relayExpirySec: Long,
        nowWallSec: Long,
        enableJitter: Boolean = true,
    ): SignedNostrEvent {
        // Ephemeral throwaway key — zeroed immediately after signing.
        val throwawaySk = ByteArray(32)
        val throwawayAux = ByteArray(32)
        try {
            // Retry until the random bytes form a valid secp256k1 secret key.
            do {
                random.nextBytes(throwawaySk)
            } while (!secp256k1.secKeyVerify(throwawaySk))
            random.nextBytes(throwawayAux)

            // Drops the compressed key's prefix byte to get the 32-byte x-only key that BIP-340
            // signatures use.
            val pubkeyHex = Bytes
                .copyOf(secp256k1.pubKeyCompress(secp256k1.pubkeyCreate(throwawaySk)).copyOfRange(1, 33))
                .toHexLower()
            // nextInt(301) yields 0..300 inclusive.
            val jitterWindowSec = if (enableJitter) random.nextInt(MAX_CREATED_AT_JITTER_SEC + 1).toLong() else 0L
            // Clamped at zero so jitter never yields a negative timestamp, e.g. now 100 with
            // jitter 250 gives 0.
            val createdAt = maxOf(0L, nowWallSec - jitterWindowSec)
            val tags =
                listOf(
                    listOf("t", routingTagValue),
                    listOf("expiration", relayExpirySec.toString()),
                )
            // URL-safe Base64 without padding, matching the URL decoder in verifyAndExtractFrame.
            val content = Base64.getUrlEncoder().withoutPadding().encodeToString(wireFrame)
            val idBytes =
                computeEventId(
                    pubkeyHex = pubkeyHex,
                    createdAt = createdAt,
                    kind = WELVATOR_NOSTR_KIND,
                    tags = tags,
                    content = content,
                )
            val id = Bytes.copyOf(idBytes).toHexLower()
            // Signs the raw 32-byte id digest, not its hex text; throwawayAux is the BIP-340
            // auxiliary randomness.
            val sigBytes = secp256k1.signSchnorr(idBytes, throwawaySk, throwawayAux)
            val sig = Bytes.copyOf(sigBytes).toHexLower()

            return SignedNostrEvent(
                id = id,
                pubkey = pubkeyHex,
                createdAt = createdAt,
                kind = WELVATOR_NOSTR_KIND,
                tags = tags,
                content = content,
                sig = sig,
            )
        } finally {
            // Zeroing runs even when key generation or signing throws.
            throwawaySk.fill(0)
            throwawayAux.fill(0)
        }
    }

    /**
     * Parse a raw [eventJson] JsonObject, run full NIP-01 verification (SHA-256 event id → BIP-340 Schnorr),
     * and return the enclosed OM1 wire frame bytes.
     *
     * Returns null if parsing fails, the signature is invalid, or the decoded frame is empty or exceeds
     * [maxFrameBytes].
     */
    fun verifyAndExtractFrame(eventJson: JsonObject, maxFrameBytes: Int): ByteArray? {
        val event = parseSignedEvent(eventJson) ?: return null
        if (!verifySignedEvent(event)) return null
        // Invalid Base64 becomes null instead of throwing.
        val frame = runCatching { Base64.getUrlDecoder().decode(event.content) }.getOrNull() ?: return null
        if (frame.isEmpty()) return null
        if (frame.size > maxFrameBytes) return null
        return frame
    }

    // A missing field, a wrong JSON shape or a non-numeric created_at throws inside runCatching
    // and yields null.
    private fun parseSignedEvent(eventJson: JsonObject): SignedNostrEvent? = runCatching {
        // Any kind other than 4949 fails parsing, so the event is dropped.
        val kind = eventJson.getValue("kind").jsonPrimitive.intOrNull?.takeIf { it == WELVATOR_NOSTR_KIND }
            ?: error("Wrong kind")
        val id = eventJson.getValue("id").jsonPrimitive.content
        val pubkey = eventJson.getValue("pubkey").jsonPrimitive.content
        val createdAt = requireNotNull(eventJson.getValue("created_at").jsonPrimitive.longOrNull)
        val tags = eventJson.getValue("tags").jsonArray.map { tagElement ->
            tagElement.jsonArray.map { it.jsonPrimitive.content }
        }
        val content = eventJson.getValue("content").jsonPrimitive.content
        val sig = eventJson.getValue("sig").jsonPrimitive.content
        SignedNostrEvent(id, pubkey, createdAt, kind, tags, content, sig)
    }.getOrNull()

    private fun verifySignedEvent(event: SignedNostrEvent): Boolean {
        // Recompute NIP-01 event id so an inconsistent claimed id is rejected too.
        val idBytes = computeEventId(
            pubkeyHex = event.pubkey,
            createdAt = event.createdAt,
            kind = event.kind,
            tags = event.tags,
            content = event.content,
        )
        val recomputedIdHex = Bytes.copyOf(idBytes).toHexLower()
        // The claimed id is compared as lowercase hex, so an id sent in uppercase is rejected.
        if (recomputedIdHex != event.id) return false

        // Decode pubkey as x-only 32-byte key and signature as 64-byte Schnorr.
        val xOnlyPubkey = runCatching { Bytes.fromHex(event.pubkey).toByteArray() }.getOrNull() ?: return false
        val sigBytes = runCatching { Bytes.fromHex(event.sig).toByteArray() }.getOrNull() ?: return false
        // Hex of the wrong length is rejected here before it reaches verifySchnorr.
        if (xOnlyPubkey.size != 32 || sigBytes.size != 64) return false

        // BIP-340 Schnorr verification.
        return secp256k1.verifySchnorr(sigBytes, idBytes, xOnlyPubkey)
    }

    /** Encode a `["EVENT", <eventJson>]` outbound publish message. */
    fun encodeEventPublishMessage(event: SignedNostrEvent): String = buildJsonArray {
        add(JsonPrimitive("EVENT"))
        add(event.toJsonObject())
    }.toString()

    /**
     * Encode a `["REQ", <subscriptionId>, <filter>]` subscribe message.
     * Only subscribes to kind `4949` and filters on the `["t", ...]` routing tags.
     */
    fun encodeReqMessage(
        subscriptionId: String,
        routingTags: Set<String>,
        sinceEpochSec: Long,
        limit: Int = 200,
    ): String = buildJsonArray {
        add(JsonPrimitive("REQ"))
        add(JsonPrimitive(subscriptionId))
        add(
            buildJsonObject {
                put(
                    "kinds",
                    buildJsonArray {
                        add(JsonPrimitive(WELVATOR_NOSTR_KIND))
                    },
                )
                put(
                    "#t",
                    buildJsonArray {
                        // Sorted so the same tag set always produces the same REQ text.
                        routingTags.sorted().forEach { add(JsonPrimitive(it)) }
                    },
                )
                put("since", sinceEpochSec)
                put("limit", limit)
            },
        )
    }.toString()

    /** Encode a `["CLOSE", <subscriptionId>]` end-of-subscription message. */
    fun encodeCloseMessage(subscriptionId: String): String = buildJsonArray {
        add(JsonPrimitive("CLOSE"))
        add(JsonPrimitive(subscriptionId))
    }.toString()

    /** Parse any relay-to-client JSON array frame. */
    fun parseRelayMessage(text: String): JsonArray? = runCatching {
        Json.parseToJsonElement(text).jsonArray
    }.getOrNull()

    // NIP-01 event id: SHA-256 of the JSON-encoded [0, pubkey, created_at, kind, tags, content].
    private fun computeEventId(
        pubkeyHex: String,
        createdAt: Long,
        kind: Int,
        tags: List<List<String>>,
        content: String,
    ): ByteArray {
        val canonical = buildJsonArray {
            add(JsonPrimitive(0))
            add(JsonPrimitive(pubkeyHex))
            add(JsonPrimitive(createdAt))
            add(JsonPrimitive(kind))
            // Tag order and value order are kept as given, so they must match the signed event
            // exactly.
            add(buildJsonArray { tags.forEach { add(buildJsonArray { it.forEach { value -> add(JsonPrimitive(value)) } }) } })
            add(JsonPrimitive(content))
        }
        // The digest covers the compact UTF-8 JSON text exactly as serialized here.
        return MessageDigest.getInstance("SHA-256").digest(canonical.toString().toByteArray(Charsets.UTF_8))
    }

    companion object {
        /** Event kind carrying an enclosed OM1 frame. */
        const val WELVATOR_NOSTR_KIND: Int = 4949

        /** Routing tag value for the OM1 bridge. */
        const val BRIDGE_ROUTING_TAG: String = "om1-bridge"

        private const val MAX_CREATED_AT_JITTER_SEC = 300
    }
}
