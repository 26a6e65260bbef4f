/*
 * Holds the result of packing: codec, stored length, bucket size and padded bytes.
 */
package com.welvator.core.envelope

data class PackedPlaintextContainer(
    val codecId: Int,
    val dataLen: Int,
    val bucketSize: Int,
    val containerBytes: ByteArray
)
