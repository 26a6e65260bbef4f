/*
 * Holds import counts; every field except validatedFrames is a router telemetry delta.
 */
package com.welvator.core.routing

data class OmbImportReport(
    val validatedFrames: Int,
    val newlyDeliveredMessages: Int,
    val newlyVerifiedReceipts: Int,
    val framesRelayed: Int,
    val duplicatesDropped: Int
)
