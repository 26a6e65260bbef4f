/*
 * Turns battery percentage, charging state and a low-power preference into one of four tiers, each
 * with fixed BLE scan window and interval values plus bridging and relay flags. evaluate clamps
 * the percentage, then tests its cases in order, and the first match wins; the object keeps no
 * state.
 */
package com.welvator.app.service

/**
 * Maps phone battery state to BLE scan aggressiveness and bridging policy.
 */
object BatteryDutyCyclePolicy {

    /**
     * Strict bound, so exactly 10% unplugged is not critical.
     */
    const val CRITICAL_BATTERY_PERCENT = 10
    const val BRIDGE_MIN_BATTERY_PERCENT = 20

    /**
     * @param userLowPowerPreference When true, [DutyCycleTier.PERFORMANCE] and [DutyCycleTier.BALANCED] are never chosen.
     */
    fun evaluate(
        batteryPercent: Int,
        isCharging: Boolean,
        userLowPowerPreference: Boolean = false,
    ): BatteryDutyCycleDecision {
        // Clamping treats -5 as 0 and 150 as 100.
        val pct = batteryPercent.coerceIn(0, 100)

        return when {
            isCharging && !userLowPowerPreference -> {
                // Phone on wall power — deepest engagement in the mesh.
                BatteryDutyCycleDecision(
                    tier = DutyCycleTier.PERFORMANCE,
                    bleScanWindowMs = 5_000L,
                    bleScanIntervalMs = 10_000L,
                    allowThirdPartyBridging = true,
                    allowBackgroundRelay = true,
                )
            }
            // Charging never reaches this branch, so a charging phone at 5% with the low-power
            // preference falls through to POWER_SAVER.
            pct < CRITICAL_BATTERY_PERCENT && !isCharging -> {
                BatteryDutyCycleDecision(
                    tier = DutyCycleTier.CRITICAL_CONSERVE,
                    bleScanWindowMs = 1_500L,
                    bleScanIntervalMs = 60_000L,
                    allowThirdPartyBridging = false,
                    allowBackgroundRelay = false,
                )
            }
            pct >= BRIDGE_MIN_BATTERY_PERCENT && !userLowPowerPreference -> {
                BatteryDutyCycleDecision(
                    tier = DutyCycleTier.BALANCED,
                    bleScanWindowMs = 3_000L,
                    bleScanIntervalMs = 15_000L,
                    allowThirdPartyBridging = true,
                    allowBackgroundRelay = true,
                )
            }
            else -> {
                // Reached at 10–19% unplugged (15%: not below 10, not at least 20) or when the
                // low-power preference blocks higher tiers; bridging then follows charging.
                BatteryDutyCycleDecision(
                    tier = DutyCycleTier.POWER_SAVER,
                    bleScanWindowMs = 2_000L,
                    bleScanIntervalMs = 30_000L,
                    allowThirdPartyBridging = isCharging,
                    allowBackgroundRelay = true,
                )
            }
        }
    }
}
