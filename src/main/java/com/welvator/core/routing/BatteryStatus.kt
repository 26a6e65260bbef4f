package com.welvator.core.routing

/** Minimal battery snapshot. */
data class BatteryStatus(val percent: Int = 100, val isCharging: Boolean = true)
