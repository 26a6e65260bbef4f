/*
 * Passes a received bundle's bytes to the Android service for import, tagged as arriving over
 * Wi-Fi.
 */
package com.welvator.app.ui.screens

import com.welvator.app.WelvaTorServiceLocator
import com.welvator.core.chunking.ChunkManifest
import com.welvator.core.transport.TransportId

internal class WifiDirectBundleImporter {
    suspend fun importBundle(
        manifest: ChunkManifest,
        bytes: ByteArray,
    ) {
        // Returns without importing when no Android service is registered.
        val androidService = WelvaTorServiceLocator.androidServiceOrNull ?: return
        androidService.importOmbBundle(bytes, TransportId.WIFI)
    }
}
