/*
 * Copies each mesh status from a flow into the owning service's _meshStatus value.
 */
package com.welvator.app

import com.welvator.core.service.MeshStatus
import kotlinx.coroutines.flow.FlowCollector

internal class MeshStatusCollector(
    private val owner: AndroidWelvaTorService,
) : FlowCollector<MeshStatus> {
    override suspend fun emit(value: MeshStatus) {
        // The latest emission wins and overwrites any earlier status.
        owner._meshStatus.value = value
    }
}
