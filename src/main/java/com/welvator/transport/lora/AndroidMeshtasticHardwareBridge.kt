/*
 * Bridges the app to a Meshtastic radio over either a BLE GATT link or a USB bulk link, encoding
 * outgoing encrypted packets with MeshtasticProtobufCodec and publishing decoded inbound private
 * payloads on a shared flow. Connecting stores the GATT or USB handles in volatile fields, and the
 * BLE characteristics are filled in later by the GATT callback once services are discovered.
 * Sending uses BLE whenever its characteristic and permission are present and otherwise falls back
 * to USB. BLE inbound data is driven by notifications: a FROMNUM notification triggers a FROMRADIO
 * read, whose result is decoded and emitted. USB inbound data is pulled: the caller must call
 * pollUsbInboundOnce repeatedly.
 */
package com.welvator.transport.lora

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Android-native Meshtastic bridge supporting BLE and USB OTG modems.
 */
class AndroidMeshtasticHardwareBridge(context: Context) : MeshtasticLinkBridge {

    private val appContext: Context = context.applicationContext

    /**
     * Null when the system offers no USB service; the USB methods then return an empty list, false
     * or null.
     */
    private val usbManager: UsbManager? = appContext.getSystemService(Context.USB_SERVICE) as? UsbManager

    /**
     * With no replay and 64 extra slots, tryEmit succeeds without suspending until 64 packets sit
     * unconsumed by a subscriber; after that it returns false and the packet is lost. With no
     * subscribers, packets are dropped.
     */
    private val _inboundPrivatePackets = MutableSharedFlow<ByteArray>(extraBufferCapacity = 64)

    val inboundPrivatePackets: SharedFlow<ByteArray> = _inboundPrivatePackets.asSharedFlow()

    @Volatile
    private var activeGatt: BluetoothGatt? = null

    /**
     * Stays null until onServicesDiscovered finds the Meshtastic service, so BLE sends fall
     * through to USB before that.
     */
    @Volatile
    private var toRadioChar: BluetoothGattCharacteristic? = null

    @Volatile
    private var fromRadioChar: BluetoothGattCharacteristic? = null

    @Volatile
    private var usbConnection: UsbDeviceConnection? = null

    @Volatile
    private var usbOutEndpoint: UsbEndpoint? = null

    @Volatile
    private var usbInEndpoint: UsbEndpoint? = null

    /**
     * Returns every attached USB device, not just serial ones.
     */
    fun listAttachedUsbSerialDevices(): List<UsbDevice> {
        return usbManager?.deviceList?.values?.toList().orEmpty()
    }

    fun connectBleNode(device: BluetoothDevice): Boolean {
        if (!hasBleConnectPermission()) return false
        // Tears down any existing BLE and USB link before opening the new GATT connection.
        disconnect()
        activeGatt = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        // True only means a GATT handle was created; the connection and service discovery finish
        // later in gattCallback.
        return activeGatt != null
    }

    /**
     * Unlike connectBleNode, this does not clear an existing BLE link, and a live BLE link still
     * takes precedence in sendPrivateAppPacket.
     */
    fun connectUsbNode(device: UsbDevice): Boolean {
        val manager = usbManager ?: return false
        if (!manager.hasPermission(device)) return false
        return openUsbEndpoints(manager, device)
    }

    fun disconnect() {
        // Without BLUETOOTH_CONNECT on Android 12+, the GATT calls are skipped, but the references
        // below are still cleared.
        if (hasBleConnectPermission()) {
            runCatching { activeGatt?.disconnect() }
            runCatching { activeGatt?.close() }
        }
        activeGatt = null
        toRadioChar = null
        fromRadioChar = null

        runCatching { usbConnection?.close() }
        usbConnection = null
        usbOutEndpoint = null
        usbInEndpoint = null
    }

    /**
     * Returns false when neither link is ready.
     */
    override suspend fun sendPrivateAppPacket(encryptedPacket: ByteArray): Boolean = withContext(Dispatchers.IO) {
        val protoPayload = MeshtasticProtobufCodec.encodeToRadioPrivateApp(encryptedPacket)

        // Volatile fields are copied to locals so a concurrent disconnect cannot null them between
        // the check and the write.
        val gatt = activeGatt
        val txChar = toRadioChar
        if (gatt != null && txChar != null && hasBleConnectPermission()) {
            return@withContext writeToRadioBle(gatt, txChar, protoPayload)
        }

        val connection = usbConnection
        val outEndpoint = usbOutEndpoint
        if (connection != null && outEndpoint != null) {
            val usbFrame = MeshtasticProtobufCodec.wrapUsbSerialFrame(protoPayload)
            // bulkTransfer returns the byte count or a negative value; a short write counts as
            // failure.
            val sent = connection.bulkTransfer(outEndpoint, usbFrame, usbFrame.size, USB_TIMEOUT_MS)
            return@withContext sent == usbFrame.size
        }

        false
    }

