/*
 * Carries one parsed wire frame: its header, lengths, extension and fragment bytes, relay-only
 * flag and raw bytes.
 */
package com.welvator.core.envelope

import com.welvator.core.store.Bytes

data class ParsedWireFrame(
    val header: WireHeader,
    val payloadLen: Int,
    val totalEncryptedLen: Int,
    val headerExt: Bytes,
    val fragPayload: Bytes,
    val forwardCompatRelayOnly: Boolean,
    val rawBytes: Bytes
)
