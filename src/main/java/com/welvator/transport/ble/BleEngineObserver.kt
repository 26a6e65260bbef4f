package com.welvator.transport.ble

/**
 * Callback interface for communicating BLE radio events and state snapshots to an observer.
 */
interface BleEngineObserver {
    /**
     * Emitted whenever the radio delivers a complete inbound frame.
     */
    fun onFrameReceived(frame: BleRawInboundFrame)

    /**
     * Emitted whenever the engine state should be re-synced by the observer.
     */
    fun onStateSynced()
}
