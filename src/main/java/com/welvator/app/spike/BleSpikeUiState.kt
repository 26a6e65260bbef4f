/*
 * Holds one immutable snapshot of the BLE spike screen: device model and Android version read from
 * Build at construction, radio and permission flags, advertising and scanning status, connection
 * details, peers and log lines.
 */
package com.welvator.app.spike

import android.os.Build
import com.welvator.transport.ble.BleLinkFrameCodec

/**
 * Every field has a default, so BleSpikeUiState() gives all flags false, empty lists, no peer
 * address and the codec's minimum ATT MTU.
 */
data class BleSpikeUiState(
    val deviceModel: String = "${Build.MANUFACTURER} ${Build.MODEL}",
    val androidVersion: String = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
    val bluetoothEnabled: Boolean = false,
    val multipleAdvSupported: Boolean = false,
    val extendedAdvSupported: Boolean = false,
    val permissionsGranted: Boolean = false,
    val isForegroundServiceActive: Boolean = false,
    val isAdvertising: Boolean = false,
    val isScanning: Boolean = false,
    val ephemeralIdHex: String = "",
    val connectedPeerAddress: String? = null,
    val negotiatedMtu: Int = BleLinkFrameCodec.MIN_ATT_MTU,
    val peers: List<DiscoveredSpikePeer> = emptyList(),
    val logs: List<String> = emptyList(),
)
