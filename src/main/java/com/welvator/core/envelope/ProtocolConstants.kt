package com.welvator.core.envelope

object ProtocolConstants {
    /**
     * Plaintext container sizes, ascending. With the 56 bytes sealing adds, the smallest gives a
     * 376-byte blob, one 408-byte frame that the satellite slow link carries (a short message or a
     * delivery receipt); the others fill whole 448-byte fragments (2, 4 and 10); the largest holds
     * 4091 raw bytes plus the 5-byte header.
     */
    val PADDING_BUCKETS: List<Int> = listOf(320, 840, 1736, 4424)

    /** Encrypted blob sizes: each bucket plus recipient tag (8), ephemeral key (32) and AEAD tag (16). */
    val VALID_BLOB_LENS: Set<Int> = PADDING_BUCKETS.map { it + 56 }.toSet()
}
