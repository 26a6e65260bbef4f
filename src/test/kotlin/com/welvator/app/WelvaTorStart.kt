/*
 * Runs the app's start flow once under Robolectric with native graphics and leaves its screen for
 * inspection. A shared helper builds the real Android runtime, then builds a second one from a
 * copy of its dependencies whose Nostr transport accepts cleartext ws URLs and rewrites every
 * relay URL to the loopback relay's. The test puts that runtime in the locator, launches
 * MainActivity, waits for an identity, checks the empty chat list, prints every text in the
 * semantics tree and writes a PNG of the window.
 */
package com.welvator.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welvator.stubs.keystore.SoftwareAndroidKeyStoreProvider
import com.welvator.stubs.relay.LoopbackNostrRelay
import com.welvator.transport.nostr.NostrTransport
import java.io.File
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The runtime as MainActivity builds it, with its Nostr relays rewritten to the loopback [relay]. */
internal fun loopbackRelayRuntime(relay: LoopbackNostrRelay): AndroidWelvaTorService =
    AndroidWelvaTorService(
        AndroidWelvaTorService(ApplicationProvider.getApplicationContext<Context>()).dependencies.copy(
            nostrTransportFactory = { NostrTransport(allowCleartextWsForTests = true, relayUrlRewriterForTests = { relay.url }) },
        ),
    )

/**
 * The program's start (README, "Start"): MainActivity under Robolectric with the stand-ins
 * installed as the device has them, a loopback Nostr relay in place of the public ones, the real
 * runtime started, the Chats tab showing. Prints the texts on screen and saves
 * target/welvator-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WelvaTorStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        SoftwareAndroidKeyStoreProvider.install()
        val relay = LoopbackNostrRelay.start()
        // Set before launch, so the activity uses this runtime.
        WelvaTorServiceLocator.setServiceForTests(loopbackRelayRuntime(relay))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(30_000) { WelvaTorServiceLocator.service.localIdentity.value != null }
            // A non-null Android service shows that the real runtime is running, not the fake.
            assertNotNull(WelvaTorServiceLocator.androidServiceOrNull)
            compose.onNodeWithText("No conversations yet").assertExists()

            val texts = mutableListOf<String>()
            // Walks the tree depth first, parent before children, taking both plain texts and the
            // contents of text fields.
            fun collect(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
                node.children.forEach(::collect)
            }
            // The unmerged tree keeps texts that merging would fold into a parent as separate
            // entries.
            collect(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            println("=== WelvaTor start screen ===")
            texts.forEach { println(it) }

            val png = File("target/welvator-start.png")
            // onActivity runs the drawing on the activity's thread, and the native graphics mode
            // makes the bitmap hold drawn pixels.
            scenario.onActivity { activity ->
                png.outputStream().use { activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: ${png.absolutePath}")
        }
        // Closed after the scenario has ended, when nothing uses the relay any more.
        relay.close()
    }
}
