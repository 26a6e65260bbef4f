package com.welvator.core.routing

/**
 * Bounds on the bridge: battery floor when unplugged, frame rate, burst,
 * frame size and hourly byte volume.
 */
data class BridgePolicyLimits(
    val minBatteryPercentWhenUnplugged: Int = 20,
    val maxBridgedFramesPerMinute: Int = 10,
    val maxBridgedBurst: Int = 20,
    val maxBridgedFrameBytes: Int = 480,
    val maxBridgedBytesPerHour: Long = 512L * 1024L,
)
