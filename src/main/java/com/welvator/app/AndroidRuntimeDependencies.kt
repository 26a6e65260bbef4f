package com.welvator.app

import android.content.Context
import com.welvator.app.data.crypto.LazySodiumAndroidBackend
import com.welvator.app.data.db.WelvaTorDatabase
import com.welvator.app.data.keystore.AndroidKeyStoreManager
import com.welvator.app.data.keystore.HardwareAndroidKeyStoreCipher
import com.welvator.app.data.keystore.KeyWrappingCipher
import com.welvator.core.crypto.CryptoBackend
import com.welvator.core.crypto.KeyStore
import com.welvator.core.crypto.OmniClock
import com.welvator.core.crypto.SystemOmniClock
import com.welvator.core.transport.Transport
import com.welvator.transport.ble.AndroidBleRadioBridge
import com.welvator.transport.ble.BleRadioBridge
import com.welvator.transport.nostr.NostrTransport
import java.io.File

/**
 * Factories and providers for the Android runtime, each with a default implementation.
 */
data class AndroidRuntimeDependencies(
    val appContext: Context,
    val cryptoFactory: () -> CryptoBackend = { LazySodiumAndroidBackend() },
    val wrappingCipherFactory: () -> KeyWrappingCipher = { HardwareAndroidKeyStoreCipher() },
    val bleRadioBridgeFactory: (Context) -> BleRadioBridge = { ctx -> AndroidBleRadioBridge(ctx) },
    val nostrTransportFactory: () -> NostrTransport = { NostrTransport() },
    val extraTransportsFactory: () -> List<Transport> = { emptyList() },
    val databaseOpener: suspend (Context, KeyStore) -> WelvaTorDatabase = { ctx, ks -> 
        WelvaTorDatabase.openEncrypted(ctx, ks) 
    },
    val clock: OmniClock = SystemOmniClock,
    val noBackupDirProvider: (Context) -> File = { ctx -> ctx.noBackupFilesDir },
    val keysDirProvider: (Context) -> File = { ctx -> AndroidKeyStoreManager.defaultKeysDir(ctx) },
    val databaseFileProvider: (Context) -> File = { ctx -> ctx.getDatabasePath(WelvaTorDatabase.DB_NAME) },
    val cacheDirProvider: (Context) -> File = { ctx -> ctx.cacheDir },
    val onDatabaseClosed: () -> Unit = {},
    val initialDisplayName: String = "Sasayaki User"
)
