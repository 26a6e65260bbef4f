/*
 * Drives the transports hub through a Wi-Fi Direct session under Robolectric, then sends a real
 * queued message to the group owner's address and expects it to reach Bob's chat. The hub runs
 * against Bob's service, and the send uses Alice's crypto and service from the same QueuedPair.
 * PeerDiscoveryWifiP2pShadow carries static state between test and hub: its peer list must be set
 * before discovery is clicked, and its channel exists only once the hub has used the manager. The
 * broadcasts play the system events the hub reacts to, so each must come after the click that
 * makes the hub wait for it.
 */
package com.welvator.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.welvator.app.WelvaTorServiceLocator
import com.welvator.core.service.InternetConsentState
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PeerDiscoveryWifiP2pShadow::class])
class TransportsHubWifiDirectTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun connectingShowsTheGroupOwnerAndAQueueSentThereArrivesInChat() {
        val app = compose.activity.application
        val pair = QueuedPair(app)
        // The hub runs on Bob's phone; Alice's phone sends to the group owner's address.
        WelvaTorServiceLocator.setServiceForTests(pair.bob)
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        // The peer list is read when the hub handles the peers-changed broadcast, so it has to be
        // filled before discovery starts.
        PeerDiscoveryWifiP2pShadow.peers = listOf(WifiP2pDevice().apply { deviceName = "Alice phone"; deviceAddress = "02:00:00:00:00:0a" })
        compose.setContent { TransportsHubScreen(InternetConsentState(), onOpenOnboarding = {}) }

        compose.clickInHub("Discover Wi-Fi Direct peers")
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION))
        compose.clickInHub("Connect Alice phone")
        // The loopback address as group owner lets the sender and the hub's receiver meet inside
        // this one process.
        val owner = InetAddress.getLoopbackAddress()
        val info = WifiP2pInfo().apply { groupFormed = true; isGroupOwner = true; groupOwnerAddress = owner }
        val manager = app.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
        // The channel is the one the hub registered, so it is non-null only after the connect
        // click. Setting the info before the broadcast means any connection-info request from the
        // hub gets this group.
        Shadow.extract<PeerDiscoveryWifiP2pShadow>(manager).setConnectionInfo(PeerDiscoveryWifiP2pShadow.channel!!, info)
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info))
        compose.awaitText("Connected (GO: ${owner.hostAddress})")
        // Waiting for an IDLE receiver before sending ensures the owner side is set up to accept
        // the transfer.
        compose.awaitText("Receiver: IDLE")

        val status = mutableStateOf("")
        // The status state receives the sender's result text, so the assertion message shows the
        // reason if the send fails.
        runBlocking { WifiQueuedSender(owner.hostAddress!!, pair.alice.activeCryptoOrNull!!, pair.alice, status).send() }
        assertTrue(status.value, status.value.startsWith("Sent"))
        // COMPLETED shows the receiver finished the transfer; the chat check then confirms the
        // message itself was stored on Bob's side.
        compose.awaitText("Receiver: COMPLETED")
        pair.awaitInBobsChat()
    }
}
