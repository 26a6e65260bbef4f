/*
 * Copies each internet-consent state from a flow into the owning service's _internetConsent value.
 */
package com.welvator.app

import com.welvator.core.service.InternetConsentState
import kotlinx.coroutines.flow.FlowCollector

internal class InternetConsentCollector(
    private val owner: AndroidWelvaTorService,
) : FlowCollector<InternetConsentState> {
    override suspend fun emit(value: InternetConsentState) {
        // Each emission overwrites the previous value, with no filtering or buffering.
        owner._internetConsent.value = value
    }
}
