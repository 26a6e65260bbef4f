/*
 * Decides whether a given transport may carry a large chunked transfer.
 */
package com.welvator.core.chunking

import com.welvator.core.service.InternetMode
import com.welvator.core.service.TransportKind

object LargeTransferPolicy {
    fun isEligibleForLargeTransfer(
        transport: TransportKind,
        internetMode: InternetMode,
        isSatelliteSlowLink: Boolean = false,
    ): Boolean {
        return when (transport) {
            TransportKind.WIFI -> true
            // Nostr qualifies only when internet mode isn't OFF and the link isn't a slow
            // satellite link; all other transports get false.
            TransportKind.INTERNET_NOSTR -> internetMode != InternetMode.OFF && !isSatelliteSlowLink
            else -> false
        }
    }
}
