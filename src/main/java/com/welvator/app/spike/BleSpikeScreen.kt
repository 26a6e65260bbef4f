/*
 * Renders a Compose debug screen for a Bluetooth LE trial run and connects its buttons to one
 * BleSpikeController. The screen reads the controller's state flow, and every click calls a
 * controller method; it changes no state of its own. The controller is created once per Context,
 * reads its capabilities on first display and again after each permission prompt, and is released
 * when the screen leaves composition. The private helper composables below only receive state
 * values and callbacks, so all Bluetooth work goes through the controller.
 */
package com.welvator.app.spike

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welvator.transport.ble.BleLinkFrameCodec

@Composable
fun BleSpikeScreen(
    onBack: () -> Unit
) {
    val ctx = LocalContext.current
    // The controller is keyed on the Context, so a new Context builds a new controller, and the
    // DisposableEffect below releases the old one.
    val spikeController = remember(ctx) { BleSpikeController(ctx) }
    // Collection follows the lifecycle, so updates pause while the screen is below STARTED and
    // resume with the latest value.
    val spikeState by spikeController.state.collectAsStateWithLifecycle()

    // The grant result is ignored; the controller re-reads its capabilities instead, so the
    // permission flag comes from the controller whether the user granted or refused.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        spikeController.refreshCapabilities()
    }

    // Runs once per controller instance, so the summary card shows real capability values on first
    // display before any button is pressed.
    LaunchedEffect(spikeController) {
        spikeController.refreshCapabilities()
    }

    // Pairs with the remember above: leaving the screen, or swapping controllers, calls release on
    // the instance that is going away.
    DisposableEffect(spikeController) {
        onDispose {
            spikeController.release()
        }
    }

    Scaffold { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                BleSpikeHeaderRow(onBack = onBack)
            }

            item {
                BleSpikeDeviceSummaryCard(state = spikeState)
            }

            item {
                // Each toggle reads the flag from the most recent recomposition when it is
                // clicked, so a click issues the opposite of what the button label showed.
                BleSpikeControlsRow(
                    state = spikeState,
                    onRequestPermissions = {
                        permissionLauncher.launch(
                            BleSpikeConfig.requiredPermissionsForApi(Build.VERSION.SDK_INT).toTypedArray()
                        )
                    },
                    onToggleForegroundService = {
                        if (spikeState.isForegroundServiceActive) {
                            spikeController.stopForegroundSpikeService()
                        } else {
                            spikeController.startForegroundSpikeService()
                        }
                    },
                    onToggleAdvertising = {
                        if (spikeState.isAdvertising) {
                            spikeController.stopPeripheralAndAdvertise()
                        } else {
                            spikeController.startPeripheralAndAdvertise()
                        }
                    },
                    onToggleScanning = {
                        if (spikeState.isScanning) {
                            spikeController.stopScan()
                        } else {
                            spikeController.startFilteredScan()
                        }
                    }
                )
            }

            // Copying the delegated property into a local val lets the null check smart-cast it to
            // String for the card below.
            val connectedAddress = spikeState.connectedPeerAddress
            if (connectedAddress != null) {
                // The connected card exists only while a peer address is set; setting it to null
                // removes the card on the next recomposition.
                item {
                    BleSpikeConnectedPeerCard(
                        connectedAddress = connectedAddress,
                        onSendPing = spikeController::sendRawPing,
                        onDisconnect = spikeController::disconnectPeer
                    )
                }
            }

            item {
                Text(
                    text = "Discovered Peers (${spikeState.peers.size})",
                    style = MaterialTheme.typography.titleMedium
                )
            }

            // Items are keyed by peer address, so a row keeps its identity as RSSI or ordering
            // changes; LazyColumn requires unique keys, so the list must not hold the same address
            // twice.
            items(
                spikeState.peers,
                key = { peer -> peer.address }
            ) { peer ->
                BleSpikePeerRow(
                    peer = peer,
                    onConnect = { spikeController.connectToPeer(peer.address) }
                )
            }

            item {
                // A zero-size item still gets the 12dp arrangement gap on both sides, which leaves
                // a larger gap between the peer list and the log lines.
                Spacer(Modifier.width(0.dp))
            }
            // Log lines have no key, so they are tracked by position.
            items(spikeState.logs) { line ->
                Text(
                    text = line,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

@Composable
private fun BleSpikeHeaderRow(onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = "BLE Feasibility Spike (B0.1)",
            style = MaterialTheme.typography.titleLarge
        )
        OutlinedButton(onClick = onBack) {
            Text("Back")
        }
    }
}

