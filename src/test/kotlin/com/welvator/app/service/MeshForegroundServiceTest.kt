/*
 * Drives the mesh foreground service through Robolectric's service controller and reads the status
 * notification it posts. The first test starts the service, waits for the runtime to publish a
 * local identity, turns internet mode on, and then feeds the notification's only action back into
 * the service to turn it off again. The second test sends a stop while nothing runs and expects no
 * notification at all. Every wait polls with idleUntil, because the state changes arrive after the
 * triggering call returns and some of them only land once the paused main looper runs.
 */
package com.welvator.app.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.welvator.app.WelvaTorServiceLocator
import com.welvator.app.successValue
import com.welvator.core.service.InternetMode
import com.welvator.stubs.keystore.SoftwareAndroidKeyStoreProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeshForegroundServiceTest {
    /**
     * Polls the condition, idling the main looper between checks and sleeping 10 ms so other
     * threads can progress, and fails with "timed out" after 10 000 ms. The condition is tested
     * first, so one that already holds returns at once without idling.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * The builder's content title is stored in the notification extras under EXTRA_TITLE, so it is
     * read from there.
     */
    private val Notification.title get() = extras.getString(Notification.EXTRA_TITLE)

    @Test
    fun postsTheMeshStatusAndItsTurnOffActionTurnsInternetOff() {
        SoftwareAndroidKeyStoreProvider.install()
        WelvaTorServiceLocator.resetToFakeForTests()
        val controller = Robolectric.buildService(
            MeshForegroundService::class.java,
            Intent().setAction(MeshForegroundService.ACTION_START),
        ).create().startCommand(0, 1)
        val runtime = WelvaTorServiceLocator.service
        // The foreground notification is inspected only after the runtime has published its
        // identity.
        idleUntil { runtime.localIdentity.value != null }
        assertEquals("Mesh running", shadowOf(controller.get()).lastForegroundNotification.title)

        runBlocking { runtime.setInternetMode(InternetMode.OWN_MESSAGES, true, false, null).successValue() }
        val manager = shadowOf(controller.get().getSystemService(NotificationManager::class.java))
        idleUntil { manager.getNotification(MeshForegroundService.NOTIFICATION_ID)?.title == "Internet mode ON" }
        // single() also asserts that the internet-on notification carries exactly one action.
        val turnOff = manager.getNotification(MeshForegroundService.NOTIFICATION_ID).actions.single()
        assertEquals("Turn off", turnOff.title)

        // Re-delivers the intent saved in the action's PendingIntent as a second start command
        // with startId 2, as a tap on the action would.
        controller.withIntent(shadowOf(turnOff.actionIntent).savedIntent).startCommand(0, 2)
        idleUntil { runtime.internetConsent.value.mode == InternetMode.OFF }
        // Both waits are needed: the mode turns OFF first, and the notification title can still
        // read the old state until it is posted again.
        idleUntil { manager.getNotification(MeshForegroundService.NOTIFICATION_ID)?.title == "Mesh running" }
    }

    @Test
    fun aStopRequestWhileNotRunningLeavesNoStatusNotification() {
        SoftwareAndroidKeyStoreProvider.install()
        WelvaTorServiceLocator.resetToFakeForTests()
        val controller = Robolectric.buildService(
            MeshForegroundService::class.java,
            Intent().setAction(MeshForegroundService.ACTION_STOP),
        ).create().startCommand(0, 1)
        val manager = shadowOf(controller.get().getSystemService(NotificationManager::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        // The service is destroyed before the check, so anything left posted after teardown also
        // fails the assertion.
        controller.destroy()
        assertTrue(manager.allNotifications.isEmpty())
    }
}
