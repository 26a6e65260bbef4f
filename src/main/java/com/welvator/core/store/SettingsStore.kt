/*
 * Contract for reading and changing app settings: getSettings returns one snapshot,
 * observeSettings streams updates as a Flow, and the suspend mutators record acceptances, internet
 * mode, relay URLs and display name.
 */
package com.welvator.core.store

import com.welvator.core.service.InternetMode
import kotlinx.coroutines.flow.Flow

interface SettingsStore {
    suspend fun getSettings(): AppSettings
    fun observeSettings(): Flow<AppSettings>
    suspend fun markInternetDisclosureAccepted()
    suspend fun markBridgeOptInAccepted()
    suspend fun updateInternetMode(mode: InternetMode, autoOffAtEpochMillis: Long? = null)
    suspend fun updateNostrRelays(relayUrls: List<String>)

    /**
     * Updates the self-reported display name. Defaults to a no-op.
     */
    suspend fun updateDisplayName(displayName: String) {}
}
