/*
 * Runs one BLE device as both peripheral and central so two phones can echo test frames to each
 * other and log link quality. As peripheral it opens a GATT service with a writable TX and a
 * notifying RX characteristic, then advertises a fresh random identifier; any central that enabled
 * RX notifications gets its writes echoed back. As central it scans for that service, connects,
 * asks for a large MTU, discovers services, subscribes to RX, and times each written frame until
 * its echo returns. Callbacks run on platform threads and all report through one StateFlow, with
 * appendLog prepending timestamped lines. sendRawPing works only after connectToPeer has gone
 * through to service discovery.
 */
package com.welvator.app.spike

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.welvator.transport.ble.BleLinkFrameCodec
import com.welvator.transport.ble.notifyCharacteristicCompat
import com.welvator.transport.ble.writeCharacteristicCompat
import com.welvator.transport.ble.writeDescriptorCompat
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Imperative BLE spike: advertise → scan → dual-role GATT echo with MTU & latency logging.
 */
class BleSpikeController(context: Context) {
    /**
     * Keeps the application context rather than the caller's, so the controller does not hold on
     * to a shorter-lived component.
     */
    private val appContext = context.applicationContext
    private val bluetoothManager = appContext.getSystemService(BluetoothManager::class.java)
    /**
     * A getter rather than a stored value, so each access reads the adapter again; it is null when
     * the BluetoothManager service is absent.
     */
    private val bluetoothAdapter get() = bluetoothManager?.adapter
    private val secureRandom = SecureRandom()
    /**
     * getAndIncrement hands out 1, 2, 3 and so on, one per ping, and these numbers are the keys of
     * pendingSendTimes.
     */
    private val sequenceCounter = AtomicInteger(1)
    /**
     * Maps a frame sequence to the elapsedRealtime at send; handleEchoPayload removes the entry
     * when the matching echo arrives and turns it into a round-trip time.
     */
    private val pendingSendTimes = ConcurrentHashMap<Int, Long>()
    /**
     * Filled by scan results and keyed by address; connectToPeer can only reach addresses found
     * here.
     */
    private val discoveredDevices = ConcurrentHashMap<String, BluetoothDevice>()
    /**
     * Centrals that wrote the notification-enable value to the RX descriptor; the echo server
     * notifies only these.
     */
    private val subscribedCentrals = ConcurrentHashMap.newKeySet<BluetoothDevice>()

    /**
     * Set by openGattServer together with rxCharacteristic and cleared by
     * stopPeripheralAndAdvertise.
     */
    private var gattServer: BluetoothGattServer? = null
    private var rxCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Set by connectToPeer; activeTxCharacteristic is filled only once service discovery finds the
     * TX characteristic.
     */
    private var activeGattClient: BluetoothGatt? = null
    private var activeTxCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * update applies each change atomically, so writes from callback threads and UI calls do not
     * overwrite one another.
     */
    private val _state = MutableStateFlow(BleSpikeUiState())
    val state: StateFlow<BleSpikeUiState> = _state.asStateFlow()

