package com.welvator.app.data

import android.content.Context
import com.welvator.app.data.db.WelvaTorDatabase
import com.welvator.app.data.keystore.HardwareAndroidKeyStoreCipher
import com.welvator.app.data.keystore.KeyWrappingCipher
import com.welvator.core.crypto.CryptoBackend
import com.welvator.core.crypto.KeyStore
import com.welvator.core.crypto.OmniClock
import com.welvator.core.crypto.SystemOmniClock
import com.welvator.transport.nostr.NostrLinkProfile
import java.io.File

/**
 * Optional overrides for the Android data layer.
 */
data class AndroidDataLayerConfig(
    /** Crypto backend, or null to use the default. */
    val crypto: CryptoBackend? = null,
    /** Injectable clock (defaults to [SystemOmniClock]). */
    val clock: OmniClock = SystemOmniClock,
    /** Key wrapping cipher; defaults to the hardware Keystore cipher. */
    val wrappingCipher: KeyWrappingCipher = HardwareAndroidKeyStoreCipher(),
    /** Optional override for opening the database. */
    val databaseOpener: (suspend (
        context: Context,
        keyStore: KeyStore,
        databaseFile: File,
    ) -> WelvaTorDatabase)? = null,
    /** Override the no-backup directory. */
    val noBackupDir: File? = null,
    /** Override the database file. */
    val databaseFile: File? = null,
    /** Override the cache directory. */
    val cacheDir: File? = null,
    /** Default self display name. */
    val initialDisplayName: String = "Sasayaki User",
    /** Nostr link profile. */
    val nostrProfile: NostrLinkProfile = NostrLinkProfile.STANDARD,
    /** Test-only: allow cleartext ws:// connections. */
    val allowCleartextWsForTests: Boolean = false,
    /** Called when the database has been closed. */
    val onDatabaseClosed: (() -> Unit)? = null,
)
