/*
 * Drives MainActivity with an empty Compose rule under Robolectric, launching the activity per
 * test and reading the locator's service at each use, so tests see whichever service the activity
 * or the test put in place. Helpers wait on semantics nodes for up to 30 seconds, click nodes that
 * carry both a text and a click action, and find text fields by label. Tests cover saving a
 * display name, adding a contact from a card URI or from an NFC launch intent, sending a message,
 * the internet-mode disclosure against a loopback relay, and the triple-tap wipe with a fresh
 * start. After each test the activity closes and any Android service's database is shut.
 */
package com.welvator.app

import android.content.Intent
import android.nfc.NfcAdapter
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welvator.app.data.crypto.LazySodiumAndroidBackend
import com.welvator.core.crypto.ProtocolCrypto
import com.welvator.core.envelope.ContactCardData
import com.welvator.core.envelope.ContactCardUriCodec
import com.welvator.core.service.InternetMode
import com.welvator.core.service.MessagingService
import com.welvator.core.service.ServiceResult
import com.welvator.core.store.Bytes
import com.welvator.stubs.keystore.SoftwareAndroidKeyStoreProvider
import com.welvator.stubs.relay.LoopbackNostrRelay
import com.welvator.transport.nfc.NfcContactExchangeAdapter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The tabs, the chat thread, the disclosure and the panic wipe, from MainActivity on the real runtime. */
@RunWith(RobolectricTestRunner::class)
class MainActivityUiTest {
    /**
     * Empty, since each test launches the activity itself through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * A getter rather than a stored value, so after setServiceForTests or a wipe each read returns
     * the locator's current service.
     */
    private val service: MessagingService get() = WelvaTorServiceLocator.service

