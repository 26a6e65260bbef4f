package com.welvator.transport.lora

import com.welvator.core.compact.LoraRegionProfile

/**
 * Regulatory region the Meshtastic node transmits in; UNSET keeps the LoRa transport unavailable.
 */
enum class LoraRegion(val profile: LoraRegionProfile?) {
    UNSET(null),
    IN_865(LoraRegionProfile.IN_865),
    EU_868(LoraRegionProfile.EU_868),
    US_915(LoraRegionProfile.US_915);

    /** Share of each hour the region lets a node transmit; 0 while UNSET. */
    val dutyCycleCapPercent: Float
        get() = profile?.maxDutyCyclePercent?.toFloat() ?: 0f
}
