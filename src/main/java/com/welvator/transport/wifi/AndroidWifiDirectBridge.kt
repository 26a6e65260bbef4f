/*
 * Wraps the Android Wi-Fi P2P manager so callers can discover peers, connect to one by device
 * address and tear down. Results arrive asynchronously and are published as snapshots through a
 * StateFlow. startDiscovery must run first, because it creates the channel and registers the
 * broadcast receiver. Peer and connection broadcasts trigger follow-up requests whose callbacks
 * copy fresh fields into the status. Every P2P call is gated by a runtime permission check.
 */
package com.welvator.transport.wifi

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AndroidWifiDirectBridge(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Null when the device offers no Wi-Fi P2P service, so each method checks it before making any
     * P2P call.
     */
    private val manager = appContext.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
    /**
     * Set lazily by startDiscovery and read from the receiver and main-looper callbacks, hence
     * volatile; stop keeps it for reuse.
     */
    @Volatile
    private var channel: WifiP2pManager.Channel? = null
    @Volatile
    private var receiverRegistered = false

    private val _status = MutableStateFlow(WifiDirectStatus())
    val status: StateFlow<WifiDirectStatus> = _status.asStateFlow()

    /**
     * Drops broadcasts that arrive before a channel exists or after the permission has been
     * revoked.
     */
    private val p2pReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val p2p = manager ?: return
            val ch = channel ?: return
            if (!hasRequiredWifiPermissions()) return
            handleP2pBroadcast(p2p, ch, intent)
        }
    }

    fun hasRequiredWifiPermissions(): Boolean {
        // API 33 and later use the nearby-devices permission for P2P, while older releases require
        // fine location instead.
        val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.NEARBY_WIFI_DEVICES
        } else {
            Manifest.permission.ACCESS_FINE_LOCATION
        }
        return ContextCompat.checkSelfPermission(appContext, perm) == PackageManager.PERMISSION_GRANTED
    }

    fun startDiscovery(): Boolean {
        val p2p = manager ?: run {
            _status.value = _status.value.copy(lastMessage = "Wi-Fi Direct unavailable or permission missing")
            return false
        }
        if (!hasRequiredWifiPermissions()) {
            _status.value = _status.value.copy(lastMessage = "Wi-Fi Direct unavailable or permission missing")
            return false
        }
        // Reuses an existing channel so that repeated calls, including calls after stop, never
        // create a second one; its callbacks run on the main thread.
        val ch = channel ?: p2p.initialize(appContext, Looper.getMainLooper(), null).also { channel = it }
        registerReceiverIfNeeded()
        // True is returned once the request is submitted; success or failure shows up only later
        // in status.
        p2p.discoverPeers(
            ch,
            object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    _status.value = _status.value.copy(discovering = true, lastMessage = "Discovering Wi-Fi peers")
                }

                override fun onFailure(reason: Int) {
                    _status.value = _status.value.copy(discovering = false, lastMessage = "Discovery error $reason")
                }
            },
        )
        return true
    }

    /**
     * Returns false without a channel from an earlier startDiscovery; as with discovery, true
     * means the request was submitted, not that a connection was made.
     */
    fun connectToPeer(deviceAddress: String): Boolean {
        val p2p = manager ?: return false
        val ch = channel ?: return false
        if (!hasRequiredWifiPermissions()) return false
        val config = WifiP2pConfig().apply { this.deviceAddress = deviceAddress }
        p2p.connect(
            ch,
            config,
            object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    _status.value = _status.value.copy(lastMessage = "Connecting to $deviceAddress")
                }

                override fun onFailure(reason: Int) {
                    _status.value = _status.value.copy(lastMessage = "Connect failed ($reason)")
                }
            },
        )
        return true
    }

    fun stop() {
        val p2p = manager
        val ch = channel
        if (p2p != null && ch != null && hasRequiredWifiPermissions()) {
            // Each teardown call is wrapped separately, so a throw in one still lets the other
            // call and the unregistration run.
            runCatching { p2p.stopPeerDiscovery(ch, null) }
            runCatching { p2p.removeGroup(ch, null) }
        }
        if (receiverRegistered) {
            runCatching { appContext.unregisterReceiver(p2pReceiver) }
            receiverRegistered = false
        }
        // Replaces the whole status instead of copying it, so peers and connection fields revert
        // to the status class's defaults.
        _status.value = WifiDirectStatus(lastMessage = "Stopped")
    }

    private fun registerReceiverIfNeeded() {
        if (receiverRegistered) return
        val filter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        }
        // Registered as not exported, so other apps cannot deliver broadcasts to this receiver.
        ContextCompat.registerReceiver(appContext, p2pReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        receiverRegistered = true
    }

    private fun handleP2pBroadcast(manager: WifiP2pManager, channel: WifiP2pManager.Channel, intent: Intent) {
        when (intent.action) {
            WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                // The intent only signals a change, so the list is fetched here and replaced
                // wholesale; for example, three devices yield "3 peer(s)".
                manager.requestPeers(channel) { peerList ->
                    val peers = peerList.deviceList.map { device ->
                        WifiDirectPeer(
                            deviceName = device.deviceName ?: "Wi-Fi Peer",
                            deviceAddress = device.deviceAddress,
                        )
                    }
                    _status.value = _status.value.copy(
                        peers = peers,
                        lastMessage = "${peers.size} peer(s)",
                    )
                }
            }
            WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                // If info is null, connected and isGroupOwner both become false and the message
                // reads "Disconnected".
                manager.requestConnectionInfo(channel) { info: WifiP2pInfo? ->
                    val groupOwnerAddress = info?.groupOwnerAddress?.hostAddress
                    _status.value = _status.value.copy(
                        connected = info?.groupFormed == true,
                        isGroupOwner = info?.isGroupOwner == true,
                        groupOwnerAddress = groupOwnerAddress,
                        lastMessage = if (groupOwnerAddress != null) "Connected (GO: $groupOwnerAddress)" else "Disconnected",
                    )
                }
            }
        }
    }
}
