/*
 * Receives peer connection, MTU, inbound chunk and radio or permission changes that the platform
 * radio reports to the listener given to startRadio.
 */
package com.welvator.transport.ble

/** Callbacks from the platform radio layer. */
interface BleRadioEventListener {

    fun onPeerConnected(peerToken: String, negotiatedMtu: Int)

    fun onPeerDisconnected(peerToken: String)

    fun onPeerMtuUpdated(peerToken: String, negotiatedMtu: Int)

    fun onChunkReceived(peerToken: String, chunkBytes: ByteArray)

    fun onRadioStateChanged(radioEnabled: Boolean, permissionsGranted: Boolean)
}
