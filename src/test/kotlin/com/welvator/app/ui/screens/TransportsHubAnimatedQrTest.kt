/*
 * Tests the animated QR transfer between two runtimes by rendering the show dialog with native
 * graphics and decoding each frame with ZXing, as a camera would. Alice's hub shows her queue with
 * auto-advance paused. Each readable frame is fed to a fountain decoder built on Bob's crypto
 * until it returns the rebuilt bundle. Bob's hub then launches the scanner, the test answers that
 * launch with the rebuilt bytes and the frame count, and the message must reach Bob's chat. A
 * second test grows the queue until the show path reports it as too large.
 */
package com.welvator.app.ui.screens

import android.Manifest
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.view.drawToBitmap
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.welvator.app.WelvaTorServiceLocator
import com.welvator.app.ui.qr.QrScannerActivity
import com.welvator.core.service.InternetConsentState
import com.welvator.transport.qr.AnimatedQrTransferController
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
class TransportsHubAnimatedQrTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /** Reads the QR code the show dialog displays now, as a camera pointed at it would. */
    private fun scanShownFrame(): String {
        compose.waitForIdle()
        // Draws the latest dialog's decor view into a bitmap; the NATIVE graphics mode on the
        // class is what makes this bitmap hold the real drawing.
        val shot = ShadowDialog.getLatestDialog().window!!.decorView.drawToBitmap()
        // Copies the pixels row by row with a stride equal to the width, the layout
        // RGBLuminanceSource reads.
        val pixels = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(shot.width, shot.height, pixels)))
        // When no code is found, decode throws a ReaderException subclass, and the loop in the
        // test catches it.
        return QRCodeReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)).text
    }

    private fun pressInDialog(label: String) = compose.onNodeWithText(label).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun shownFramesRebuildTheBundleAndTheScannersResultReachesTheOtherChat() {
        val pair = QueuedPair(compose.activity)
        WelvaTorServiceLocator.setServiceForTests(pair.alice)
        compose.setContent { TransportsHubScreen(InternetConsentState(), onOpenOnboarding = {}) }

        compose.clickInHub("Show Real Queue Animated QR (PoP-gated)")
        compose.awaitText("Frame 1 /")
        // Pausing stops the dialog from advancing on its own, so each scan sees the frame that
        // "Next frame" just brought up.
        pressInDialog("Pause")
        // The decoder is built on Bob's active crypto; the !! requires Bob's runtime to be
        // started.
        val scanner = AnimatedQrTransferController(AnimatedQrTransferController.coreFountainDecoderBridge(pair.bob.activeCryptoOrNull!!))
        var rebuilt: ByteArray? = null
        var shownFrames = 0
        while (rebuilt == null) {
            // The 100-frame cap makes a decoder that never completes fail the test instead of
            // looping forever.
            check(shownFrames++ < 100) { "no bundle rebuilt after 100 shown frames" }
            // A frame the reader cannot make out is passed over, as a camera passes over it; the
            // repair frames make up for it.
            val text = try { scanShownFrame() } catch (unreadable: ReaderException) { null }
            // Returns null until enough frames have arrived, and the bundle bytes after that.
            if (text != null) rebuilt = scanner.onScannedQrText(text)
            pressInDialog("Next frame")
        }
        pressInDialog("Done")

        WelvaTorServiceLocator.setServiceForTests(pair.bob)
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        compose.clickInHub("Scan Animated QR → Chat")
        // The number of distinct frames the decoder took is passed on, so the status line can be
        // checked against it.
        val frames = scanner.progress.value.receivedUniqueFrames
        val started = compose.answerStartedActivity(
            Intent()
                .putExtra(QrScannerActivity.EXTRA_RECONSTRUCTED_BYTES, rebuilt)
                .putExtra(QrScannerActivity.EXTRA_FOUNTAIN_FRAMES_SCANNED, frames),
        )
        // The hub must have launched the scanner in fountain stream mode.
        assertEquals(QrScannerActivity.MODE_FOUNTAIN_STREAM, started.getStringExtra(QrScannerActivity.EXTRA_SCAN_MODE))
        compose.awaitText("Scanned $frames frame(s): Imported")
        pair.awaitInBobsChat()
    }

    @Test
    fun aQueuePastTheScannerCapIsReportedInsteadOfShown() {
        val pair = QueuedPair(compose.activity)
        val bobAtAlice = pair.alice.contacts.value.single().id
        val crypto = pair.alice.activeCryptoOrNull!!
        // Six messages are added, each 2 600 random bytes encoded to 3 468 Base64 characters (4 ×
        // ceil(2600 / 3) = 4 × 867), which must push the queue past the cap.
        runBlocking { repeat(6) { pair.alice.sendMessage(bobAtAlice, Base64.getEncoder().encodeToString(crypto.randomBytes(2_600))) } }
        WelvaTorServiceLocator.setServiceForTests(pair.alice)
        compose.setContent { TransportsHubScreen(InternetConsentState(), onOpenOnboarding = {}) }
        compose.clickInHub("Show Real Queue Animated QR (PoP-gated)")
        compose.awaitText("Queue too large for animated QR")
    }
}
