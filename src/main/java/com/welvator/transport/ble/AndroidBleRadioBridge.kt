/*
 * Connects the Android Bluetooth stack to a BleRadioEventListener. Links to peers come from two
 * places: scan results lead to outgoing client connections, and incoming centrals arrive through
 * the server callback. All links sit in one concurrent map keyed by random token, and every GATT
 * callback finds its link by device address. So the map, the listener and the volatile radio
 * fields are shared between the caller's thread and the Bluetooth callback threads. A link is
 * reported connected only after it can carry chunks. writeChunk sends each chunk as a client write
 * or a server notification, then waits on the link's pendingWrite for the matching completion
 * callback. Turning the radio off tears down every link and the server, and refreshDiscoveryIfIdle
 * opens the radio again later.
 */
package com.welvator.transport.ble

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
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import com.welvator.app.service.WelvaTorPermissions
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Android radio for [BleRawFrameEngine]: a GATT server whose TX characteristic centrals write
 * chunks to and whose RX characteristic notifies chunks to subscribed centrals; connectable
 * advertising of [BleMeshTransportModule.SERVICE_UUID] with the ephemeral id as service data; a
 * scan filtered on that service; and GATT client links to the peers found. Each link has a random
 * token, so no device address reaches the engine.
 *
 * Of two peers that see each other, only the one advertising the lower id connects, so a pair
 * shares one link: the lower id is its central, the higher id its peripheral. A side that is not
 * advertising cannot be seen, so it connects to every peer it sees.
 */
@SuppressLint("MissingPermission")
class AndroidBleRadioBridge(context: Context) : BleRadioBridge {
    private val appContext = context.applicationContext
    /**
     * Null when the device has no Bluetooth service; every use goes through the nullable adapter
     * getter below.
     */
    private val bluetoothManager = appContext.getSystemService(BluetoothManager::class.java)
    /**
     * Read on every access rather than cached, so a missing manager always shows up as a null
     * adapter.
     */
    private val bluetoothAdapter get() = bluetoothManager?.adapter
    private val secureRandom = SecureRandom()
    /**
     * Holds both client and server links, keyed by token. Lookups by device address scan all
     * values and take the first match.
     */
    private val links = ConcurrentHashMap<String, PeerLink>()

    /**
     * Null while the radio is stopped; scan results and most reports are then dropped.
     */
    @Volatile private var listener: BleRadioEventListener? = null
    /**
     * Empty until startRadio. With an empty own id, peerIdIsHigher returns true for any non-empty
     * peer id, because the loop runs zero times and 1 > 0.
     */
    @Volatile private var ownAdvertisingId = ByteArray(0)
    /**
     * Set together with gattServer in openRadio; writeChunk needs it to send notifications to
     * centrals.
     */
    @Volatile private var rxCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Guards unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    @Volatile private var receiverRegistered = false

    /** Set when advertising is requested, cleared when it fails or the radio closes. */
    @Volatile private var advertising = false

    /** Open while the radio runs; internal so tests can play the remote central against it. */
    @Volatile internal var gattServer: BluetoothGattServer? = null
        private set

    /** One GATT link; [gatt] is set when this side is the central. */
    private class PeerLink(val token: String, val device: BluetoothDevice, val isClient: Boolean) {
        @Volatile var gatt: BluetoothGatt? = null
        @Volatile var tx: BluetoothGattCharacteristic? = null
        /**
         * Stays at the minimum until onMtuChanged reports a value; it is the MTU passed to
         * onPeerConnected.
         */
        @Volatile var mtu = BleLinkFrameCodec.MIN_ATT_MTU
        /**
         * Only ready links accept writeChunk, and only ready links produce onPeerDisconnected.
         */
        @Volatile var ready = false
        /**
         * The deferred of the write in flight. It is completed by onCharacteristicWrite or
         * onNotificationSent, or with false by dropLink.
         */
        @Volatile var pendingWrite: CompletableDeferred<Boolean>? = null
    }

