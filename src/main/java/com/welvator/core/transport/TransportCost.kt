/*
 * Cost profile returned by Transport.estimatedCost(); isOneWay defaults to false when omitted.
 */
package com.welvator.core.transport

data class TransportCost(
    val latencyClass: LatencyClass,
    val batteryImpact: ImpactLevel,
    val privacyExposure: PrivacyExposure,
    val metered: Boolean,
    val isOneWay: Boolean = false,
)
