/*
 * Tests the public amateur-radio beacon path with a real runtime and the acoustic modem, with
 * AcousticLoopback standing in for the air. The first test drives the adapter through the screen's
 * transmit and listen functions: a licensed signed beacon is sent and verified, receive-only mode
 * refuses to send, and a frame shaped as encrypted is refused both outbound and inbound. The
 * second test goes through the hub UI: the mode label must survive scrolling, and a callsign typed
 * in lowercase must transmit. Each test resets the locator first and shuts down whatever Android
 * runtime is registered afterwards.
 */
package com.welvator.app.ui.screens

import android.Manifest
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.welvator.app.AndroidWelvaTorService
import com.welvator.app.WelvaTorServiceLocator
import com.welvator.core.service.InternetConsentState
import com.welvator.stubs.keystore.SoftwareAndroidKeyStoreProvider
import com.welvator.transport.radio.AcousticAfskRadioModem
import com.welvator.transport.radio.AndroidAcousticRadioModem
import com.welvator.transport.radio.PublicRadioFrame
import com.welvator.transport.radio.RadioPublicAudioAdapter
import com.welvator.transport.radio.RadioTransmitResult
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PublicRadioBeaconTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Installed when each test instance is built and removed in tearDown, so the static audio
     * hooks do not leak into the next test.
     */
    private val air = AcousticLoopback().install()
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun setUp() {
        SoftwareAndroidKeyStoreProvider.install()
        WelvaTorServiceLocator.resetToFakeForTests()
    }

    @After
    fun tearDown() {
        air.remove()
        // With no Android runtime registered, androidServiceOrNull is null and the shutdown is
        // skipped.
        runBlocking { WelvaTorServiceLocator.androidServiceOrNull?.shutdownAndCloseDatabase() }
    }

    @Test
    fun licensedBeaconIsHeardAndVerifiedWhileReceiveOnlyAndEncryptedFramesAreRefused() = runBlocking {
        (WelvaTorServiceLocator.initializeRealRuntime(app) as AndroidWelvaTorService).start()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val modem = AndroidAcousticRadioModem(app)
        val adapter = RadioPublicAudioAdapter(modem)
        val status = mutableStateOf("")

        // The callsign is given with spaces and in lowercase; the checks below expect it trimmed
        // and uppercased to K1ABC.
        assertTrue(adapter.enableLicensedTransmit(" k1abc ", confirmedAmateurLicence = true))
        // Gets a fresh state holding the adapter's current state, and writes its outcome into
        // status.
        transmitBeaconStatus(adapter, mutableStateOf(adapter.state.value), status)
        assertTrue(status.value, status.value.startsWith("Transmitted signed public beacon as K1ABC"))
        // Hears the beacon that the transmit just played into the loopback.
        listenRadioAudio(modem, adapter, status)
        assertEquals("Verified public beacon from K1ABC: K1ABC public beacon", status.value)

        // In receive-only mode, the same transmit call must report a rejection instead of sending.
        adapter.startReceiveOnly()
        transmitBeaconStatus(adapter, mutableStateOf(adapter.state.value), status)
        assertEquals("Rejected: Radio adapter is in receive-only mode or missing licensed callsign", status.value)

        // An encrypted envelope (byte 1 = 0x20, byte 2 = 0x01) is refused going out and coming in.
        val encrypted = byteArrayOf(0x01, 0x20, 0x01) + ByteArray(130)
        // Licensed transmit is enabled again, so the refusal below comes from the payload check
        // and not from receive-only mode.
        adapter.enableLicensedTransmit("K1ABC", confirmedAmateurLicence = true)
        val refused = adapter.transmitPublicSigned(PublicRadioFrame(0x80, false, "K1ABC", encrypted))
        assertEquals(RadioTransmitResult.Rejected("Encrypted payloads are forbidden in public amateur-radio mode"), refused)
        // The unchecked modulation gets past the outbound refusal, and air.hear injects the result
        // without a track, so the listener itself must refuse it.
        air.hear(AcousticAfskRadioModem().modulateRawFrameUncheckedForTesting(encrypted))
        listenAfterMicPermission(modem, adapter, status)
        assertTrue(status.value, status.value.startsWith("Rejected inbound frame: Refused encrypted"))
    }

    @Test
    fun hubRadioModeStaysWithItsBannerSoLicensedTransmitWorks() {
        WelvaTorServiceLocator.setServiceForTests(startedRuntime(compose.activity, "radio"))
        compose.setContent { TransportsHubScreen(InternetConsentState(), onOpenOnboarding = {}) }
        val mode = "PUBLIC, not encrypted • Receive-only"
        // The card's mode label is awaited before any scrolling takes place.
        compose.clickInHub("Receive-only")
        compose.awaitText(mode)
        // The banner at the top of the list; the card keeps its mode after scrolling back to it.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("[RADIO] $mode", substring = true))
        // After scrolling away to the banner and back down to the callsign field, the card must
        // still show receive-only.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Licensed callsign"))
        compose.onNodeWithText(mode).assertExists()

        // Entered in lowercase; the final status expects DL1ABC.
        compose.onNodeWithText("Licensed callsign").performTextInput("dl1abc")
        // onNode requires exactly one toggleable node, and it is switched on before licensed TX is
        // enabled.
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        compose.clickInHub("Enable licensed TX")
        compose.clickInHub("Transmit signed beacon")
        compose.awaitText("Transmitted signed public beacon as DL1ABC")
    }
}
