/*
 * Pairs a codec id with payload bytes; the generated equals compares the array by reference, not
 * content.
 */
package com.welvator.core.envelope

data class UnpackedPlaintextContainer(
    val codecId: Int,
    val protoBytes: ByteArray,
)