    @Before
    fun installStandIns() {
        SoftwareAndroidKeyStoreProvider.install()
        // No demo data, so screens start empty and only what a test adds shows up.
        WelvaTorServiceLocator.resetToFakeForTests(seedDemoData = false)
    }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Blocks until the runtime has an identity, which the tests need before they touch screens
        // or the service.
        await { service.localIdentity.value != null }
    }

    @After
    fun close() {
        scenario.close()
        // androidServiceOrNull is null when no Android service was made, and then nothing is shut
        // down.
        runBlocking { WelvaTorServiceLocator.androidServiceOrNull?.shutdownAndCloseDatabase() }
    }

    /**
     * Polls the condition for up to 30 000 ms and fails the test with a timeout if it never turns
     * true.
     */
    private fun await(condition: () -> Boolean) = compose.waitUntil(30_000, condition)

    /**
     * With substring set, the text may match inside a longer node text, as the internet-mode
     * banner needs.
     */
    private fun awaitText(text: String, substring: Boolean = false) =
        await { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    // Waits out the snackbar too, which covers the buttons at the bottom of the screen.
    private fun awaitSnackbar(text: String) {
        awaitText(text)
        await { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Requiring a click action skips plain labels with the same text; onNode still fails if more
     * than one clickable node matches.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /**
     * Scrolling first reaches buttons that sit below the visible part of a scrolling screen.
     */
    private fun scrollClick(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    /**
     * Matches an editable field whose semantics carry the label text.
     */
    private fun field(label: String): SemanticsMatcher = hasSetTextAction() and hasText(label)

    /**
     * Makes fresh key pairs on each call and derives the key id from both public keys, so every
     * call yields a different Bob.
     */
    private fun bobCardUri(): String {
        val crypto = LazySodiumAndroidBackend()
        val ed = crypto.ed25519GenerateKeyPair().publicKey
        val x = crypto.x25519GenerateKeyPair().publicKey
        return ContactCardUriCodec.encodeUri(
            ContactCardData(
                displayName = "Bob",
                ed25519Pk = Bytes.copyOf(ed),
                x25519Pk = Bytes.copyOf(x),
                keyId = ProtocolCrypto.deriveKeyId(crypto, ed, x),
            ),
        )
    }

    @Test
    fun displayNameShowsInContacts() {
        launch()
        click("Contacts")
        compose.onNode(field("Display name")).performTextReplacement("Alice")
        scrollClick("Save name")
        awaitText("Name: Alice")
        assertEquals("Alice", service.localIdentity.value?.displayName)
    }

    @Test
    fun contactFromCardUriAppearsAndItsChatOpens() {
        launch()
        click("Contacts")
        compose.onNode(field("Contact card URI")).performScrollTo().performTextReplacement("welvator://c/old")
        scrollClick("Add contact")
        // The old-style URI is rejected with this message before the valid card is typed into the
        // same field.
        awaitSnackbar("Contact card URI must start with welvator://c/v1/")
        compose.onNode(field("Contact card URI")).performScrollTo().performTextReplacement(bobCardUri())
        scrollClick("Add contact")
        awaitSnackbar("Contact added: Bob")
        scrollClick("Chat")
        awaitText("End-to-end encrypted")
        compose.onNodeWithText("Bob").assertExists()
    }

    @Test
    fun nfcCardThatStartsTheAppIsImportedOnceTheRuntimeRuns() {
        // The !! fails the test at once if no NDEF message could be built from the URI.
        val tag = NfcContactExchangeAdapter.buildContactNdefMessage(bobCardUri())!!
        // This test skips launch(), so nothing waits for the identity first; the intent's card has
        // to be imported once the runtime is running.
        scenario = ActivityScenario.launch(
            Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
                .setAction(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(tag)),
        )
        awaitSnackbar("NFC contact imported: Bob")
        click("Contacts")
        awaitText("Bob")
    }

    @Test
    fun sentMessageShowsInTheThreadWithItsDeliveryState() {
        launch()
        // The contact is added through the service, not the screen, so this test covers only the
        // thread and the send path.
        val bob = runBlocking { service.importContactCard(bobCardUri()) }
        assertTrue(bob is ServiceResult.Success)
        awaitText("Bob")
        compose.onNodeWithText("Bob").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Hello Bob")
        click("Send")
        awaitText("Hello Bob")
        // With the internet off and no one nearby, the sent message stays in this waiting state.
        awaitText("Waiting: internet off, no one nearby")
        compose.onAllNodesWithText("Peer +").assertCountEquals(0)
    }

    @Test
    fun ownMessagesAsksForTheDisclosureFirst() {
        // The real runtime as MainActivity builds it, with its relays rewritten to a loopback relay.
        val relay = LoopbackNostrRelay.start()
        // Set before launch, so the activity runs on this runtime with its relays pointed at the
        // loopback relay.
        WelvaTorServiceLocator.setServiceForTests(loopbackRelayRuntime(relay))
        launch()
        click("Settings")
        scrollClick("Own messages")
        awaitText("Turn On Internet Mode?")
        // Showing the disclosure alone leaves the mode OFF; only the confirm button below changes
        // it.
        assertEquals(InternetMode.OFF, service.internetConsent.value.mode)
        click("I understand, continue")
        // Waits for both the mode change and a connected relay, so the loopback relay must have
        // taken the connection.
        await { service.internetConsent.value.mode == InternetMode.OWN_MESSAGES && service.meshStatus.value.connectedRelayCount > 0 }
        awaitText("INTERNET MODE ON", substring = true)
        click("Turn internet off")
        await { service.internetConsent.value.mode == InternetMode.OFF }
        relay.close()
    }

    @Test
    fun tripleTapWipesAndStartFreshMakesANewIdentity() {
        launch()
        val before = service.localIdentity.value!!.fingerprint
        // Three taps on the title open the wipe dialog.
        repeat(3) { compose.onNodeWithText("WelvaTor").performClick() }
        awaitText("Wipe everything?")
        // After the dialog shows, the test waits for the wipe's result screen without any further
        // input.
        awaitText("Device Wiped")
        click("Start fresh")
        // The new identity is told apart from the old one by its fingerprint.
        await { service.localIdentity.value.let { it != null && it.fingerprint != before } }
        awaitText("No conversations yet")
    }
}
