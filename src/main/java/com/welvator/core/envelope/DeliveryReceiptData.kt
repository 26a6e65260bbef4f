/*
 * Receipt acknowledging one message id, with its receive time in milliseconds.
 */
package com.welvator.core.envelope

import com.welvator.core.store.Bytes

data class DeliveryReceiptData(
    val ackedMsgId: Bytes,
    val receivedAtMs: Long,
)
