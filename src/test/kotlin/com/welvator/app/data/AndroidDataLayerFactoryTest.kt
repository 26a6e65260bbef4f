/*
 * Checks that AndroidDataLayerFactory.create returns a messaging service joined to the stores it
 * hands back: a display name set through the service is read from the settings store, and starting
 * the service leaves an identity in the key store. A later create must finish a wipe whose
 * sentinel file was left behind. Both creates share one scope, which is cancelled at the end.
 */
package com.welvator.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.welvator.core.service.ServiceResult
import com.welvator.stubs.keystore.SoftwareAndroidKeyStoreProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidDataLayerFactoryTest {
    @Test
    fun createJoinsTheCoreToRoomAndFinishesAnInterruptedWipe() = runBlocking {
        SoftwareAndroidKeyStoreProvider.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A SupervisorJob keeps one failed child from cancelling the others in the scope both data
        // layers use.
        val scope = CoroutineScope(SupervisorJob())
        val first = AndroidDataLayerFactory.create(context, scope)
        assertFalse(first.recoveredInterruptedWipe)
        assertTrue(first.messagingService.start() is ServiceResult.Success)
        first.messagingService.setDisplayName("Me")
        assertEquals("Me", first.settingsStore.getSettings().localDisplayName)
        assertTrue(first.keyStore.hasIdentity())
        first.messagingService.stop()
        // Closed before the second create, which opens the same database.
        first.database.close()

        // A wipe stopped after writing its sentinel is finished by the next create.
        File(context.noBackupFilesDir, ".wipe_in_progress").writeText("wiping")
        val second = AndroidDataLayerFactory.create(context, scope)
        // The sentinel makes create report a recovered wipe and leaves no identity and no display
        // name.
        assertTrue(second.recoveredInterruptedWipe)
        assertFalse(second.keyStore.hasIdentity())
        assertNull(second.settingsStore.getSettings().localDisplayName)
        second.database.close()
        scope.cancel()
    }
}
