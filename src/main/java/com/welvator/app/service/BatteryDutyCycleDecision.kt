package com.welvator.app.service

/**
 * Scan + bridging parameters derived from [BatteryDutyCyclePolicy].
 */
data class BatteryDutyCycleDecision(
    val tier: DutyCycleTier,
    val bleScanWindowMs: Long,
    val bleScanIntervalMs: Long,
    val allowThirdPartyBridging: Boolean,
    val allowBackgroundRelay: Boolean,
)