    /**
     * Kept as one instance because Android identifies the advertising set by its callback, so
     * stopAdvertising must receive this same object.
     */
    private val advertiseCallback =
        object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
                _state.update { it.copy(isAdvertising = true) }
                appendLog("BLE advertising active")
            }

            override fun onStartFailure(errorCode: Int) {
                _state.update { it.copy(isAdvertising = false) }
                appendLog("BLE advertising failed: errorCode=$errorCode")
            }
        }

    private val scanCallback =
        object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val device = result.device ?: return
                val address = device.address ?: return
                // A later result for the same address replaces the cached device.
                discoveredDevices[address] = device
                // Service data under the spike UUID, two lowercase hex digits per byte, so bytes
                // 0x0a, 0xff become "0aff"; an empty string when the record carries none.
                val ephemeral =
                    result.scanRecord
                        ?.getServiceData(ParcelUuid(BleSpikeConfig.SPIKE_SERVICE_UUID))
                        ?.joinToString("") { "%02x".format(it) }
                        .orEmpty()
                val peer =
                    DiscoveredSpikePeer(
                        address = address,
                        name = if (hasAllRequiredPermissions()) device.name ?: "Sasayaki Peer" else "Sasayaki Peer",
                        rssi = result.rssi,
                        ephemeralIdHex = ephemeral,
                        lastSeenElapsedMillis = SystemClock.elapsedRealtime(),
                    )
                // Drops any older entry for this address, then sorts strongest signal first, so a
                // peer at -40 dBm lists before one at -70 dBm.
                _state.update { current ->
                    val nextPeers =
                        (current.peers.filterNot { it.address == address } + peer)
                            .sortedByDescending { it.rssi }
                    current.copy(peers = nextPeers)
                }
            }

            override fun onScanFailed(errorCode: Int) {
                _state.update { it.copy(isScanning = false) }
                appendLog("BLE scan failed: errorCode=$errorCode")
            }
        }

    private val gattServerCallback =
        object : BluetoothGattServerCallback() {
            override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
                // A central that reconnects must enable notifications again before it receives
                // echoes.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    subscribedCentrals.remove(device)
                }
                appendLog("Server link ${device.address} state=$newState status=$status")
            }

            override fun onCharacteristicWriteRequest(
                device: BluetoothDevice,
                requestId: Int,
                characteristic: BluetoothGattCharacteristic,
                preparedWrite: Boolean,
                responseNeeded: Boolean,
                offset: Int,
                value: ByteArray?,
            ) {
                // The response, which returns the written bytes, is sent before the payload is
                // inspected, and it is sent even when value is null.
                if (responseNeeded) {
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
                }
                // Copies the fields into locals so the null check and the notify call below see
                // the same objects.
                val rx = rxCharacteristic
                val server = gattServer
                val payload = value ?: return
                // Used only for the log line here; the payload is echoed unchanged whatever
                // characteristic was written.
                val seq = BleSpikeConfig.parseTestFrameSequence(payload)
                appendLog("Server RX from ${device.address} seq=$seq size=${payload.size}B — echoing")
                // Echo back only to centrals that enabled notifications on RX
                if (rx != null && server != null && subscribedCentrals.contains(device)) {
                    notifyCharacteristicCompat(server, device, rx, payload)
                }
            }

            override fun onDescriptorWriteRequest(
                device: BluetoothDevice,
                requestId: Int,
                descriptor: BluetoothGattDescriptor,
                preparedWrite: Boolean,
                responseNeeded: Boolean,
                offset: Int,
                value: ByteArray?,
            ) {
                // Only the notification-enable value subscribes; any other value written to the
                // descriptor, including null, removes the central.
                if (descriptor.uuid == BleSpikeConfig.CCCD_UUID) {
                    if (value?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true) {
                        subscribedCentrals.add(device)
                    } else {
                        subscribedCentrals.remove(device)
                    }
                }
                // Answered after the subscription set is updated, so a write that arrives right
                // after the response is already echoed.
                if (responseNeeded) {
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
                }
            }
        }

    private val gattClientCallback =
        object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                val address = gatt.device.address
                appendLog("Client link $address state=$newState status=$status")
                // Only a successful status together with the connected state counts as connected;
                // every other combination resets the link state below.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    _state.update { it.copy(connectedPeerAddress = address) }
                    // 517 is the largest ATT MTU that BLE allows; service discovery waits until
                    // onMtuChanged reports the result.
                    gatt.requestMtu(517)
                } else {
                    // Clearing TX makes sendRawPing refuse until a later connection rediscovers
                    // services.
                    _state.update { it.copy(connectedPeerAddress = null, negotiatedMtu = BleLinkFrameCodec.MIN_ATT_MTU) }
                    activeTxCharacteristic = null
                }
            }

            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
                // The usable size is the negotiated MTU minus the codec's ATT overhead.
                appendLog("Negotiated MTU=$mtu (usable=${mtu - BleLinkFrameCodec.ATT_OVERHEAD_BYTES}B) status=$status")
                _state.update { it.copy(negotiatedMtu = mtu) }
                // Discovery starts here whatever the status, so a rejected MTU request still moves
                // on with the MTU the peer reported.
                gatt.discoverServices()
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                val service = gatt.getService(BleSpikeConfig.SPIKE_SERVICE_UUID)
                // Null when the peer lacks the service or characteristic, and sendRawPing then
                // refuses to send.
                activeTxCharacteristic = service?.getCharacteristic(BleSpikeConfig.SPIKE_TX_CHAR_UUID)
                val rx = service?.getCharacteristic(BleSpikeConfig.SPIKE_RX_CHAR_UUID)
                if (rx != null) {
                    // Enabling notifications locally only routes them to this callback; the
                    // descriptor write below tells the peer's server, whose
                    // onDescriptorWriteRequest adds this device to its subscribed set.
                    gatt.setCharacteristicNotification(rx, true)
                    val cccd = rx.getDescriptor(BleSpikeConfig.CCCD_UUID)
                    if (cccd != null) {
                        writeDescriptorCompat(gatt, cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    }
                }
                appendLog("Services discovered status=$status txReady=${activeTxCharacteristic != null} rxReady=${rx != null}")
            }

            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray,
            ) {
                // Used on API 33 and later, where the notified bytes arrive as a parameter.
                handleEchoPayload(value)
            }

            @Deprecated("Required for Android API 26–32 compatibility")
            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
            ) {
                // Skips on API 33 and later, where the overload above handles the payload, so one
                // notification is not counted twice.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    @Suppress("DEPRECATION")
                    characteristic.value?.let { handleEchoPayload(it) }
                }
            }
        }

    /**
     * A null adapter leaves every capability flag false.
     */
    fun refreshCapabilities() {
        val adapter = bluetoothAdapter
        val permissionsGranted = hasAllRequiredPermissions()
        val multiAdvert =
            adapter?.isMultipleAdvertisementSupported == true

        val extendedAdvert = adapter?.isLeExtendedAdvertisingSupported == true
        _state.update {
            it.copy(
                bluetoothEnabled = adapter?.isEnabled == true,
                multipleAdvSupported = multiAdvert,
                extendedAdvSupported = extendedAdvert,
                permissionsGranted = permissionsGranted,
            )
        }
    }

    /**
     * Asks for the permission list that matches the running API level; an empty list would count
     * as granted.
     */
    fun hasAllRequiredPermissions(): Boolean =
        BleSpikeConfig.requiredPermissionsForApi(Build.VERSION.SDK_INT).all { permission ->
            ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * The flag is set as soon as the start request is sent; it is not confirmed by the service.
     */
    fun startForegroundSpikeService() {
        if (!hasAllRequiredPermissions()) {
            appendLog("Cannot start connectedDevice service: missing required runtime permissions")
            return
        }
        BleSpikeForegroundService.start(appContext)
        _state.update { it.copy(isForegroundServiceActive = true) }
        appendLog("Started connectedDevice foreground service")
    }

    fun stopForegroundSpikeService() {
        BleSpikeForegroundService.stop(appContext)
        _state.update { it.copy(isForegroundServiceActive = false) }
        appendLog("Stopped connectedDevice foreground service")
    }

    /**
     * Opens the echo server before advertising, so a central that connects to the advertisement
     * finds the service.
     */
    fun startPeripheralAndAdvertise() {
        val adapter = requireReadyAdapter("advertising/GATT server") ?: return
        openGattServer()
        val advertiser = adapter.bluetoothLeAdvertiser ?: run {
            appendLog("Device does not expose BluetoothLeAdvertiser (peripheral mode unsupported)")
            return
        }
        // Eight new random bytes on each call give a 16-character hex id that scanners read back
        // from the service data.
        val ephemeralBytes = ByteArray(8).also(secureRandom::nextBytes)
        val ephemeralHex = ephemeralBytes.joinToString("") { "%02x".format(it) }
        val settings =
            AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setConnectable(true)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .build()
        val data =
            AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(ParcelUuid(BleSpikeConfig.SPIKE_SERVICE_UUID))
                .addServiceData(ParcelUuid(BleSpikeConfig.SPIKE_SERVICE_UUID), ephemeralBytes)
                .build()
        // Stopping first lets a repeated call replace the running advertising set instead of
        // failing because this callback is already in use.
        advertiser.stopAdvertising(advertiseCallback)
        advertiser.startAdvertising(settings, data, advertiseCallback)
        // isAdvertising stays unchanged here and becomes true only in onStartSuccess.
        _state.update { it.copy(ephemeralIdHex = ephemeralHex) }
        appendLog("Requested BLE advertising with ephemeralId=$ephemeralHex")
    }

    fun stopPeripheralAndAdvertise() {
        // Platform calls are made only while permissions are held; the local state is reset either
        // way.
        if (hasAllRequiredPermissions()) {
            bluetoothAdapter?.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
            gattServer?.close()
        }
        gattServer = null
        rxCharacteristic = null
        subscribedCentrals.clear()
        _state.update { it.copy(isAdvertising = false) }
        appendLog("Stopped BLE advertising and GATT server")
    }

    fun startFilteredScan() {
        val adapter = requireReadyAdapter("scanning") ?: return
        val scanner = adapter.bluetoothLeScanner ?: run {
            appendLog("BluetoothLeScanner unavailable")
            return
        }
        // The filter passes only advertisements that carry the spike service UUID, so the peer
        // list holds only devices running this service.
        val filters = listOf(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(BleSpikeConfig.SPIKE_SERVICE_UUID))
                .build(),
        )
        val settings =
            ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .build()
        scanner.startScan(filters, settings, scanCallback)
        _state.update { it.copy(isScanning = true) }
        appendLog("Started ScanFilter scan for UUID=${BleSpikeConfig.SPIKE_SERVICE_UUID}")
    }

    /**
     * Refreshing capabilities first keeps the UI flags current each time an operation is tried; it
     * returns null after logging the reason.
     */
    private fun requireReadyAdapter(operation: String): BluetoothAdapter? {
        refreshCapabilities()
        val adapter = bluetoothAdapter
        if (adapter == null || !adapter.isEnabled) {
            appendLog("Bluetooth is unavailable or turned off")
            return null
        }
        if (!hasAllRequiredPermissions()) {
            appendLog("Missing BLE permissions for $operation")
            return null
        }
        return adapter
    }

    fun stopScan() {
        if (hasAllRequiredPermissions()) {
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
        }
        _state.update { it.copy(isScanning = false) }
        appendLog("Stopped BLE scan")
    }

    fun connectToPeer(address: String) {
        if (!hasAllRequiredPermissions()) {
            appendLog("Missing BLUETOOTH_CONNECT permission")
            return
        }
        val device = discoveredDevices[address] ?: run {
            appendLog("Peer $address not in scan cache")
            return
        }
        // Closing the previous client first keeps a single client link; autoConnect false makes
        // this a direct attempt, and TRANSPORT_LE forces LE on dual-mode devices.
        activeGattClient?.close()
        activeTxCharacteristic = null
        appendLog("Connecting GATT client to $address...")
        activeGattClient = device.connectGatt(
            appContext,
            false,
            gattClientCallback,
            BluetoothDevice.TRANSPORT_LE,
        )
    }

    fun disconnectPeer() {
        if (hasAllRequiredPermissions()) {
            activeGattClient?.disconnect()
            activeGattClient?.close()
        }
        activeGattClient = null
        activeTxCharacteristic = null
        _state.update { it.copy(connectedPeerAddress = null, negotiatedMtu = BleLinkFrameCodec.MIN_ATT_MTU) }
        appendLog("Disconnected GATT client")
    }

    fun sendRawPing(payloadSizeBytes: Int) {
        if (!hasAllRequiredPermissions()) {
            appendLog("Missing BLUETOOTH_CONNECT permission")
            return
        }
        val gatt = activeGattClient
        val tx = activeTxCharacteristic
        if (gatt == null || tx == null) {
            appendLog("Not connected or TX characteristic not discovered yet")
            return
        }
        // Numbers are taken and send times recorded before the write, so the round-trip time
        // covers queueing in the stack, and a failed write still uses up its sequence.
        val sequence = sequenceCounter.getAndIncrement()
        val frame = BleSpikeConfig.buildTestFrame(sequence, payloadSizeBytes)
        pendingSendTimes[sequence] = SystemClock.elapsedRealtime()
        // The result only shows whether the stack accepted the write; delivery and the echo are
        // reported later through onCharacteristicChanged.
        val result = writeCharacteristicCompat(gatt, tx, frame)
        appendLog("TX seq=$sequence size=${frame.size}B initiated=$result")
    }

    /**
     * Stops scanning and the client link before the server and advertising, and stops the
     * foreground service last.
     */
    fun release() {
        stopScan()
        disconnectPeer()
        stopPeripheralAndAdvertise()
        stopForegroundSpikeService()
    }

    /**
     * Reached only from startPeripheralAndAdvertise after requireReadyAdapter has confirmed
     * permissions.
     */
    @SuppressLint("MissingPermission")
    private fun openGattServer() {
        // Closes any earlier server so that a repeated start replaces it.
        gattServer?.close()
        val server = bluetoothManager?.openGattServer(appContext, gattServerCallback)
        if (server == null) {
            appendLog("Failed to open BluetoothGattServer")
            return
        }
        // TX accepts writes with or without a response, to match whatever write type the peer
        // uses.
        val tx =
            BluetoothGattCharacteristic(
                BleSpikeConfig.SPIKE_TX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE or
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE,
            )
        val rx =
            BluetoothGattCharacteristic(
                BleSpikeConfig.SPIKE_RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ,
            )
        // The client configuration descriptor on RX is what centrals write to subscribe, which
        // feeds subscribedCentrals.
        val cccd =
            BluetoothGattDescriptor(
                BleSpikeConfig.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
            )
        rx.addDescriptor(cccd)
        val service =
            BluetoothGattService(
                BleSpikeConfig.SPIKE_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY,
            )
        service.addCharacteristic(tx)
        service.addCharacteristic(rx)
        server.addService(service)
        // Fields are assigned only after the service is added, so a failed open leaves them at
        // their previous values.
        gattServer = server
        rxCharacteristic = rx
        appendLog("Opened GATT echo server")
    }

    /**
     * If seq 5 was sent at 1000 ms and its echo arrives at 1042 ms, rttMs is 42; an unparsable
     * frame, an unknown seq, or a second echo of the same seq logs n/a because the entry has
     * already been removed.
     */
    private fun handleEchoPayload(payload: ByteArray) {
        val seq = BleSpikeConfig.parseTestFrameSequence(payload)
        val sentAt = seq?.let { pendingSendTimes.remove(it) }
        val rttMs = sentAt?.let { SystemClock.elapsedRealtime() - it }
        appendLog("ECHO RX seq=$seq size=${payload.size}B rttMs=${rttMs ?: "n/a"}")
    }

    private fun appendLog(entry: String) {
        // Seconds since boot, truncated, so 12345 ms becomes "[12s]".
        val stamped = "[${SystemClock.elapsedRealtime() / 1000}s] $entry"
        _state.update { current ->
            val next = (listOf(stamped) + current.logs).take(MAX_LOG_ENTRIES)
            current.copy(logs = next)
        }
    }

    private companion object {
        private const val MAX_LOG_ENTRIES = 60
    }
}
