/*
 * Runs the BLE spike controller end to end against Robolectric's Bluetooth shadows: scan, connect,
 * service discovery, a written ping and its echo. The test grants the API 35 permissions, hands a
 * scan result to the callback the controller registered, and builds the peer's GATT service by
 * hand so that discovery can find it. It then plays the echo by injecting the written bytes back
 * as a change on the RX characteristic and checks the log line.
 */
package com.welvator.app.spike

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleSpikeControllerTest {
    @Test
    fun pingFrameIsWrittenAndItsEchoLoggedWithRoundTripTime() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(*BleSpikeConfig.requiredPermissionsForApi(35).toTypedArray())
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val controller = BleSpikeController(app)
        controller.startFilteredScan()
        val peer = adapter.getRemoteDevice("00:11:22:33:44:03")
        val adv = byteArrayOf(3, 0x03, 0xc0.toByte(), 0xf1.toByte())
        // single() asserts that startFilteredScan registered exactly one scan callback; the result
        // is delivered straight into it with rssi -40 and timestamp 0.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
            .onScanResult(0, ScanResult(peer, ScanRecord.parseFromBytes(adv), -40, 0L))
        // Connecting creates the BluetoothGatt that the shadow later exposes as the single entry
        // of bluetoothGatts.
        controller.connectToPeer(peer.address)

        // The peer's echo service, as its own controller opens it.
        val rx = BluetoothGattCharacteristic(BleSpikeConfig.SPIKE_RX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        // The CCCD descriptor on rx is the one a client writes to switch notifications on.
        rx.addDescriptor(BluetoothGattDescriptor(BleSpikeConfig.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(BleSpikeConfig.SPIKE_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(BleSpikeConfig.SPIKE_TX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
        service.addCharacteristic(rx)
        val gatt = shadowOf(peer).bluetoothGatts.single()
        val shadowGatt = shadowOf(gatt)
        shadowGatt.addDiscoverableService(service)
        // Lets the controller enable notifications on rx through the shadow.
        shadowGatt.allowCharacteristicNotification(rx)
        // Reports the link as up; the assertion below reads this back as connectedPeerAddress.
        shadowGatt.notifyConnection(peer.address)
        assertEquals(peer.address, controller.state.value.connectedPeerAddress)

        // 100 is the frame size in bytes, and as the first ping this frame carries sequence number
        // 1.
        controller.sendRawPing(100)
        val sent = shadowGatt.latestWrittenBytes
        assertEquals(100, sent.size)
        assertEquals(1, BleSpikeConfig.parseTestFrameSequence(sent))
        // An all-zero buffer of the same size is not taken as a test frame, so parsing checks more
        // than the length.
        assertNull(BleSpikeConfig.parseTestFrameSequence(ByteArray(100)))

        // Echoing the exact written bytes lets the controller match sequence 1; logs.first() is
        // read because the echo entry must be the newest line.
        shadowGatt.gattCallback.onCharacteristicChanged(gatt, rx, sent)
        assertEquals(true, controller.state.value.logs.first().endsWith("ECHO RX seq=1 size=100B rttMs=0"))
    }
}
