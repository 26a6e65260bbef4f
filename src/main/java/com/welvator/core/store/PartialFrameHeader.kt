package com.welvator.core.store

/**
 * Parsed cleartext header fields needed to track partial reassembly.
 * Captured from ANY arriving fragment.
 */
data class PartialFrameHeader(
    val version: Int,               // Protocol version
    val msgType: Int,               // Message type
    val immutableFlags: Int,        // Bit flags
    val fragTotal: Int,             // Total number of fragments for this msg_id
    val totalEncryptedLen: Int,     // Total encrypted byte length
    val relayExpirySec: Long,       // UNIX seconds
)
