/*
 * Builds the app's data layer in a fixed order. It picks file locations from the config or from
 * app defaults, sets up the crypto backend and the key store, and completes any half-done wipe.
 * Only then does it open the database and build the Room-backed stores and the transports on it. A
 * second wipe coordinator gets hooks that close this database and stop every transport. The
 * messaging service reaches that coordinator for file cleanup after key destruction, and all these
 * objects are returned together as one bundle.
 */
package com.welvator.app.data

import android.content.Context
import com.welvator.app.data.crypto.LazySodiumAndroidBackend
import com.welvator.app.data.db.WelvaTorDatabase
import com.welvator.app.data.keystore.AndroidKeyStoreManager
import com.welvator.app.data.keystore.AndroidPanicWipeCoordinator
import com.welvator.app.data.store.RoomContactStore
import com.welvator.app.data.store.RoomMessageStore
import com.welvator.app.data.store.RoomQueueStore
import com.welvator.app.data.store.RoomSeenCache
import com.welvator.app.data.store.RoomSettingsStore
import com.welvator.core.crypto.KeyStore
import com.welvator.core.service.CoreMessagingService
import com.welvator.core.transport.Transport
import com.welvator.transport.nostr.NostrTransport
import java.io.File
import kotlinx.coroutines.CoroutineScope

object AndroidDataLayerFactory {
    suspend fun create(
        context: Context,
        scope: CoroutineScope,
        localTransports: List<Transport> = emptyList(),
        config: AndroidDataLayerConfig = AndroidDataLayerConfig(),
    ): WelvaTorAndroidDataLayer {
        // Falls back to the given context when it has no application context.
        val appContext = context.applicationContext ?: context
        val noBackupDir = config.noBackupDir ?: appContext.noBackupFilesDir
        // The key store's files go in a "keys" folder inside the no-backup directory.
        val keys = File(noBackupDir, "keys")
        val databaseFile = config.databaseFile ?: appContext.getDatabasePath(WelvaTorDatabase.DB_NAME)
        // Only the default cache folder is created here with mkdirs; a folder supplied in the
        // config is used as it is.
        val cacheDir = (
            config.cacheDir ?: File(appContext.cacheDir, "welvator_cache").apply { mkdirs() }
            )
        val crypto = config.crypto ?: LazySodiumAndroidBackend()
        val keyStore = AndroidKeyStoreManager(keys, crypto, config.wrappingCipher)
        // Finishes an interrupted wipe before the database is opened, so there is nothing to close yet.
        val recoveryCoordinator = AndroidPanicWipeCoordinator(
            noBackupDir,
            databaseFile = databaseFile,
            cacheDir = cacheDir,
            keyStore = keyStore,
            wrappingCipher = config.wrappingCipher,
            closeDatabase = {},
        )
        // This result is passed to the returned data layer as recoveredInterruptedWipe.
        val recoveredInterruptedWipe = recoveryCoordinator.recoverInterruptedWipeIfNeeded()
        // A database opener in the config replaces the default, which opens the database encrypted
        // with the key store.
        val opener: suspend (Context, KeyStore, File) -> WelvaTorDatabase = config.databaseOpener ?: { ctx, ks, file ->
            WelvaTorDatabase.openEncrypted(ctx, ks, file)
        }
        val database = opener(appContext, keyStore, databaseFile)
        val messageStore = RoomMessageStore(database)
        val queueStore = RoomQueueStore(database)
        val seenCache = RoomSeenCache(database)
        val contactStore = RoomContactStore(database)
        val settingsStore = RoomSettingsStore(database)
        val nostrTransport = NostrTransport(
            config.clock,
            allowCleartextWsForTests = config.allowCleartextWsForTests,
            initialProfile = config.nostrProfile,
        )
        // Local transports come first in the list and the Nostr transport is always last.
        val transports = localTransports + nostrTransport
        // Unlike the recovery coordinator, this one closes the open database, calls the optional
        // onDatabaseClosed hook, and stops every transport in the list.
        val panicWipeCoordinator = AndroidPanicWipeCoordinator(
            noBackupDir,
            databaseFile = databaseFile,
            cacheDir = cacheDir,
            keyStore = keyStore,
            wrappingCipher = config.wrappingCipher,
            closeDatabase = {
                database.close()
                config.onDatabaseClosed?.invoke()
            },
            haltTransports = {
                transports.forEach { it.stop() }
            },
        )

        // The service's storageFileWiper hands file cleanup after key destruction to the panic
        // coordinator.
        val messagingService = CoreMessagingService(
            crypto = crypto,
            clock = config.clock,
            keyStore = keyStore,
            messageStore = messageStore,
            queueStore = queueStore,
            seenCache = seenCache,
            contactStore = contactStore,
            settingsStore = settingsStore,
            transports = transports,
            scope = scope,
            storageFileWiper = {
                panicWipeCoordinator.cleanupFilesAfterKeyDestruction()
            },
            initialDisplayName = config.initialDisplayName,
        )

        return WelvaTorAndroidDataLayer(
            database = database,
            keyStore = keyStore,
            messageStore = messageStore,
            queueStore = queueStore,
            seenCache = seenCache,
            contactStore = contactStore,
            settingsStore = settingsStore,
            nostrTransport = nostrTransport,
            panicWipeCoordinator = panicWipeCoordinator,
            messagingService = messagingService,
            recoveredInterruptedWipe = recoveredInterruptedWipe,
        )
    }
}