    override fun startRadio(
        ephemeralAdvertisingId: ByteArray,
        listener: BleRadioEventListener,
    ): BleRadioStartResult {
        // Clears any earlier session and its receiver registration, so a second startRadio neither
        // registers the receiver twice nor keeps old links.
        stopRadio()
        this.listener = listener
        // A copy, so the caller changing its array cannot change the id used for comparisons.
        ownAdvertisingId = ephemeralAdvertisingId.copyOf()
        // Registered even when the radio cannot start, so turning Bluetooth on is reported.
        ContextCompat.registerReceiver(
            appContext,
            radioStateReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        receiverRegistered = true
        // Each early return below leaves the listener and receiver in place, so
        // refreshDiscoveryIfIdle can open the radio once support, permission and power are all
        // there.
        val adapter = bluetoothAdapter ?: return BleRadioStartResult.Failed("Bluetooth is not supported")
        if (!hasPermissions()) return BleRadioStartResult.PermissionMissing
        if (!adapter.isEnabled) return BleRadioStartResult.RadioDisabled
        return try {
            openRadio(adapter)
        } catch (_: SecurityException) {
            // A permission lost partway through openRadio closes whatever was opened, without peer
            // reports.
            teardown(notifyPeers = false)
            BleRadioStartResult.PermissionMissing
        }
    }

    override fun refreshDiscoveryIfIdle() {
        val adapter = bluetoothAdapter ?: return
        // Runs only while started (listener set), permitted and enabled. A SecurityException below
        // is swallowed, and the next call tries again.
        if (listener == null || !hasPermissions() || !adapter.isEnabled) return
        try {
            // No server means the radio was off or unpermitted at start: open it all now.
            if (gattServer == null) {
                openRadio(adapter)
            } else {
                // Stopping first restarts the scan instead of starting a second one on the same
                // callback.
                adapter.bluetoothLeScanner?.stopScan(scanCallback)
                startScan(adapter)
            }
        } catch (_: SecurityException) {
        }
    }

    override fun stopRadio() {
        // Peers are not reported disconnected here; the listener is cleared right after.
        teardown(notifyPeers = false)
        if (receiverRegistered) {
            appContext.unregisterReceiver(radioStateReceiver)
            receiverRegistered = false
        }
        listener = null
    }

    /**
     * Returns true only when the stack accepted the operation and its completion callback reported
     * success within WRITE_TIMEOUT_MS.
     */
    override suspend fun writeChunk(peerToken: String, chunkBytes: ByteArray): Boolean {
        // An unknown token or a link that is not yet ready fails at once.
        val link = links[peerToken]?.takeIf { it.ready } ?: return false
        val done = CompletableDeferred<Boolean>()
        // Set before the write: the completion callback may run before the call returns.
        link.pendingWrite = done
        val initiated = try {
            val gatt = link.gatt
            val tx = link.tx
            val server = gattServer
            val rx = rxCharacteristic
            when {
                // As central this side writes to the peer's TX characteristic; as peripheral it
                // notifies the central through its own RX characteristic.
                link.isClient && gatt != null && tx != null -> writeCharacteristicCompat(gatt, tx, chunkBytes)
                !link.isClient && server != null && rx != null -> notifyCharacteristicCompat(server, link.device, rx, chunkBytes)
                else -> false
            }
        } catch (_: SecurityException) {
            false
        }
        // If the operation was not initiated, no wait happens. A timeout yields null, which
        // becomes false, and dropLink ends the wait early with false.
        val result = initiated && (withTimeoutOrNull(WRITE_TIMEOUT_MS) { done.await() } ?: false)
        // After this, a late completion callback finds no deferred and does nothing.
        link.pendingWrite = null
        return result
    }

    /**
     * Builds the mesh service: TX is writable by centrals with or without response, and RX can
     * only notify, with a CCCD that centrals write to subscribe.
     */
    private fun openRadio(adapter: BluetoothAdapter): BleRadioStartResult {
        val server = bluetoothManager?.openGattServer(appContext, serverCallback)
            ?: return BleRadioStartResult.Failed("GATT server unavailable")
        val tx = BluetoothGattCharacteristic(
            BleMeshTransportModule.TX_CHARACTERISTIC_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        val rx = BluetoothGattCharacteristic(
            BleMeshTransportModule.RX_CHARACTERISTIC_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ,
        )
        rx.addDescriptor(
            BluetoothGattDescriptor(
                BleMeshTransportModule.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
            ),
        )
        val service = BluetoothGattService(BleMeshTransportModule.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(tx)
        service.addCharacteristic(rx)
        server.addService(service)
        // A non-null gattServer is what refreshDiscoveryIfIdle takes to mean the radio is open;
        // writeChunk also needs both fields set.
        gattServer = server
        rxCharacteristic = rx

        // A device without peripheral mode still scans and connects as a central, to every peer
        // it sees, since no peer can see it.
        adapter.bluetoothLeAdvertiser?.let { advertiser ->
            val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setConnectable(true)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .build()
            val serviceUuid = ParcelUuid(BleMeshTransportModule.SERVICE_UUID)
            // The scanning peer reads this service data and passes it to its own peerIdIsHigher.
            // The device name is left out.
            val data = AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(serviceUuid)
                .addServiceData(serviceUuid, ownAdvertisingId)
                .build()
            // Set first: a failure may be reported before startAdvertising returns.
            advertising = true
            advertiser.startAdvertising(settings, data, advertiseCallback)
        }
        startScan(adapter)
        // Started is returned even if advertising later fails; advertiseCallback then clears the
        // advertising flag.
        return BleRadioStartResult.Started
    }

    private fun startScan(adapter: BluetoothAdapter) {
        // Filtering on the service UUID keeps non-mesh devices out of scanCallback. With no
        // scanner, for example when the radio is off, no scan starts and nothing is reported.
        val filters = listOf(
            ScanFilter.Builder().setServiceUuid(ParcelUuid(BleMeshTransportModule.SERVICE_UUID)).build(),
        )
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build()
        adapter.bluetoothLeScanner?.startScan(filters, settings, scanCallback)
    }

    /** Closes every link and the server; [notifyPeers] reports each ready link as disconnected. */
    private fun teardown(notifyPeers: Boolean) {
        val adapter = bluetoothAdapter
        // Stopping the scan and advertising is attempted only with permissions granted, since both
        // calls need them.
        if (adapter != null && hasPermissions()) {
            try {
                adapter.bluetoothLeScanner?.stopScan(scanCallback)
                adapter.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
            } catch (_: IllegalStateException) {
                // Thrown when the adapter is already off.
            } catch (_: SecurityException) {
            }
        }
        advertising = false
        // Iterates a snapshot because dropLink removes entries from the map.
        links.values.toList().forEach { dropLink(it, notifyPeers) }
        // Closing the server ends its central connections; the nulls then mark the radio as closed
        // for refreshDiscoveryIfIdle.
        gattServer?.close()
        gattServer = null
        rxCharacteristic = null
    }

    private fun dropLink(link: PeerLink, notify: Boolean = true) {
        // The removal check makes dropping idempotent. A second drop of the same link, for example
        // a disconnect after onServicesDiscovered already dropped it, does nothing.
        if (links.remove(link.token) == null) return
        // Wakes a waiting writeChunk with false instead of leaving it to time out.
        link.pendingWrite?.complete(false)
        // Only client links own a BluetoothGatt; server links end with the server or with the
        // central's disconnect.
        if (link.isClient) {
            try {
                link.gatt?.close()
            } catch (_: SecurityException) {
            }
        }
        // The ready check pairs each onPeerDisconnected with an earlier onPeerConnected. A server
        // link already unready after unsubscribing is not reported twice.
        if (notify && link.ready) listener?.onPeerDisconnected(link.token)
    }

    private fun connect(device: BluetoothDevice) {
        // The link is stored before connectGatt, because callbacks find it by address and may
        // arrive early. autoConnect is false, so this is a direct connection attempt.
        val link = PeerLink(newToken(), device, isClient = true)
        links[link.token] = link
        val gatt = try {
            device.connectGatt(appContext, false, clientCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (_: SecurityException) {
            null
        }
        // If connectGatt returns null or throws, the link is removed again.
        if (gatt == null) links.remove(link.token) else link.gatt = gatt
    }

    private fun markReady(link: PeerLink) {
        // Reports each link at most once, with the MTU it has at that moment.
        if (link.ready) return
        link.ready = true
        listener?.onPeerConnected(link.token, link.mtu)
    }

    /**
     * Callbacks carry the gatt, not the token, so the match is by address. A link that was already
     * dropped gives null, and its late callbacks are ignored.
     */
    private fun clientLink(gatt: BluetoothGatt): PeerLink? =
        links.values.firstOrNull { it.isClient && it.device.address == gatt.device.address }

    private fun serverLink(device: BluetoothDevice, create: Boolean): PeerLink? {
        // Connect, MTU, write and CCCD callbacks create a link if none exists, so the order they
        // arrive in does not matter. Disconnect and notification-sent callbacks never create one.
        links.values.firstOrNull { !it.isClient && it.device.address == device.address }?.let { return it }
        if (!create) return null
        return PeerLink(newToken(), device, isClient = false).also { links[it.token] = it }
    }

    private fun newToken(): String =
        "ble-" + ByteArray(8).also(secureRandom::nextBytes).joinToString("") { "%02x".format(it) }

    /**
     * An empty list of missing permissions means all of them are granted.
     */
    private fun hasPermissions(): Boolean = WelvaTorPermissions.missingMeshPermissions(appContext).isEmpty()

    /** Unsigned byte-wise comparison of the ids: true when the peer's id is the higher one. */
    private fun peerIdIsHigher(peerId: ByteArray): Boolean {
        val own = ownAdvertisingId
        for (i in 0 until minOf(peerId.size, own.size)) {
            // Masked to 0..255: with own 0x10 and peer 0x90 the difference is 128, so the peer is
            // higher. A signed comparison would read 0x90 as -112.
            val diff = (peerId[i].toInt() and 0xFF) - (own[i].toInt() and 0xFF)
            if (diff != 0) return diff > 0
        }
        // When one id is a prefix of the other, the longer id counts as higher.
        return peerId.size > own.size
    }

    private val radioStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // ERROR as the default means a missing extra matches neither branch.
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                // Only reported here; refreshDiscoveryIfIdle is what reopens the radio.
                BluetoothAdapter.STATE_ON -> listener?.onRadioStateChanged(true, hasPermissions())
                BluetoothAdapter.STATE_OFF -> {
                    // Links die with the radio; refreshDiscoveryIfIdle reopens it once it is on.
                    teardown(notifyPeers = true)
                    listener?.onRadioStateChanged(false, hasPermissions())
                }
            }
        }
    }

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            // Once advertising has failed, scanCallback connects to every peer, because this side
            // cannot be seen.
            advertising = false
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device ?: return
            // Results without this service's data are skipped, since the id rule needs the peer's
            // id.
            val peerId = result.scanRecord
                ?.getServiceData(ParcelUuid(BleMeshTransportModule.SERVICE_UUID)) ?: return
            // The id rule holds only while this side advertises; unseen, it must connect itself.
            if (listener == null || (advertising && !peerIdIsHigher(peerId))) return
            // Any existing link to that address, client or server, stops a new connection. So a
            // peer that already connected here as central is not dialled back.
            if (links.values.any { it.device.address == device.address }) return
            connect(device)
        }
    }

