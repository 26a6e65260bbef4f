/*
 * Tests the encrypted Room database and the Room stores built on it under Robolectric. Each test
 * opens the database through openEncrypted with a key store over the app's default keys directory,
 * writes through one or more stores, and in some tests closes and reopens to see what persisted.
 * Tests cover row survival across a restart, relay queue lookups by id, fragment assembly with a
 * one-time commit, delivery receipts accepted only from the right peer, seen-cache pruning and
 * eviction, and wipe recovery when the master key is gone but the files remain. Fixed byte
 * patterns serve as peer, message id and digest throughout.
 */
package com.welvator.app.data.db

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.welvator.app.data.crypto.LazySodiumAndroidBackend
import com.welvator.app.data.keystore.AndroidKeyStoreManager
import com.welvator.app.data.keystore.AndroidPanicWipeCoordinator
import com.welvator.app.data.keystore.HardwareAndroidKeyStoreCipher
import com.welvator.app.data.store.RoomContactStore
import com.welvator.app.data.store.RoomMessageStore
import com.welvator.app.data.store.RoomQueueStore
import com.welvator.app.data.store.RoomSeenCache
import com.welvator.app.data.store.RoomSettingsStore
import com.welvator.core.service.MessageDirection
import com.welvator.core.service.TransportKind
import com.welvator.core.store.Bytes
import com.welvator.core.store.ContactTrustState
import com.welvator.core.store.MessageTimestamps
import com.welvator.core.store.PartialAssemblyMeta
import com.welvator.core.store.PartialFrameHeader
import com.welvator.core.store.QueueEntry
import com.welvator.core.store.QueueRetryState
import com.welvator.core.store.SeenLookupResult
import com.welvator.core.store.StoredContact
import com.welvator.core.store.StoredDeliveryStatus
import com.welvator.core.store.StoredMessage
import com.welvator.core.store.StoredWireFragment
import com.welvator.stubs.keystore.SoftwareAndroidKeyStoreProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WelvaTorDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val crypto = LazySodiumAndroidBackend()
    private val peer = Bytes.fromHex("aa".repeat(32))
    private val msgId = Bytes.fromHex("01".repeat(16))
    private val digest = Bytes.fromHex("0d".repeat(16))

    @Before
    fun installKeyStoreProvider() = SoftwareAndroidKeyStoreProvider.install()

    /**
     * A new manager on each call over the same keys directory, so a reopen reads the key files the
     * first open wrote.
     */
    private fun keyStore() =
        AndroidKeyStoreManager(AndroidKeyStoreManager.defaultKeysDir(context), crypto)

    /**
     * Each open goes through the key store, so every open must recover the same database key.
     */
    private suspend fun open() = WelvaTorDatabase.openEncrypted(context, keyStore())

    /**
     * One message under the shared id and peer; only direction, status and read flag vary.
     */
    private fun message(direction: MessageDirection, status: StoredDeliveryStatus, isRead: Boolean = true) =
        StoredMessage(
            msgId, peer, direction, "hi", timestamps = MessageTimestamps(1L, 9_000_000L, 1L),
            deliveryStatus = status, transportsUsed = emptySet(), isRead = isRead,
        )

    @Test
    fun allFiveDaosKeepTheirRowsAcrossARestart() = runBlocking {
        val db = open()
        RoomContactStore(db).upsertContact(
            StoredContact(peer, Bytes.fromHex("bb".repeat(32)), Bytes.fromHex("cc".repeat(8)), "Ann",
                ContactTrustState.UNVERIFIED, "fp", 1L),
        )
        val fragment = StoredWireFragment(msgId, 0, 1, Bytes.fromHex("ff"))
        val entry = QueueEntry(msgId, 1, Bytes.fromHex("bb".repeat(32)), false, null, 1L, 9_000_000L, 9_000L,
            QueueRetryState(0, 0L, StoredDeliveryStatus.QUEUED))
        // The message, its queue entry and its single fragment are written in one call.
        RoomQueueStore(db).enqueueOutboundAtomic(message(MessageDirection.OUTBOUND, StoredDeliveryStatus.QUEUED), entry, listOf(fragment))
        // The first sight of this id, index and digest.
        assertEquals(SeenLookupResult.New, RoomSeenCache(db).checkAndRecord(msgId, 0, digest, 0L, 10_000L))
        RoomSettingsStore(db).updateDisplayName("Me")
        db.close()

        // The database key is wrapped by the key store's master key.
        val androidKeyStore = java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        assertTrue(androidKeyStore.containsAlias(HardwareAndroidKeyStoreCipher.MASTER_KEY_ALIAS))

        val reopened = open()
        assertEquals("Ann", RoomContactStore(reopened).getByEd25519Pk(peer)?.displayName)
        assertEquals("hi", RoomMessageStore(reopened).getMessage(msgId)?.text)
        // The entry is listed as due at time 1 and equals what was written before the restart.
        assertEquals(listOf(entry), RoomQueueStore(reopened).listDueEntries(1L))
        assertEquals(listOf(fragment), RoomQueueStore(reopened).getFragments(msgId))
        // The seen row survived: the same id, index and digest is a Duplicate, while the same id
        // and index with another digest is a Conflict.
        assertEquals(SeenLookupResult.Duplicate, RoomSeenCache(reopened).checkAndRecord(msgId, 0, digest, 0L, 10_000L))
        assertEquals(SeenLookupResult.Conflict, RoomSeenCache(reopened).checkAndRecord(msgId, 0, msgId, 0L, 10_000L))
        assertEquals("Me", RoomSettingsStore(reopened).getSettings().localDisplayName)
        reopened.close()
    }

    @Test
    fun aRelayedFragmentIsFoundAndRemovedUnderTheIdItsListingGives() = runBlocking {
        // The router reads, sends and removes a due entry by the msgId the listing hands it.
        val queue = RoomQueueStore(open())
        val fragment = StoredWireFragment(msgId, 2, 3, Bytes.fromHex("ff"))
        queue.enqueueRelayFrame(QueueEntry(msgId, 1, null, true, "n1", 1L, 9_000_000L, 9_000L,
            QueueRetryState(0, 0L, StoredDeliveryStatus.QUEUED)), fragment)
        // single() also checks that exactly one entry is due.
        val due = queue.listDueEntries(1L).single()
        assertEquals(listOf(fragment), queue.getFragments(due.msgId))
        // Removing by the id from the listing must leave nothing due.
        queue.completeAndRemove(due.msgId)
        assertEquals(emptyList<QueueEntry>(), queue.listDueEntries(1L))
    }

    @Test
    fun fragmentsCompleteAnAssemblyAndTheMessageCommitsOnce() = runBlocking {
        val store = RoomMessageStore(open())
        val meta = PartialAssemblyMeta(msgId, PartialFrameHeader(1, 1, 0, 2, 4, 100L), "n1", 0L, 600_000L, 0)
        // receivedBitmap keeps one bit per stored index: index 0 gives 1, and adding index 1 below
        // gives 3, binary 11.
        assertEquals(1, store.upsertPartialFragment(meta, 0, Bytes.fromHex("0102"))?.receivedBitmap)
        // Other bytes for a stored index, or another header, are conflicts.
        assertNull(store.upsertPartialFragment(meta, 0, Bytes.fromHex("0909")))
        assertNull(store.upsertPartialFragment(meta.copy(header = meta.header.copy(fragTotal = 3)), 1, Bytes.fromHex("0304")))
        assertEquals(3, store.upsertPartialFragment(meta, 1, Bytes.fromHex("0304"))?.receivedBitmap)
        // Fragments come back in index order, each with the bytes first stored for it.
        assertEquals(listOf(Bytes.fromHex("0102"), Bytes.fromHex("0304")), store.getAllPartialFragments(msgId))

        val inbound = message(MessageDirection.INBOUND, StoredDeliveryStatus.DELIVERED_CONFIRMED, isRead = false)
        // The first commit stores the message and returns true; the second, for the same message,
        // returns false, and the partial assembly is gone afterwards.
        assertTrue(store.commitVerifiedInboundMessage(inbound))
        assertFalse(store.commitVerifiedInboundMessage(inbound))
        assertNull(store.getPartialMeta(msgId))
        // The unread inbound message counts once for its peer until the conversation is marked
        // read.
        assertEquals(mapOf(peer to 1), store.observeUnreadCounts().first())
        store.markConversationRead(peer)
        assertEquals(emptyMap<Bytes, Int>(), store.observeUnreadCounts().first())
    }

    @Test
    fun onlyTheConversationPeerConfirmsDelivery() = runBlocking {
        val db = open()
        val store = RoomMessageStore(db)
        // Enqueued as SENT with no fragments, so the message counts as pending for its peer.
        RoomQueueStore(db).enqueueOutboundAtomic(
            message(MessageDirection.OUTBOUND, StoredDeliveryStatus.SENT), QueueEntry(msgId, 1, null, false, null,
                1L, 9_000_000L, 9_000L, QueueRetryState(0, 0L, StoredDeliveryStatus.SENT)), emptyList(),
        )
        assertEquals(mapOf(peer to 1), store.observePendingCountsByPeer().first())
        val stranger = Bytes.fromHex("ee".repeat(32))
        // A receipt from a key other than the message's peer is refused.
        assertFalse(store.commitVerifiedReceipt(Bytes.fromHex("02".repeat(16)), 9_000L, msgId, stranger, 5L, TransportKind.BLE))
        // The peer's receipt marks delivery, stamps savedAtMs with its 5 and records BLE as the
        // transport used.
        assertTrue(store.commitVerifiedReceipt(Bytes.fromHex("03".repeat(16)), 9_000L, msgId, peer, 5L, TransportKind.BLE))
        val delivered = store.getMessage(msgId)!!
        assertEquals(StoredDeliveryStatus.DELIVERED_CONFIRMED, delivered.deliveryStatus)
        assertEquals(5L, delivered.timestamps.savedAtMs)
        assertEquals(setOf(TransportKind.BLE), delivered.transportsUsed)
    }

    @Test
    fun theSeenCachePrunesExpiredRowsAndEvictsTheSoonestToExpire() = runBlocking {
        // Room for two rows only, so the third insert forces an eviction.
        val cache = RoomSeenCache(open(), maxEntries = 2)
        // Inserts ids 00…, 01… and 02… expiring at 300, 100 and 200.
        for ((i, expiry) in listOf(300L, 100L, 200L).withIndex()) {
            cache.checkAndRecord(Bytes.fromHex("0$i".repeat(16)), 0, digest, 0L, expiry)
        }
        assertEquals(2, cache.size())
        // The row expiring at 100 made room for the third.
        assertEquals(SeenLookupResult.New, cache.checkAndRecord(Bytes.fromHex("01".repeat(16)), 0, digest, 0L, 400L))
        // Storing 01 again at 400 evicted the 200 row in turn, leaving rows at 300 and 400, so
        // pruning at 350 removes just one.
        assertEquals(1, cache.pruneExpired(350L))
    }

    @Test
    fun aDatabaseLeftWithoutItsMasterKeyIsWipedBeforeOpening() = runBlocking {
        val db = open()
        RoomSettingsStore(db).updateDisplayName("Me")
        db.close()
        // A wipe stopped after the master key went, before the files did.
        HardwareAndroidKeyStoreCipher().deleteMasterKey()
        val dbFile = context.getDatabasePath(WelvaTorDatabase.DB_NAME)
        val coordinator = AndroidPanicWipeCoordinator(context.noBackupFilesDir, dbFile, context.cacheDir,
            keyStore(), HardwareAndroidKeyStoreCipher(), {})
        // The first call finds the database without its key and deletes the file; the second finds
        // nothing to do.
        assertTrue(coordinator.recoverInterruptedWipeIfNeeded())
        assertFalse(dbFile.exists())
        assertFalse(coordinator.recoverInterruptedWipeIfNeeded())
        // Opening again gives an empty database with no display name.
        assertNull(RoomSettingsStore(open()).getSettings().localDisplayName)
    }
}
