/*
 * Header fields and deduplicated frames taken from an imported, signature-checked container.
 */
package com.welvator.core.bundle

import com.welvator.core.store.Bytes

data class OmbBundle(
    val version: Int,
    val createdAtMs: Long,
    val expiresAtMs: Long,
    val exporterEd25519Pk: Bytes,
    val frames: List<Bytes>,
)
