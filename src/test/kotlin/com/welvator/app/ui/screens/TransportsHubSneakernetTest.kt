/*
 * Tests the file-based bundle path between two runtimes and the satellite slow-link switch.
 * Alice's hub exports her queue to a document that the test serves through the shadow content
 * resolver, which captures the bytes. Bob's hub then imports the same document, the message must
 * reach his chat, and a copy with its last byte changed must fail the signature check. The second
 * test switches the Nostr link profile from the hub and reads it back from the runtime's
 * transport.
 */
package com.welvator.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.welvator.app.WelvaTorServiceLocator
import com.welvator.core.service.InternetConsentState
import com.welvator.transport.nostr.NostrLinkProfile
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TransportsHubSneakernetTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun exportedBundleFileImportsIntoTheOtherPhonesChatAndATamperedOneIsRejected() {
        val pair = QueuedPair(compose.activity)
        WelvaTorServiceLocator.setServiceForTests(pair.alice)
        compose.setContent { TransportsHubScreen(InternetConsentState(), onOpenOnboarding = {}) }
        // The picked document, served as the system's document provider would serve it.
        val document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aqueue.omb")
        val resolver = shadowOf(compose.activity.contentResolver)
        val written = ByteArrayOutputStream()
        // Everything the export writes to the document lands in written.
        resolver.registerOutputStream(document, written)

        compose.clickInHub("Export Real Queue → .omb")
        // The launch is answered with the document URI, which is where the export then writes.
        compose.answerStartedActivity(Intent().setData(document))
        compose.awaitText("Exported signed")

        WelvaTorServiceLocator.setServiceForTests(pair.bob)
        // The supplier creates a new stream on each open, so every import reads the bytes from the
        // start.
        resolver.registerInputStreamSupplier(document) { ByteArrayInputStream(written.toByteArray()) }
        compose.clickInHub("Import Clipboard → Chat")
        compose.answerStartedActivity(Intent().setData(document))
        compose.awaitText("1 msg(s) delivered")
        pair.awaitInBobsChat()

        // Adding 1 and converting with toByte wraps around: a last byte of 127 becomes -128, and
        // -1 becomes 0. The file therefore always differs from the exported one in its final byte.
        val tampered = written.toByteArray().also { it[it.size - 1] = (it.last() + 1).toByte() }
        resolver.registerInputStreamSupplier(document) { ByteArrayInputStream(tampered) }
        compose.clickInHub("Import Clipboard → Chat")
        compose.answerStartedActivity(Intent().setData(document))
        compose.awaitText("Invalid .omb Ed25519 signature")
    }

    @Test
    fun satelliteButtonSwitchesTheNostrProfile() {
        val alice = startedRuntime(compose.activity, "satellite")
        WelvaTorServiceLocator.setServiceForTests(alice)
        compose.setContent { TransportsHubScreen(InternetConsentState(), onOpenOnboarding = {}) }
        compose.clickInHub("SATELLITE_SLOW_LINK")
        // While activeNostrTransportOrNull is null the condition stays false, so the wait fails
        // only by timing out.
        compose.waitUntil(10_000) { alice.activeNostrTransportOrNull?.currentProfile() == NostrLinkProfile.SATELLITE_SLOW_LINK }
        compose.awaitText("Slow-link: true")
        compose.clickInHub("STANDARD")
        compose.waitUntil(10_000) { alice.activeNostrTransportOrNull?.currentProfile() == NostrLinkProfile.STANDARD }
    }
}
