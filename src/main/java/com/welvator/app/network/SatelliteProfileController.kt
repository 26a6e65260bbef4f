/*
 * Works out the transport limits for the current link and publishes them as a StateFlow.
 * evaluate() picks slow-link or standard limits from the profile mode and the OS satellite hint,
 * and applies the internet mode. Its defaults come from the last published policy, so a caller can
 * pass only a new internet mode and keep the earlier profile choice. detectOsSatelliteTransport()
 * only probes the active network; callers feed its result into evaluate().
 */
package com.welvator.app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.welvator.core.service.InternetMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SatelliteProfileController {
    private val _policy = MutableStateFlow(SatelliteLinkPolicy())
    val policy: StateFlow<SatelliteLinkPolicy> = _policy.asStateFlow()

    /**
     * Example: AUTO_OS with a satellite hint and BRIDGE mode gives a slow link with 256-byte
     * messages, a 90,000 ms timeout, bridgeAllowed false and internetTransmissionPermitted true.
     * FORCE_STANDARD ignores the hint.
     */
    fun evaluate(
        internetMode: InternetMode,
        profileMode: ConnectivityProfileMode = _policy.value.profileMode,
        osDetectedSatellite: Boolean = _policy.value.osDetectedSatellite,
    ): SatelliteLinkPolicy {
        val slowLinkActive = when (profileMode) {
            ConnectivityProfileMode.AUTO_OS -> osDetectedSatellite
            ConnectivityProfileMode.FORCE_SATELLITE_SLOW_LINK -> true
            ConnectivityProfileMode.FORCE_STANDARD -> false
        }
        val next = SatelliteLinkPolicy(
            profileMode = profileMode,
            osDetectedSatellite = osDetectedSatellite,
            isSlowLinkActive = slowLinkActive,
            maxMessageBytes = if (slowLinkActive) SatelliteLinkPolicy.SATELLITE_TINY_MESSAGE_BYTES
            else SatelliteLinkPolicy.STANDARD_MAX_MESSAGE_BYTES,
            requestTimeoutMs = if (slowLinkActive) SatelliteLinkPolicy.SATELLITE_EXTENDED_TIMEOUT_MS
            else SatelliteLinkPolicy.STANDARD_TIMEOUT_MS,
            bridgeAllowed = internetMode == InternetMode.BRIDGE && !slowLinkActive,
            largeTransfersAllowed = !slowLinkActive,
            internetTransmissionPermitted = internetMode != InternetMode.OFF,
        )
        // The same object is published and returned, so collectors and the caller see identical
        // limits.
        _policy.value = next
        return next
    }

    companion object {
        fun detectOsSatelliteTransport(context: Context): Boolean {
            // TRANSPORT_SATELLITE is only checked on API 35 and up; older devices always report
            // false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return false
            val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
            // With no active network or no capabilities for it, no satellite link is assumed.
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_SATELLITE)
        }
    }
}
