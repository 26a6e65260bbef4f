package com.welvator.app.ui.screens

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welvator.app.AndroidWelvaTorService
import com.welvator.app.WelvaTorServiceLocator
import com.welvator.core.crypto.CryptoBackend
import com.welvator.core.service.ServiceResult
import com.welvator.transport.sneakernet.SneakernetStorageAdapter
import com.welvator.transport.wifi.AndroidWifiDirectBridge
import com.welvator.transport.wifi.WifiResumableClient
import com.welvator.transport.wifi.WifiResumableServer
import kotlinx.coroutines.launch

/**
 * Wi-Fi Direct bundle transfer: discover and connect a peer, then send the queued .omb bundle to
 * the group owner over the resumable chunk transfer. Every connected device runs the receiver,
 * which imports what arrives into chat.
 */
@Composable
internal fun WifiDirectSection() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val wifiBridge = remember(context) { AndroidWifiDirectBridge(context) }
    val wifiStatus by wifiBridge.status.collectAsStateWithLifecycle()
    val activeServer = remember { mutableStateOf<WifiResumableServer?>(null) }
    val transferStatus = remember { mutableStateOf("No Wi-Fi Direct transfer yet") }

    DisposableEffect(wifiBridge) { WifiDirectDisposer(activeServer, wifiBridge) }

    LaunchedEffect(wifiStatus.connected) {
        val crypto = WelvaTorServiceLocator.activeCryptoOrNull
        if (wifiStatus.connected && activeServer.value == null && crypto != null) {
            val importer = WifiDirectBundleImporter()
            val server = WifiResumableServer(crypto, onTransferCompleted = { manifest, bytes -> importer.importBundle(manifest, bytes) })
            runCatching { server.start(scope) }
                .onSuccess { activeServer.value = server }
                .onFailure { transferStatus.value = "Wi-Fi receiver unavailable: ${it.message}" }
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) wifiBridge.startDiscovery()
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Wi-Fi Direct: ${wifiStatus.lastMessage}", style = MaterialTheme.typography.bodySmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Button(onClick = {
                if (wifiBridge.hasRequiredWifiPermissions()) {
                    wifiBridge.startDiscovery()
                } else {
                    permissionLauncher.launch(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.NEARBY_WIFI_DEVICES
                        else Manifest.permission.ACCESS_FINE_LOCATION,
                    )
                }
            }) { Text("Discover Wi-Fi Direct peers") }
            wifiStatus.peers.forEach { peer ->
                OutlinedButton(onClick = { wifiBridge.connectToPeer(peer.deviceAddress) }) { Text("Connect ${peer.deviceName}") }
            }
        }
        val host = wifiStatus.groupOwnerAddress
        if (wifiStatus.connected && !wifiStatus.isGroupOwner && host != null) {
            Button(onClick = {
                val svc = WelvaTorServiceLocator.androidServiceOrNull
                val crypto = WelvaTorServiceLocator.activeCryptoOrNull
                if (svc == null || crypto == null) {
                    transferStatus.value = "Real runtime inactive"
                } else {
                    transferStatus.value = "Sending queued bundle to $host"
                    scope.launch { WifiQueuedSender(host, crypto, svc, transferStatus).send() }
                }
            }) { Text("Send Queue over Wi-Fi Direct") }
        }
        activeServer.value?.let { server ->
            val session by server.coordinator.state.collectAsStateWithLifecycle()
            val total = session.manifest?.chunkCount ?: 0
            Text("Receiver: ${session.stage.name} ${session.receivedChunkIndices.size}/$total chunk(s)", style = MaterialTheme.typography.bodySmall)
        }
        Text(transferStatus.value, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Exports the queued messages and sends them to [host]'s receiver; the returned text describes
 * the outcome.
 */
internal suspend fun sendQueuedOverWifi(host: String, crypto: CryptoBackend, svc: AndroidWelvaTorService): String {
    val bundle = when (val export = svc.exportPendingOmbBundle()) {
        is ServiceResult.Success -> export.value
        is ServiceResult.Failure -> return "No queued messages: ${export.error}"
    }
    val client = WifiResumableClient(crypto)
    val (manifest, chunks) = client.prepareTransfer(
        SneakernetStorageAdapter.defaultExportFileName(System.currentTimeMillis() / 1000),
        SneakernetStorageAdapter.MIME_TYPE,
        bundle,
    )
    val outcome = client.sendResumable(host, WifiResumableServer.DEFAULT_TRANSFER_PORT, manifest, chunks)
    return if (outcome.completed) {
        "Sent ${bundle.size} B .omb bundle over Wi-Fi Direct (${outcome.chunksSentThisAttempt}/${outcome.totalChunks} chunk(s))"
    } else {
        "Wi-Fi transfer failed: ${outcome.errorReason}"
    }
}
