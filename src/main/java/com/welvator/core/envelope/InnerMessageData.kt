/*
 * Inner message: ids, sender and recipient keys, creation and expiry times in ms, signature, plus
 * optional chat or receipt payload.
 */
package com.welvator.core.envelope

import com.welvator.core.store.Bytes

data class InnerMessageData(
    val protocolVersion: Int,
    val msgId: Bytes,
    val senderEd25519Pk: Bytes,
    val senderX25519Pk: Bytes,
    val senderKeyId: Bytes,
    val recipientEd25519Pk: Bytes,
    val recipientKeyId: Bytes,
    val createdAtMs: Long,
    val expiresAtMs: Long,
    val signature: Bytes,
    val chat: TextChatData? = null,
    val receipt: DeliveryReceiptData? = null,
)
