package com.welvator.app.data.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.welvator.core.crypto.KeyStore

import java.io.File

import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

/**
 * Single Room database of the app, encrypted via SQLCipher.
 */
@Database(
    entities = [
        MessageEntity::class,
        ContactEntity::class,
        QueueEntryEntity::class,
        QueueFragmentEntity::class,
        SeenCacheEntity::class,
        AppSettingsEntity::class,
        PartialAssemblyEntity::class,
        PartialFragmentEntity::class,
        DeliveredMarkerEntity::class,
    ],
    version = 14,
    exportSchema = true,
)
/**
 * Schema version 14: entity changes need a version bump and a matching migration for Room to open
 * older files.
 */
abstract class WelvaTorDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao
    abstract fun contactDao(): ContactDao
    abstract fun queueDao(): QueueDao
    abstract fun seenCacheDao(): SeenCacheDao
    abstract fun settingsDao(): SettingsDao

    companion object {
        const val DB_NAME = "welvator.db"

        /**
         * Open (or create) the encrypted database using the device DB key.
         *
         * Must be called from a coroutine — [KeyStore.getOrCreateDatabaseKey]
         * is a suspend function.
         *
         * @param dbFile database file; defaults to
         *               context.getDatabasePath("welvator.db")
         */
        suspend fun openEncrypted(
            context: Context,
            keyStore: KeyStore,
            dbFile: File = context.getDatabasePath(DB_NAME),
        ): WelvaTorDatabase {
            // The native SQLCipher library must be loaded before the factory opens the database; a
            // repeated call in the same process is ignored.
            System.loadLibrary("sqlcipher")
            val rawKey = keyStore.getOrCreateDatabaseKey()
            // The finally block zeroes the key array whether build succeeds or throws. The factory
            // gets its own copy, since the helper opens the file lazily on first access.
            try {
                val factory = SupportOpenHelperFactory(rawKey.copyOf())
                return Room.databaseBuilder(
                    context,
                    WelvaTorDatabase::class.java,
                    dbFile.absolutePath,
                )
                    .openHelperFactory(factory)
                    .build()
            } finally {
                // Wipe the raw key from memory once the factory has its copy
                rawKey.fill(0)
            }
        }
    }
}
