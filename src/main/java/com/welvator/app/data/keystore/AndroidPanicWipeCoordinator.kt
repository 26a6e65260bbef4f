/*
 * Wipes local data in a fixed order: it halts transports, writes a sentinel file into the
 * no-backup directory, destroys all keys, then closes and deletes the database and its side files,
 * the keys directory and the cache contents. recoverInterruptedWipeIfNeeded reruns the key
 * destruction and file cleanup when the sentinel remains or a database exists without its master
 * wrapping key.
 */
package com.welvator.app.data.keystore

import com.welvator.core.crypto.KeyStore
import java.io.File

/**
 * Atomic-ish panic wipe on Android: sentinel → destroy Keystore keys → delete DB & files → recovery of interrupted wipes.
 */
class AndroidPanicWipeCoordinator(
    private val noBackupDir: File,
    private val databaseFile: File,
    private val cacheDir: File,
    private val keyStore: KeyStore,
    private val wrappingCipher: KeyWrappingCipher,
    private val closeDatabase: suspend () -> Unit,
    private val haltTransports: suspend () -> Unit = {},
) {
    private val sentinelFile = File(noBackupDir, ".wipe_in_progress")

    suspend fun executePanicWipe() {
        haltTransports()
        noBackupDir.mkdirs()
        sentinelFile.writeText("wiping")
        keyStore.destroyAllKeys()
        cleanupFilesAfterKeyDestruction()
    }

    suspend fun recoverInterruptedWipeIfNeeded(): Boolean {
        // A database without a master key can no longer be decrypted, so it counts as a wipe left
        // unfinished.
        val interrupted = (databaseFile.exists() && !wrappingCipher.hasMasterKey()) ||
            sentinelFile.exists()
        if (!interrupted) return false
        keyStore.destroyAllKeys()
        cleanupFilesAfterKeyDestruction()
        return true
    }

    suspend fun cleanupFilesAfterKeyDestruction() {
        closeDatabase()
        databaseFile.delete()
        File("${databaseFile.path}-wal").delete()
        File("${databaseFile.path}-shm").delete()
        File(noBackupDir, "keys").deleteRecursively()
        cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        // Deleted last, so a failure at any earlier step leaves the sentinel in place and recovery
        // repeats everything.
        sentinelFile.delete()
    }
}
