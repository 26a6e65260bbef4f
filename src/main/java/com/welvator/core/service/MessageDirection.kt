/*
 * Tells whether a chat message was sent by the local side or received.
 */
package com.welvator.core.service

public enum class MessageDirection {
    OUTBOUND,
    INBOUND
}