/**
 * Displays capability and negotiated-link values straight from the state. The usable figure
 * subtracts the ATT overhead constant from the MTU, so a 23-byte MTU shows 20 usable bytes when
 * that constant is 3.
 */
@Composable
private fun BleSpikeDeviceSummaryCard(state: BleSpikeUiState) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text("Device: ${state.deviceModel}", style = MaterialTheme.typography.bodyMedium)
            Text("OS: ${state.androidVersion}", style = MaterialTheme.typography.bodyMedium)
            Text(
                "BT On: ${state.bluetoothEnabled} | Multi-Adv: ${state.multipleAdvSupported} | Ext-Adv: ${state.extendedAdvSupported}",
                style = MaterialTheme.typography.bodySmall
            )
            // Usable payload is the negotiated MTU minus the 3-byte ATT header
            Text(
                "Permissions: ${if (state.permissionsGranted) "Granted" else "Missing"} | MTU: ${state.negotiatedMtu} (usable ${state.negotiatedMtu - BleLinkFrameCodec.ATT_OVERHEAD_BYTES}B)",
                style = MaterialTheme.typography.bodySmall
            )
            // An empty hex string means no advertising ID exists yet, so the line is left out
            // rather than shown blank.
            if (state.ephemeralIdHex.isNotEmpty()) {
                Text(
                    "Ephemeral Adv ID: ${state.ephemeralIdHex}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * All four buttons are always shown; only the labels change with the state flags, so each button
 * acts as both start and stop.
 */
@Composable
private fun BleSpikeControlsRow(
    state: BleSpikeUiState,
    onRequestPermissions: () -> Unit,
    onToggleForegroundService: () -> Unit,
    onToggleAdvertising: () -> Unit,
    onToggleScanning: () -> Unit
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Button(onClick = onRequestPermissions) {
            Text("Request Permissions")
        }
        Button(onClick = onToggleForegroundService) {
            Text(if (state.isForegroundServiceActive) "Stop FGS" else "Start FGS")
        }
        Button(onClick = onToggleAdvertising) {
            Text(if (state.isAdvertising) "Stop Adv/Server" else "Start Adv/Server")
        }
        Button(onClick = onToggleScanning) {
            Text(if (state.isScanning) "Stop Scan" else "Start Filtered Scan")
        }
    }
}

/**
 * onSendPing receives the payload size of the button that was pressed, and the screen passes the
 * controller's sendRawPing for it.
 */
@Composable
private fun BleSpikeConnectedPeerCard(
    connectedAddress: String,
    onSendPing: (Int) -> Unit,
    onDisconnect: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                "Connected: $connectedAddress",
                style = MaterialTheme.typography.titleSmall
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // One ping button is built per configured test size, in the collection's order;
                // for example, sizes 20 and 180 produce "Ping 20B" and "Ping 180B".
                for (testSize in BleSpikeConfig.TEST_PAYLOAD_SIZES) {
                    Button(onClick = { onSendPing(testSize) }) {
                        Text("Ping ${testSize}B")
                    }
                }
                OutlinedButton(onClick = onDisconnect) {
                    Text("Disconnect")
                }
            }
        }
    }
}

@Composable
private fun BleSpikePeerRow(peer: DiscoveredSpikePeer, onConnect: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Weight 1 lets the text column take all width the Connect button does not need, so
            // long names wrap instead of pushing the button off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(peer.name, style = MaterialTheme.typography.titleSmall)
                Text("${peer.address} | RSSI ${peer.rssi} dBm", style = MaterialTheme.typography.bodySmall)
                // As in the summary card, an empty ephemeral ID hides this line.
                if (peer.ephemeralIdHex.isNotEmpty()) {
                    Text("Ephemeral ID: ${peer.ephemeralIdHex}", style = MaterialTheme.typography.bodySmall)
                }
            }
            Button(onClick = onConnect) {
                Text("Connect")
            }
        }
    }
}
