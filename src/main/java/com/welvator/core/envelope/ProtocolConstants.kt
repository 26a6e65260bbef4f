package com.welvator.core.envelope

object ProtocolConstants {
    /** Plaintext container sizes, ascending; the largest holds 4091 raw bytes plus the 5-byte header. */
    val PADDING_BUCKETS: List<Int> = listOf(256, 512, 1024, 2048, 4096)

    /** Encrypted blob sizes: each bucket plus recipient tag (8), ephemeral key (32) and AEAD tag (16). */
    val VALID_BLOB_LENS: Set<Int> = PADDING_BUCKETS.map { it + 56 }.toSet()
}
