/*
 * Copies each emitted identity summary, null included, into the service's _localIdentity value,
 * replacing the previous one.
 */
package com.welvator.app

import com.welvator.core.service.IdentitySummary
import kotlinx.coroutines.flow.FlowCollector

internal class LocalIdentityCollector(val service: AndroidWelvaTorService) : FlowCollector<IdentitySummary?> {
    override suspend fun emit(value: IdentitySummary?) {
        service._localIdentity.value = value
    }
}
