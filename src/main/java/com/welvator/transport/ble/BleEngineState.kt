package com.welvator.transport.ble

/**
 * Canonical execution states for the BLE engine.
 */
enum class BleEngineState {
    /**
     * Declaration order sets each state's ordinal, so reordering changes any ordinal-based
     * comparison.
     */
    STOPPED,

    STARTING,

    RUNNING,

    STOPPING,

    ERROR,
}
