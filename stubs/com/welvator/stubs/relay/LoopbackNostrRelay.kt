/*
 * Stand-in for a public Nostr relay (NIP-01), which cannot be reached here. A small relay on the
 * loopback interface only; the WebSocket server is Java-WebSocket (org.java-websocket). It keeps
 * every EVENT it accepts, sends it to every matching open subscription on every connection, answers
 * REQ (filters: kinds, #<letter> tags such as #t, since; limit) with the stored matches and EOSE, and
 * ends a subscription on CLOSE. Events whose NIP-40 `expiration` tag has passed are refused and no
 * longer served. The app reaches it only through NostrTransport's allowCleartextWsForTests and
 * relayUrlRewriterForTests hooks.
 */
package com.welvator.stubs.relay

import java.io.Closeable
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class LoopbackNostrRelay private constructor(
    address: InetSocketAddress,
    private val nowSec: () -> Long,
) : Closeable {
    private val started = CountDownLatch(1)
    private val lock = Any()
    private val events = mutableListOf<JsonObject>()
    private val subscriptions = mutableMapOf<WebSocket, MutableMap<String, List<JsonObject>>>()

    private val server = object : WebSocketServer(address) {
        override fun onStart() = started.countDown()
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
            synchronized(lock) { subscriptions[conn] = mutableMapOf() }
        }
        override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
            synchronized(lock) { subscriptions.remove(conn) }
        }
        override fun onMessage(conn: WebSocket, message: String) = handle(conn, message)
        override fun onError(conn: WebSocket?, ex: Exception) = Unit
    }

    /** The relay's `ws://` address on the loopback interface. */
    val url: String
        get() {
            val host = server.address.address.let { if (it is Inet6Address) "[${it.hostAddress}]" else it.hostAddress }
            return "ws://$host:${server.port}"
        }

    override fun close() = server.stop(1_000)

    private fun handle(conn: WebSocket, text: String) {
        val msg = runCatching { Json.parseToJsonElement(text).jsonArray }.getOrNull()
        val type = msg?.firstOrNull()?.let { runCatching { it.jsonPrimitive.content }.getOrNull() }
        synchronized(lock) {
            when {
                type == "EVENT" && msg.size >= 2 -> onEvent(conn, msg[1].jsonObject)
                type == "REQ" && msg.size >= 2 -> {
                    val subId = msg[1].jsonPrimitive.content
                    val filters = msg.drop(2).map { it.jsonObject }
                    subscriptions.getOrPut(conn) { mutableMapOf() }[subId] = filters
                    // The largest limit among the filters caps the merged result, and "newest"
                    // means last in insertion order. NIP-01 applies limit to each filter and
                    // orders by created_at.
                    val limit = filters.mapNotNull { it["limit"]?.jsonPrimitive?.intOrNull }.maxOrNull() ?: Int.MAX_VALUE
                    events.filter { e -> !isExpired(e) && filters.any { matches(it, e) } }
                        .takeLast(limit)
                        .forEach { conn.send(array("EVENT", subId, it)) }
                    conn.send(array("EOSE", subId))
                }
                type == "CLOSE" && msg.size >= 2 -> subscriptions[conn]?.remove(msg[1].jsonPrimitive.content)
                else -> conn.send(array("NOTICE", "unsupported message"))
            }
        }
    }

    private fun onEvent(conn: WebSocket, event: JsonObject) {
        val id = event["id"]?.jsonPrimitive?.content.orEmpty()
        when {
            isExpired(event) -> conn.send(array("OK", id, false, "invalid: event is expired"))
            events.any { it["id"]?.jsonPrimitive?.content == id } -> conn.send(array("OK", id, true, "duplicate:"))
            else -> {
                // A NIP-01 relay checks the event id and signature and replaces older replaceable
                // events. Here any unexpired event with a new id is stored as sent.
                events += event
                conn.send(array("OK", id, true, ""))
                for ((other, subs) in subscriptions) {
                    for ((subId, filters) in subs) {
                        if (filters.any { matches(it, event) }) other.send(array("EVENT", subId, event))
                    }
                }
            }
        }
    }

    /**
     * Filter keys other than kinds, since and single-letter tags, such as ids, authors and until,
     * fall to the else branch and match every event. NIP-01 relays apply them.
     */
    private fun matches(filter: JsonObject, event: JsonObject): Boolean = filter.entries.all { (key, value) ->
        when {
            key == "kinds" -> value.jsonArray.any { it.jsonPrimitive.content == event["kind"]?.jsonPrimitive?.content }
            key == "since" -> (event["created_at"]?.jsonPrimitive?.longOrNull ?: 0L) >= (value.jsonPrimitive.longOrNull ?: 0L)
            key.length == 2 && key[0] == '#' -> {
                val wanted = value.jsonArray.map { it.jsonPrimitive.content }.toSet()
                tagValues(event, key.substring(1)).any { it in wanted }
            }
            else -> true
        }
    }

    private fun tagValues(event: JsonObject, name: String): List<String> =
        (event["tags"] as? JsonArray).orEmpty().mapNotNull { tag ->
            val parts = tag.jsonArray.map { it.jsonPrimitive.content }
            parts.getOrNull(1)?.takeIf { parts[0] == name }
        }

    private fun isExpired(event: JsonObject): Boolean =
        tagValues(event, "expiration").firstOrNull()?.toLongOrNull()?.let { it <= nowSec() } ?: false

    private fun array(vararg items: Any): String = buildJsonArray {
        items.forEach { add(if (it is JsonElement) it else if (it is Boolean) JsonPrimitive(it) else JsonPrimitive(it.toString())) }
    }.toString()

    companion object {
        /** Starts a relay on a free loopback port and returns once it accepts connections. */
        fun start(nowSec: () -> Long = { System.currentTimeMillis() / 1000L }): LoopbackNostrRelay {
            val relay = LoopbackNostrRelay(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), nowSec)
            relay.server.isReuseAddr = true
            relay.server.start()
            check(relay.started.await(10, TimeUnit.SECONDS)) { "Loopback relay did not start" }
            return relay
        }
    }
}
