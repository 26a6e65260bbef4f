package com.welvator.transport.wifi

import android.content.Context
import android.content.pm.PackageManager
import com.welvator.core.service.TransportKind
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Orchestrator that tracks a BLE upgrade negotiation, the Wi-Fi link and
 * transfer progress, and exposes them through a single [StateFlow].
 */
class WifiUpgradeCoordinator {

    private val _state = MutableStateFlow(WifiTransferSessionState())
    val state: StateFlow<WifiTransferSessionState> = _state.asStateFlow()

    /**
     * Starts a fresh session and drops any earlier error. Resumed indices outside the manifest are
     * discarded, so progress never counts chunks the manifest lacks.
     */
    fun beginUpgrade(peerHint: String, manifest: ResumableTransferManifest, previouslyReceivedChunks: Set<Int> = emptySet()) {
        _state.value = WifiTransferSessionState(
            stage = WifiUpgradeStage.NEGOTIATING_BLE_UPGRADE,
            peerHint = peerHint,
            manifest = manifest,
            receivedChunkIndices = previouslyReceivedChunks.filter { it in 0 until manifest.chunkCount }.toSet()
        )
    }

    fun onWifiLinkConnected() {
        val current = _state.value
        // Only moves forward from negotiation. A late link callback after failure or reset leaves
        // the stage unchanged.
        if (current.stage == WifiUpgradeStage.NEGOTIATING_BLE_UPGRADE) {
            _state.value = current.copy(stage = WifiUpgradeStage.CONNECTED)
        }
    }

    fun recordChunkReceived(chunkIndex: Int) {
        val current = _state.value
        val manifest = current.manifest ?: return
        // Out-of-range indices, calls without a manifest and chunks after fail() are ignored.
        if (chunkIndex !in 0 until manifest.chunkCount || current.stage == WifiUpgradeStage.FAILED) return
        // Set addition makes duplicate chunks harmless, so the count, and with it completion,
        // rises only once per index.
        val updated = current.receivedChunkIndices + chunkIndex
        // With 4 chunks, receiving index 3 after 0 to 2 makes the set size 4 and the stage
        // COMPLETED.
        val newStage = if (updated.size == manifest.chunkCount) WifiUpgradeStage.COMPLETED else WifiUpgradeStage.TRANSFERRING
        _state.value = current.copy(stage = newStage, receivedChunkIndices = updated)
    }

    fun fail(reason: String) {
        _state.value = _state.value.copy(stage = WifiUpgradeStage.FAILED, errorReason = reason)
    }

    fun reset() {
        _state.value = WifiTransferSessionState()
    }

    companion object {

        /** Default longest-edge limit used when downscaling images. */
        const val MAX_IMAGE_EDGE_PX = 1_600

        const val TRANSPORT_ID = "wifi"

        /**
         * Returns what hardware Wi-Fi transports this device can use, based
         * on platform feature flags ([PackageManager]).
         */
        fun inspectCapabilities(context: Context): WifiCapabilities {
            val packageManager = context.packageManager
            return WifiCapabilities(
                supportsWifiDirect = packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT),
                supportsWifiAware = packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE)
            )
        }

        /**
         * Large transfers are allowed only over Wi-Fi, or over the Nostr
         * internet path when opted in, and never on a slow satellite profile.
         */
        fun isLargeTransferAllowed(
            transport: TransportKind,
            internetOptedIn: Boolean,
            isSlowSatelliteProfile: Boolean = false
        ): Boolean {
            // The satellite profile overrides every transport.
            if (isSlowSatelliteProfile) return false
            return when (transport) {
                TransportKind.WIFI -> true
                TransportKind.INTERNET_NOSTR -> internetOptedIn
                else -> false
            }
        }

        /**
         * Computes a downscaled size that keeps the image's aspect ratio
         * while limiting the longest edge to [maxEdgePx].
         */
        fun computeDownscaledDimensions(width: Int, height: Int, maxEdgePx: Int = MAX_IMAGE_EDGE_PX): ImageDimensions {
            // Rejects zero or negative input before the division below.
            require(width > 0 && height > 0 && maxEdgePx > 0) { "Dimensions must be positive" }
            val longestEdge = max(width, height)
            if (longestEdge <= maxEdgePx) return ImageDimensions(width, height)
            // For example, 3200x1800 with a limit of 1600 gives a scale of 0.5 and a result of
            // 1600x900. Each edge is kept at least 1 px.
            val scale = maxEdgePx.toDouble() / longestEdge.toDouble()
            return ImageDimensions(
                width = (width * scale).roundToInt().coerceAtLeast(1),
                height = (height * scale).roundToInt().coerceAtLeast(1)
            )
        }
    }
}
