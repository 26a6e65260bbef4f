/*
 * Records a verified delivery receipt, then marks the acknowledged stored message as
 * delivery-confirmed.
 */
package com.welvator.app.data.store

import com.welvator.app.data.db.DeliveredMarkerEntity
import com.welvator.core.service.TransportKind
import com.welvator.core.store.Bytes

suspend fun commitVerifiedReceiptInTransaction(
    receiptMsgId: Bytes,
    receiptExpiresAtMs: Long,
    ackedMsgId: Bytes,
    receiptSenderEd25519Pk: Bytes,
    deliveredAtMs: Long,
    viaTransport: TransportKind,
    store: RoomMessageStore,
): Boolean {
    val receiptHex = receiptMsgId.toHexLower()
    // The receipt's own marker and partial cleanup happen before any check, so they persist even
    // when the method later returns false.
    store.dao.upsertDeliveredMarker(
        DeliveredMarkerEntity(
            msgIdHex = receiptHex,
            expiresAtMs = receiptExpiresAtMs,
        )
    )
    store.dao.deletePartialFragments(receiptHex)
    store.dao.deletePartialMeta(receiptHex)

    val ackedHex = ackedMsgId.toHexLower()
    val original = store.dao.getById(ackedHex) ?: return false
    // Only the original peer may confirm delivery.
    if (original.peerEd25519Hex != receiptSenderEd25519Pk.toHexLower()) return false
    // A repeat receipt for an already confirmed message returns false without appending another
    // transport.
    if (original.deliveryStatus == "DELIVERED_CONFIRMED") return false

    // For example, two parsed transports plus viaTransport give a three-entry list, re-encoded
    // into the CSV column alongside the new status and delivery time.
    val newHops = parseTransportsCsv(original.transportsUsedCsv) + viaTransport
    store.dao.upsert(
        original.copy(
            deliveryStatus = "DELIVERED_CONFIRMED",
            savedAtMs = deliveredAtMs,
            transportsUsedCsv = encodeTransportsCsv(newHops),
        )
    )
    return true
}
