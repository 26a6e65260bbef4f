/*
 * Holds one indexed fragment of a message's frame bytes, validated when constructed.
 */
package com.welvator.core.store

data class StoredWireFragment(
    val msgId: Bytes,
    val fragIndex: Int,
    val fragTotal: Int,
    val frameBytes: Bytes,
) {
    init {
        require(fragTotal >= 1) { "fragTotal must be >= 1" }
        // With fragTotal 3, fragIndex 0 to 2 passes; 3 or -1 throws IllegalArgumentException.
        require(fragIndex in 0 until fragTotal) { "fragIndex must be in 0 until fragTotal" }
        require(!frameBytes.isEmpty()) { "frameBytes must not be empty" }
    }
}
