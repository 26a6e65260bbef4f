/*
 * Checks the Android messaging runtime end to end under Robolectric. One service instance stores
 * an identity, a contact, a sent message, a display name and an internet mode, then is stopped and
 * closed, and a new instance over the same context must read all of it back. That instance then
 * runs a panic wipe, which must remove the database file, the key files and the master key and
 * refuse further sends. A later start must build a new identity with no contacts. Two top-level
 * helpers make a peer's card and unwrap a successful result.
 */
package com.welvator.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.welvator.app.data.crypto.LazySodiumAndroidBackend
import com.welvator.app.data.db.WelvaTorDatabase
import com.welvator.app.data.keystore.HardwareAndroidKeyStoreCipher
import com.welvator.core.envelope.ContactCardData
import com.welvator.core.envelope.ContactCardUriCodec
import com.welvator.core.service.InternetMode
import com.welvator.core.service.ServiceError
import com.welvator.core.service.ServiceResult
import com.welvator.core.store.InMemoryKeyStore
import com.welvator.stubs.keystore.SoftwareAndroidKeyStoreProvider
import java.io.File
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A contact card of another identity, as a peer would show it. */
fun peerCard(name: String = "Bob"): String = runBlocking {
    // Each call makes a new identity in an in-memory key store, so the card belongs to a peer the
    // service under test has never seen.
    val id = InMemoryKeyStore(LazySodiumAndroidBackend()).getOrCreateIdentity()
    ContactCardUriCodec.encodeUri(ContactCardData(1, name, id.ed25519PublicKey, id.x25519PublicKey, id.keyId))
}

/**
 * Casts to Success, so a Failure throws ClassCastException and fails the calling test at that
 * step.
 */
fun <T> ServiceResult<T>.successValue(): T = (this as ServiceResult.Success).value

@RunWith(RobolectricTestRunner::class)
class AndroidWelvaTorServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun setUp() {
        // Installed before anything touches keys, so the runtime's AndroidKeyStore lookups have a
        // provider in the Robolectric JVM.
        SoftwareAndroidKeyStoreProvider.install()
        // Resets the locator before each test; the test below then puts the real runtime in place
        // itself.
        WelvaTorServiceLocator.resetToFakeForTests()
    }

    @Test
    fun dataSurvivesARestartAndAPanicWipeStartsAfresh() = runBlocking {
        val service = WelvaTorServiceLocator.initializeRealRuntime(context) as AndroidWelvaTorService
        service.start().successValue()
        val identity = service.localIdentity.filterNotNull().first()
        val bob = service.importContactCard(peerCard()).successValue()
        service.sendMessage(bob.id, "hello").successValue()
        service.setDisplayName("Me").successValue()
        service.setInternetMode(InternetMode.OWN_MESSAGES, true, false, null).successValue()
        service.stop().successValue()
        // Closing the database here lets the second instance below open the same files without the
        // first still holding them.
        service.shutdownAndCloseDatabase()

        val restarted = AndroidWelvaTorService(context)
        restarted.start().successValue()
        assertEquals(identity.ed25519PublicKeyHex, restarted.localIdentity.filterNotNull().first().ed25519PublicKeyHex)
        assertEquals("Me", restarted.localIdentity.filterNotNull().first().displayName)
        assertEquals(listOf(bob.id), restarted.contacts.value.map { it.id })
        assertEquals(listOf("hello"), restarted.observeMessages(bob.id).first { it.isNotEmpty() }.map { it.body })
        assertEquals(InternetMode.OWN_MESSAGES, restarted.internetConsent.value.mode)

        // The same instance is kept after the wipe, so it must refuse work and still be able to
        // start again.
        restarted.requestPanicWipe().successValue()
        assertFalse(context.getDatabasePath(WelvaTorDatabase.DB_NAME).exists())
        assertTrue(File(context.noBackupFilesDir, "keys").listFiles().isNullOrEmpty())
        assertFalse(HardwareAndroidKeyStoreCipher().hasMasterKey())
        assertEquals(ServiceError.ServiceWiped, (restarted.sendMessage(bob.id, "x") as ServiceResult.Failure).error)

        // No key material is left, so this start creates a new identity instead of reading the old
        // one.
        restarted.start().successValue()
        assertNotEquals(identity.ed25519PublicKeyHex, restarted.localIdentity.filterNotNull().first().ed25519PublicKeyHex)
        assertTrue(restarted.contacts.value.isEmpty())
        restarted.shutdownAndCloseDatabase()
    }
}
