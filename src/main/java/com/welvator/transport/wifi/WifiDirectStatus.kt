/*
 * Immutable snapshot of Wi-Fi Direct state: discovery, connection, group-owner role and address,
 * peers, and last status message.
 */
package com.welvator.transport.wifi

data class WifiDirectStatus(
    val discovering: Boolean = false,
    val connected: Boolean = false,
    val isGroupOwner: Boolean = false,
    val groupOwnerAddress: String? = null,
    val peers: List<WifiDirectPeer> = emptyList(),
    val lastMessage: String = "Idle"
)
