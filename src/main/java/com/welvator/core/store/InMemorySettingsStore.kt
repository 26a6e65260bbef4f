/*
 * Keeps settings in a MutableStateFlow and replaces the whole value with a modified copy on each
 * write, with every write holding one Mutex. Collectors of observeSettings get the latest value,
 * while getSettings waits for any write in progress.
 */
package com.welvator.core.store

import com.welvator.core.service.InternetMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Settings store held in memory only; not persistent.
 */
class InMemorySettingsStore(
    initial: AppSettings = AppSettings(),
) : SettingsStore {
    /**
     * Makes each read-modify-write atomic, so two concurrent updates cannot both copy the same old
     * value and drop one change.
     */
    private val mutex = Mutex()
    private val flow = MutableStateFlow(initial)

    /** Resets settings to defaults. */
    suspend fun clearAll() = mutex.withLock {
        flow.value = AppSettings()
    }

    /**
     * Returned without the lock, so collection never waits on writers.
     */
    override fun observeSettings(): Flow<AppSettings> = flow

    override suspend fun getSettings(): AppSettings = mutex.withLock { flow.value }

    override suspend fun updateInternetMode(mode: InternetMode, autoOffAtEpochMillis: Long?) {
        mutex.withLock {
            // Choosing OFF always stores a null auto-off time, e.g. OFF with 5000 gives null.
            flow.value = flow.value.copy(
                internetMode = mode,
                autoOffAtEpochMillis = if (mode == InternetMode.OFF) null else autoOffAtEpochMillis,
            )
        }
    }

    override suspend fun markInternetDisclosureAccepted() {
        mutex.withLock {
            flow.value = flow.value.copy(internetDisclosureAccepted = true)
        }
    }

    override suspend fun markBridgeOptInAccepted() {
        mutex.withLock {
            flow.value = flow.value.copy(bridgeOptInAccepted = true)
        }
    }

    override suspend fun updateNostrRelays(relayUrls: List<String>) {
        mutex.withLock {
            // toList stores a new list, so later changes to the caller's mutable list do not reach
            // the settings.
            flow.value = flow.value.copy(nostrRelayUrls = relayUrls.toList())
        }
    }

    override suspend fun updateDisplayName(displayName: String) {
        mutex.withLock {
            flow.value = flow.value.copy(localDisplayName = displayName)
        }
    }
}
