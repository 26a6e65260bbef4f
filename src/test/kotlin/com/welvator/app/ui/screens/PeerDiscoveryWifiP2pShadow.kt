/*
 * Lets tests steer Wi-Fi Direct peer discovery through static state: a test sets peers before the
 * app calls requestPeers, and reads channel once the app has called initialize. The companion
 * fields stay set across tests in the same process until they are reassigned.
 */
package com.welvator.app.ui.screens

import android.content.Context
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiP2pManager

/**
 * ShadowWifiP2pManager with the peer discovery it leaves out: discoverPeers succeeds and
 * requestPeers answers with [peers]. Keeps the channel the app opened, for setConnectionInfo.
 */
@Implements(WifiP2pManager::class)
class PeerDiscoveryWifiP2pShadow : ShadowWifiP2pManager() {
    @Implementation
    override fun initialize(context: Context, looper: Looper, listener: WifiP2pManager.ChannelListener?): WifiP2pManager.Channel =
        super.initialize(context, looper, listener).also { channel = it }

    @Implementation
    fun discoverPeers(c: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) {
        // Reports success at once; the discovered peers only ever reach the app through
        // requestPeers.
        listener?.onSuccess()
    }

    @Implementation
    fun requestPeers(c: WifiP2pManager.Channel, listener: WifiP2pManager.PeerListListener) {
        // Copies peers into a fresh ArrayList on each call, so the list handed to the app is
        // separate from the companion's list.
        listener.onPeersAvailable(WifiP2pDeviceList(ArrayList(peers)))
    }

    companion object {
        var channel: WifiP2pManager.Channel? = null
        var peers: List<WifiP2pDevice> = emptyList()
    }
}
