/*
 * Holds a signed event's fields and turns them into a kotlinx JSON object with one key per field.
 */
package com.welvator.transport.nostr

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

data class SignedNostrEvent(
    val id: String,
    val pubkey: String,
    val createdAt: Long,
    val kind: Int,
    val tags: List<List<String>>,
    val content: String,
    val sig: String
) {
    fun toJsonObject(): JsonObject =
        buildJsonObject {
            put("id", id)
            put("pubkey", pubkey)
            // The property createdAt is written under the snake_case key created_at.
            put("created_at", createdAt)
            put("kind", kind)
            // Each tag becomes a nested JSON array of strings, keeping both the tag order and the
            // element order.
            putJsonArray("tags") {
                tags.forEach { tag ->
                    add(
                        buildJsonArray {
                            tag.forEach { add(JsonPrimitive(it)) }
                        }
                    )
                }
            }
            put("content", content)
            // The id and sig are copied as given and are not computed or checked here.
            put("sig", sig)
        }
}
