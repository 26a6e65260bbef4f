/*
 * Counts, per peer key, outbound messages whose delivery status is pending, and emits the counts
 * as a map for each batch.
 */
package com.welvator.app.data.store

import com.welvator.app.data.db.MessageEntity
import com.welvator.core.store.Bytes
import kotlinx.coroutines.flow.FlowCollector

class PendingCountsMapCollector(
    private val collector: FlowCollector<Map<Bytes, Int>>,
) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(value: List<MessageEntity>) {
        // Peers with no pending rows are absent from the map rather than mapped to zero.
        collector.emit(
            value
                .filter { it.direction == "OUTBOUND" && it.deliveryStatus in RoomMessageStore.PENDING_STATUS_NAMES }
                .groupingBy { Bytes.fromHex(it.peerEd25519Hex) }
                .eachCount(),
        )
    }
}
