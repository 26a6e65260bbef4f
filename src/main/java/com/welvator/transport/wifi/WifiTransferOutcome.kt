/*
 * Result of one send attempt, with chunk counts and an optional failure reason.
 */
package com.welvator.transport.wifi

data class WifiTransferOutcome(
    val completed: Boolean,
    val chunksSentThisAttempt: Int,
    val totalChunks: Int,
    val errorReason: String? = null
)
