/*
 * Holds one constant, the identifier string for this transport.
 */
package com.welvator.transport.nostr

object NostrTransportModule {
    const val TRANSPORT_ID: String = "internet-nostr"
}
