package com.welvator.transport.ble

import java.util.UUID

/** BLE GATT UUIDs and constants for the mesh transport. */
object BleMeshTransportModule {

    /** Primary GATT service for mesh envelope chunks. */
    val SERVICE_UUID: UUID = UUID.fromString("0000f1b0-0000-1000-8000-00805f9b34fb")

    /** TX characteristic. */
    val TX_CHARACTERISTIC_UUID: UUID = UUID.fromString("0000f1b1-0000-1000-8000-00805f9b34fb")

    /** RX characteristic. */
    val RX_CHARACTERISTIC_UUID: UUID = UUID.fromString("0000f1b2-0000-1000-8000-00805f9b34fb")

    /** Client Characteristic Configuration Descriptor for RX notify. */
    val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /** Default maximum payload size in bytes. */
    const val DEFAULT_MAX_PAYLOAD_BYTES: Int = 480

    /** Stable identifier of this transport. */
    const val TRANSPORT_ID: String = "ble"
}