    /**
     * Performs one blocking read lasting at most USB_TIMEOUT_MS. The decoded packet is both
     * returned and emitted to inboundPrivatePackets.
     */
    suspend fun pollUsbInboundOnce(): ByteArray? = withContext(Dispatchers.IO) {
        val connection = usbConnection ?: return@withContext null
        val endpoint = usbInEndpoint ?: return@withContext null

        // Any bytes beyond what fits in this buffer are not read by this call.
        val buffer = ByteArray(516)
        val n = connection.bulkTransfer(endpoint, buffer, buffer.size, USB_TIMEOUT_MS)
        // A negative count means error or timeout; reads of four bytes or fewer are also
        // discarded.
        if (n <= 4) return@withContext null

        // copyOf(n) trims the unused tail so the codec sees only received bytes.
        val protoPayload = MeshtasticProtobufCodec.unwrapUsbSerialFrame(buffer.copyOf(n)) ?: return@withContext null
        val privatePacket = MeshtasticProtobufCodec.decodePrivateAppPayload(protoPayload)
        privatePacket?.let { _inboundPrivatePackets.tryEmit(it) }
        privatePacket
    }

    private val gattCallback = object : BluetoothGattCallback() {
        // On failure or disconnect, activeGatt stays set but the cleared characteristics make
        // sends skip BLE.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices()
            } else {
                toRadioChar = null
                fromRadioChar = null
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // Without the Meshtastic service, the characteristics remain null and BLE is never
            // used for sending.
            val service = gatt.getService(MeshtasticProtobufCodec.MESHTASTIC_SERVICE_UUID) ?: return
            toRadioChar = service.getCharacteristic(MeshtasticProtobufCodec.TORADIO_CHAR_UUID)
            fromRadioChar = service.getCharacteristic(MeshtasticProtobufCodec.FROMRADIO_CHAR_UUID)
            val fromNum = service.getCharacteristic(MeshtasticProtobufCodec.FROMNUM_CHAR_UUID)
            if (fromNum != null) {
                // This only enables local delivery; the CCCD write below asks the peripheral to
                // actually send notifications.
                gatt.setCharacteristicNotification(fromNum, true)
                val descriptor = fromNum.getDescriptor(CCCD_UUID)
                if (descriptor != null) {
                    // API 33+ takes the value as an argument; older versions need it set on the
                    // descriptor first.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    } else {
                        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        gatt.writeDescriptor(descriptor)
                    }
                }
            }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            // The notification value is ignored; it only signals that data is ready, and the data
            // arrives through onCharacteristicRead.
            if (characteristic.uuid == MeshtasticProtobufCodec.FROMNUM_CHAR_UUID) {
                val from = fromRadioChar ?: return
                gatt.readCharacteristic(from)
            }
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int,
        ) {
            // Only successful, non-empty FROMRADIO reads are decoded; payloads the codec maps to
            // null are dropped.
            if (status != BluetoothGatt.GATT_SUCCESS) return
            if (characteristic.uuid != MeshtasticProtobufCodec.FROMRADIO_CHAR_UUID) return
            if (value.isEmpty()) return
            MeshtasticProtobufCodec.decodePrivateAppPayload(value)?.let { privatePayload ->
                _inboundPrivatePackets.tryEmit(privatePayload)
            }
        }

        // Android 12 and older call only these forms, with the value held in the characteristic.
        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // A null value becomes an empty array, which the FROMNUM branch never looks at.
            onCharacteristicChanged(gatt, characteristic, characteristic.value ?: ByteArray(0))
        }

        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // A null value becomes an empty array, which the isEmpty check then rejects.
            onCharacteristicRead(gatt, characteristic, characteristic.value ?: ByteArray(0), status)
        }
    }

    /**
     * Walks interfaces in order, remembering the last bulk OUT and bulk IN endpoints seen. It
     * stops at the first interface that, once both are known, can be claimed.
     */
    private fun openUsbEndpoints(manager: UsbManager, device: UsbDevice): Boolean {
        val connection = manager.openDevice(device) ?: return false
        var outEndpoint: UsbEndpoint? = null
        var inEndpoint: UsbEndpoint? = null

        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            for (ep in 0 until intf.endpointCount) {
                val endpoint = intf.getEndpoint(ep)
                if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.direction == UsbConstants.USB_DIR_OUT) outEndpoint = endpoint
                    if (endpoint.direction == UsbConstants.USB_DIR_IN) inEndpoint = endpoint
                }
            }
            if (outEndpoint != null && inEndpoint != null) {
                // Passing true forces any kernel driver bound to the interface to be detached.
                val claimed = connection.claimInterface(intf, true)
                if (claimed) break
            }
        }

        // On success the open connection is kept until disconnect; otherwise it is closed here so
        // no handle leaks.
        return if (outEndpoint != null && inEndpoint != null) {
            usbConnection = connection
            usbOutEndpoint = outEndpoint
            usbInEndpoint = inEndpoint
            true
        } else {
            connection.close()
            false
        }
    }

    private fun hasBleConnectPermission(): Boolean {
        // BLUETOOTH_CONNECT exists only from Android 12 (S); earlier versions treat it as granted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) == android.content.pm.PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    private fun writeToRadioBle(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        payload: ByteArray,
    ): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33+ a status code is compared to SUCCESS; older versions return whether the
            // write was started. Neither confirms the radio received the data.
            gatt.writeCharacteristic(characteristic, payload, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            characteristic.value = payload
            @Suppress("DEPRECATION")
            gatt.writeCharacteristic(characteristic)
        }
    }

    companion object {
        /**
         * Bounds each bulkTransfer, for both sending and polling, so one call can hold an IO
         * thread for up to two seconds.
         */
        private const val USB_TIMEOUT_MS = 2_000
        /**
         * Standard Bluetooth Client Characteristic Configuration Descriptor, written to switch
         * notifications on.
         */
        private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
