package com.welvator.core.routing

import com.welvator.core.service.InternetMode
import com.welvator.core.transport.ImpactLevel
import com.welvator.core.transport.LatencyClass
import com.welvator.core.transport.PrivacyExposure
import com.welvator.core.transport.Transport
import com.welvator.core.transport.TransportCategory

/**
 * Picks candidate transports for a message by cost and mode.
 */
object CostBasedTransportSelector {

    /**
     * @param transports candidate transports; unavailable ones are dropped
     * @param internetMode whether internet transports may be used
     * @param urgent if true, all eligible transports are returned, otherwise only the best one
     * @param isRelayedThirdParty if true, internet transports are denied in OWN_MESSAGES mode
     */
    fun selectTransports(
        transports: List<Transport>,
        internetMode: InternetMode,
        urgent: Boolean,
        isRelayedThirdParty: Boolean = false,
    ): List<Transport> {
        val eligible = transports.filter { t ->
            if (!t.isAvailable.value) return@filter false

            // Only INTERNET transports are gated by mode; every other category passes once it is
            // available.
            when (t.category) {
                TransportCategory.INTERNET -> when (internetMode) {
                    InternetMode.OFF -> false
                    // Relayed third-party traffic may use internet only in BRIDGE mode.
                    InternetMode.OWN_MESSAGES -> !isRelayedThirdParty
                    InternetMode.BRIDGE -> true
                }
                else -> true
            }
        }.sortedBy { t ->
            // Sort ascending: lower score is better
            scoreCost(t)
        }

        // With nothing eligible, both branches return an empty list. sortedBy is stable, so equal
        // scores keep input order and take(1) picks the earliest.
        return if (urgent) {
            eligible // For urgent messages, allow all eligible transports
        } else {
            // Otherwise restrict to lowest score (best path only)
            eligible.take(1)
        }
    }

    /**
     * Compute a cost score for transport selection (lower is better).
     * Higher penalties for privacy exposure, higher battery impact, slower latency
     * and metered links.
     */
    fun scoreCost(transport: Transport): Int {
        val cost = transport.estimatedCost()
        
        // Range is 0..145: a local-proximity, low-impact, fast, unmetered link scores 0; a
        // non-local, high-impact, delayed, metered one scores 50+35+40+20 = 145.
        var score = 0
        
        // Privacy exposure (highest weight)
        score += when (cost.privacyExposure) {
            // Every exposure other than LOCAL_PROXIMITY gets the same flat penalty.
            PrivacyExposure.LOCAL_PROXIMITY -> 0
            else -> 50
        }
        
        // Battery impact (medium weight)
        score += when (cost.batteryImpact) {
            ImpactLevel.LOW -> 0
            ImpactLevel.MEDIUM -> 15
            ImpactLevel.HIGH -> 35
        }
        
        // Latency (medium weight)
        score += when (cost.latencyClass) {
            LatencyClass.FAST -> 0
            LatencyClass.MEDIUM -> 10
            LatencyClass.SLOW -> 25
            LatencyClass.DELAYED -> 40
        }
        
        // Metered penalty
        score += if (cost.metered) 20 else 0
        
        return score
    }
}
