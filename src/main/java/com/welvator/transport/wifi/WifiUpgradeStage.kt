package com.welvator.transport.wifi

/**
 * Lifecycle of a single BLE->Wi-Fi upgrade attempt.
 */
enum class WifiUpgradeStage {
    IDLE,
    /** BLE upgrade negotiation is in progress. */
    NEGOTIATING_BLE_UPGRADE,
    /** Wi-Fi link established. */
    CONNECTED,
    /** Chunks are being received. */
    TRANSFERRING,
    /**
     * Set once every chunk index of the manifest has been received.
     */
    COMPLETED,
    FAILED
}
