/*
 * Persists the app's settings record through a Room DAO and serves it both as a stream and as
 * one-off reads. Every write method loads the current record, changes one field on a copy and
 * upserts the whole record, so fields it does not touch keep their stored values.
 */
package com.welvator.app.data.store

import androidx.room.withTransaction
import com.welvator.app.data.db.WelvaTorDatabase
import com.welvator.app.data.db.SettingsDao
import com.welvator.core.service.InternetMode
import com.welvator.core.store.AppSettings
import com.welvator.core.store.SettingsStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Room-backed implementation of [SettingsStore].
 *
 * A missing settings row is treated as default [AppSettings]. Each update reads the
 * current settings and upserts the modified copy inside a database transaction.
 */
class RoomSettingsStore(private val db: WelvaTorDatabase) : SettingsStore {

    private val dao: SettingsDao = db.settingsDao()

    /**
     * Each DAO emission is mapped, and a null row becomes default AppSettings rather than ending
     * the stream.
     */
    override fun observeSettings(): Flow<AppSettings> =
        dao.observe().map { entity -> entity?.toModel() ?: AppSettings() }

    override suspend fun getSettings(): AppSettings = dao.get()?.toModel() ?: AppSettings()

    override suspend fun updateInternetMode(mode: InternetMode, autoOffAtEpochMillis: Long?) {
        // Reading and upserting inside one transaction stops two concurrent updates from reading
        // the same old record and losing one change.
        db.withTransaction {
            val current = dao.get()?.toModel() ?: AppSettings()
            // Switching to OFF always clears the auto-off time: updateInternetMode(OFF, 1000L)
            // stores null, while any other mode stores the value given, null included.
            val updated = current.copy(
                internetMode = mode,
                autoOffAtEpochMillis = if (mode == InternetMode.OFF) null else autoOffAtEpochMillis,
            )
            dao.upsert(updated.toEntity())
        }
    }

    override suspend fun markInternetDisclosureAccepted() {
        db.withTransaction {
            val current = dao.get()?.toModel() ?: AppSettings()
            dao.upsert(current.copy(internetDisclosureAccepted = true).toEntity())
        }
    }

    override suspend fun markBridgeOptInAccepted() {
        db.withTransaction {
            val current = dao.get()?.toModel() ?: AppSettings()
            dao.upsert(current.copy(bridgeOptInAccepted = true).toEntity())
        }
    }

    override suspend fun updateNostrRelays(relayUrls: List<String>) {
        db.withTransaction {
            val current = dao.get()?.toModel() ?: AppSettings()
            // toList() saves a separate list, so later changes to a caller's mutable list leave
            // the stored relays unchanged.
            dao.upsert(current.copy(nostrRelayUrls = relayUrls.toList()).toEntity())
        }
    }

    override suspend fun updateDisplayName(displayName: String) {
        db.withTransaction {
            val current = dao.get()?.toModel() ?: AppSettings()
            dao.upsert(current.copy(localDisplayName = displayName).toEntity())
        }
    }
}
