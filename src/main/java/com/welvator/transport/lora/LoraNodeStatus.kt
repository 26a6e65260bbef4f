/*
 * Holds a snapshot of the paired LoRa node's link medium, region and signal and utilization
 * readings, and derives a warning flag when airtime use nears the region's duty-cycle cap.
 */
package com.welvator.transport.lora

data class LoraNodeStatus(
    val pairedNodeName: String? = null,
    val linkMedium: LoraLinkMedium = LoraLinkMedium.NONE,
    val region: LoraRegion = LoraRegion.UNSET,
    val rssiDbm: Int? = null,
    val snrDb: Float? = null,
    val channelUtilizationPercent: Float = 0f,
    val airtimeUtilizationPercent: Float = 0f,
) {
    /** Advisory when utilization approaches the regional duty-cycle cap. */
    val isAirtimeWarningActive: Boolean
        get() {
            if (region == LoraRegion.UNSET) return false
            val cap = region.dutyCycleCapPercent
            // The warning starts at 80% of the cap; for example, a 1% cap warns from 0.8% airtime
            // onward.
            return airtimeUtilizationPercent >= cap * AIRTIME_WARNING_RATIO
        }

    companion object {
        private const val AIRTIME_WARNING_RATIO = 0.8f
    }
}
