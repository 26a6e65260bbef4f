package com.welvator.transport.ble

/**
 * Platform BLE radio bridge. Moves opaque chunks between the transport and the
 * platform radio; inbound chunks arrive on [BleRadioEventListener.onChunkReceived].
 */
interface BleRadioBridge {

    /** Starts the radio using [ephemeralAdvertisingId], reporting events to [listener]. */
    fun startRadio(
        ephemeralAdvertisingId: ByteArray,
        listener: BleRadioEventListener,
    ): BleRadioStartResult

    /** Optional hook to refresh discovery; does nothing by default. */
    fun refreshDiscoveryIfIdle() {}

    /** Stops the radio. */
    fun stopRadio()

    /** Writes one chunk to [peerToken]; returns whether the write succeeded. */
    suspend fun writeChunk(peerToken: String, chunkBytes: ByteArray): Boolean
}