    private val clientCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Results that are not a successful connection, including any disconnect, drop the
            // link. That reports the peer only if it was ready.
            val link = clientLink(gatt) ?: return
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // 517 is the largest ATT MTU; the peer's answer arrives in onMtuChanged.
                gatt.requestMtu(517)
            } else {
                dropLink(link)
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            val link = clientLink(gatt) ?: return
            // A failed MTU exchange keeps the previous value. Before the link is ready, this
            // callback starts service discovery, giving the order connect, MTU, discover,
            // subscribe, ready.
            if (status == BluetoothGatt.GATT_SUCCESS) link.mtu = mtu
            if (link.ready) {
                listener?.onPeerMtuUpdated(link.token, link.mtu)
            } else {
                gatt.discoverServices()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val link = clientLink(gatt) ?: return
            val service = gatt.getService(BleMeshTransportModule.SERVICE_UUID)
            val tx = service?.getCharacteristic(BleMeshTransportModule.TX_CHARACTERISTIC_UUID)
            val rx = service?.getCharacteristic(BleMeshTransportModule.RX_CHARACTERISTIC_UUID)
            // A peer without both mesh characteristics is disconnected and forgotten.
            if (tx == null || rx == null) {
                gatt.disconnect()
                dropLink(link)
                return
            }
            link.tx = tx
            // This enables delivery on this side only; the CCCD write below asks the peer to send
            // notifications.
            gatt.setCharacteristicNotification(rx, true)
            val cccd = rx.getDescriptor(BleMeshTransportModule.CCCD_UUID)
            // If the peer's RX has no CCCD, there is nothing to subscribe to, and the link is
            // ready at once.
            if (cccd == null) {
                markReady(link)
            } else {
                writeDescriptorCompat(gatt, cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            val link = clientLink(gatt) ?: return
            // The link becomes ready when the CCCD write completes.
            if (descriptor.uuid == BleMeshTransportModule.CCCD_UUID) markReady(link)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Completes the waiting writeChunk; true only for GATT_SUCCESS.
            clientLink(gatt)?.pendingWrite?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            if (characteristic.uuid != BleMeshTransportModule.RX_CHARACTERISTIC_UUID) return
            val link = clientLink(gatt) ?: return
            // Copied so the listener owns its bytes.
            listener?.onChunkReceived(link.token, value.copyOf())
        }

        @Deprecated("Required for Android API 26–32 compatibility")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // API 33 and above deliver the value to the three-argument overload instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                @Suppress("DEPRECATION")
                characteristic.value?.let { onCharacteristicChanged(gatt, characteristic, it) }
            }
        }
    }

    private val serverCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            // A connected central gets a link, but it stays unready until it subscribes to RX.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                serverLink(device, create = true)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                serverLink(device, create = false)?.let { dropLink(it) }
            }
        }

        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
            // Creates the link if the MTU exchange arrives before the connect callback.
            val link = serverLink(device, create = true) ?: return
            link.mtu = mtu
            if (link.ready) listener?.onPeerMtuUpdated(link.token, mtu)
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
            if (responseNeeded) {
                // The response goes out before the characteristic is checked and echoes the
                // written value, so the central's write completes even for other characteristics.
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
            }
            if (characteristic.uuid != BleMeshTransportModule.TX_CHARACTERISTIC_UUID || value == null) return
            val link = serverLink(device, create = true) ?: return
            listener?.onChunkReceived(link.token, value.copyOf())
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
            if (descriptor.uuid == BleMeshTransportModule.CCCD_UUID) {
                val link = serverLink(device, create = true)
                // The central becomes a peer once it subscribes to RX; unsubscribing ends it.
                if (link != null) {
                    // Any value other than ENABLE_NOTIFICATION_VALUE, including null, counts as
                    // unsubscribing.
                    if (value?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true) {
                        markReady(link)
                    } else if (link.ready) {
                        link.ready = false
                        listener?.onPeerDisconnected(link.token)
                    }
                }
            }
            if (responseNeeded) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
            }
        }

        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            // Completes the writeChunk waiting on a notification to this central.
            serverLink(device, create = false)?.pendingWrite?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }
    }

    private companion object {
        /**
         * How long writeChunk waits for a completion callback before returning false.
         */
        private const val WRITE_TIMEOUT_MS = 5_000L
    }
}
