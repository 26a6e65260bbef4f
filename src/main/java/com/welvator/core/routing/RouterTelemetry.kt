/*
 * Holds router counters that default to zero; import reports subtract two snapshots.
 */
package com.welvator.core.routing

data class RouterTelemetry(
    val conflictingFragmentsDetected: Int = 0,
    val duplicateFragmentsDropped: Int = 0,
    val framesRelayed: Int = 0,
    val messagesDelivered: Int = 0,
    val receiptsVerified: Int = 0
)
