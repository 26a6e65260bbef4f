/*
 * Pairs the message type, ttl and codec id with the inner message.
 */
package com.welvator.core.envelope

data class OpenedEnvelope(
    val msgType: Int,
    val ttl: Int,
    val codecId: Int,
    val inner: InnerMessageData,
)
