/*
 * Lists the LoRa regions. Each has a code, a band label, a duty-cycle percent that allowsAirtime
 * turns into an hourly budget, and a packet cap tied to LORA_MAX_FRAME_BYTES.
 */
package com.welvator.core.compact

enum class LoraRegionProfile(
    val regionCode: String,
    val frequencyBandMhz: String,
    val maxDutyCyclePercent: Double,
    val maxPacketBytes: Int
) {
    IN_865(
        regionCode = "IN",
        frequencyBandMhz = "865-867 MHz",
        maxDutyCyclePercent = 1.0,
        maxPacketBytes = LoraNarrowLinkProfile.LORA_MAX_FRAME_BYTES
    ),
    EU_868(
        regionCode = "EU_868",
        frequencyBandMhz = "868 MHz",
        maxDutyCyclePercent = 1.0,
        maxPacketBytes = LoraNarrowLinkProfile.LORA_MAX_FRAME_BYTES
    ),
    /**
     * Its 10.0% duty cycle gives ten times the hourly airtime of the 1.0% regions.
     */
    US_915(
        regionCode = "US",
        frequencyBandMhz = "902-928 MHz",
        maxDutyCyclePercent = 10.0,
        maxPacketBytes = LoraNarrowLinkProfile.LORA_MAX_FRAME_BYTES
    )
}
