/*
 * Robolectric tests run two BleMeshTransport instances, each over its own AndroidBleRadioBridge on
 * one shadowed Bluetooth adapter, to check discovery, link setup, chunked frame delivery and the
 * reasons reported when the radio can't be used. The first test feeds a scan result in by hand. It
 * then wraps A's client GATT callback so that each client-side event also fires the matching
 * server-side event on B's GATT server, which stands in for the radio link between the two. The
 * second test walks the unavailability reason through missing permissions, a disabled adapter and
 * an adapter turned on by broadcast.
 */
package com.welvator.transport.ble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.welvator.core.transport.SendResult
import com.welvator.core.transport.TransportUnavailabilityReason
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleMeshTransportTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Both bridges in the first test share this one adapter shadow, so enabling it once serves A
     * and B alike.
     */
    private val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java)!!.adapter

    /**
     * Grants the scan, advertise and connect permissions on the application shadow; until this
     * runs, start reports PERMISSION_MISSING, as the second test shows.
     */
    private fun grantBluetooth() = shadowOf(app).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_ADVERTISE,
        Manifest.permission.BLUETOOTH_CONNECT,
    )

    /**
     * The registry's random bytes are a run of idByte, so a transport built with 1 gets an id of
     * all ones and one built with 2 gets all twos; this fixes which side has the lower id and so
     * opens the connection.
     */
    private fun transport(bridge: AndroidBleRadioBridge, idByte: Int) =
        BleMeshTransport(bridge, peerRegistry = BleEphemeralPeerRegistry(randomBytesProvider = { ByteArray(it) { idByte.toByte() } }))

    /**
     * A 300-byte frame sent by A must reach B's inbound flow intact after passing through B's
     * server as MTU-limited writes.
     */
    @Test
    fun frameSentByOneBridgeArrivesWholeOnTheOtherInMtuSizedChunks() = runBlocking {
        grantBluetooth()
        shadowOf(adapter).setEnabled(true)
        val bridgeA = AndroidBleRadioBridge(app)
        val bridgeB = AndroidBleRadioBridge(app)
        val a = transport(bridgeA, 1)
        val b = transport(bridgeB, 2)
        a.start()
        b.start()
        val deviceA = adapter.getRemoteDevice("00:11:22:33:44:01")
        val deviceB = adapter.getRemoteDevice("00:11:22:33:44:02")
        // This is non-null only after B's start has opened its radio; the service found here is
        // what A's client discovers and where A's writes land.
        val serverB = bridgeB.gattServer!!
        val serviceB = serverB.getService(BleMeshTransportModule.SERVICE_UUID)

        // B's advertisement (service 0xf1b0, service data = its id 02..02) reaches both scanners;
        // only A, whose id is lower, connects.
        val adv = byteArrayOf(3, 0x03, 0xb0.toByte(), 0xf1.toByte(), 11, 0x16, 0xb0.toByte(), 0xf1.toByte()) + ByteArray(8) { 2 }
        val result = ScanResult(deviceB, ScanRecord.parseFromBytes(adv), -50, 0L)
        // Every registered scan callback gets the same result; single() then checks that exactly
        // one GATT client was opened towards B.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(0, result) }
        val gatt = shadowOf(deviceB).bluetoothGatts.single()

        // The test plays the air between A's client and B's server, settling on MTU 64.
        val shadowGatt = shadowOf(gatt)
        // Registers B's service for discovery and lets the client subscribe to notifications on
        // the RX characteristic; both steps are needed before the client can finish its setup.
        shadowGatt.addDiscoverableService(serviceB)
        shadowGatt.allowCharacteristicNotification(serviceB.getCharacteristic(BleMeshTransportModule.RX_CHARACTERISTIC_UUID))
        val clientCallback = shadowGatt.gattCallback
        val serverCallback = shadowOf(serverB).gattServerCallback
        // Each override first raises the server-side counterpart on B and then forwards to the
        // transport's own client callback, so B learns of the connection, the MTU, the
        // subscription and each write before A's side goes on; the MTU is forced to 64 on both
        // sides, whatever was requested.
        shadowGatt.gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                shadowOf(serverB).notifyConnection(deviceA)
                clientCallback.onConnectionStateChange(g, status, newState)
            }
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
                serverCallback.onMtuChanged(deviceA, 64)
                clientCallback.onMtuChanged(g, 64, status)
            }
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = clientCallback.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                // Reports the client's descriptor write to B as a write request that carries the
                // notification-enable value.
                serverCallback.onDescriptorWriteRequest(deviceA, 1, d, false, false, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                clientCallback.onDescriptorWrite(g, d, status)
            }
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                @Suppress("DEPRECATION")
                shadowOf(serverB).notifyOnCharacteristicWriteRequest(deviceA, 2, c, false, true, 0, c.value)
                clientCallback.onCharacteristicWrite(g, c, status)
            }
        }
        // Reporting the connection starts the chain; the transport's follow-up steps on A run
        // through the wrapped callbacks above, so both asserts below hold only after the whole
        // handshake has passed.
        shadowGatt.notifyConnection(deviceB.address)
        assertEquals(TransportUnavailabilityReason.NONE, a.unavailabilityReason.value)
        assertEquals(1, b.connectedPeers.value.size)

        val frame = ByteArray(300) { it.toByte() }
        // UNDISPATCHED runs the coroutine up to its first suspension at once, so the collector is
        // already waiting on inboundFrames when send runs.
        val received = async(start = CoroutineStart.UNDISPATCHED) { b.inboundFrames.first() }
        assertEquals(SendResult.Sent, a.send(frame))
        assertArrayEquals(frame, withTimeout(5_000) { received.await() }.bytes)
        // 64 - 3 ATT - 4 link header = 57 bytes a chunk: 300 bytes take 6 writes.
        assertEquals(6, shadowOf(serverB).writtenBytes.size)
        a.stop()
        b.stop()
    }

    @Test
    fun missingPermissionsOrRadioOffGiveTheMatchingUnavailability() = runBlocking {
        val bridge = AndroidBleRadioBridge(app)
        val transport = transport(bridge, 1)
        transport.start()
        // No permissions have been granted yet, so the first start reports PERMISSION_MISSING.
        assertEquals(TransportUnavailabilityReason.PERMISSION_MISSING, transport.unavailabilityReason.value)
        transport.stop()

        grantBluetooth()
        shadowOf(adapter).setEnabled(false)
        // Permissions are now granted but the adapter is off, so the reason moves on to
        // RADIO_DISABLED.
        transport.start()
        assertEquals(TransportUnavailabilityReason.RADIO_DISABLED, transport.unavailabilityReason.value)

        // Bluetooth turned on: the bridge reports it, and the next refresh opens the radio.
        shadowOf(adapter).setEnabled(true)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        // Idling the main looper delivers the broadcast to the bridge's receiver; the reason turns
        // to NO_PEERS before any refresh is called.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TransportUnavailabilityReason.NO_PEERS, transport.unavailabilityReason.value)
        // The assertion after the refresh checks that the bridge has opened its GATT server.
        transport.refreshRadioIfNeeded()
        assertNotNull(bridge.gattServer)
        transport.stop()
    }
}
