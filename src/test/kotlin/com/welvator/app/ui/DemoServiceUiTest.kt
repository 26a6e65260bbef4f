/*
 * Exercises WelvaTorApp against the seeded fake messaging service: the simulate controls in a chat
 * and on the contacts screen, the haptic on the internet-mode switch, and the path from settings
 * into the tools hub and its onboarding. Each test clicks through the UI by visible text and then
 * checks the fake's own state flows. Every check waits up to 10 s, because a change need not have
 * landed by the time the click returns.
 */
package com.welvator.app.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.welvator.app.fake.FakeMessagingService
import com.welvator.core.service.DeliveryState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** With the demo service, WelvaTorApp shows its simulate controls and they drive the service. */
@RunWith(RobolectricTestRunner::class)
class DemoServiceUiTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Uses onAllNodesWithText because onNodeWithText fails while no node or several nodes match.
     * The wait ends once at least one node shows the exact text.
     */
    private fun awaitText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Requiring a click action picks the button over plain text that carries the same label.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /**
     * Scrolls the node into view first, for controls below the visible part of a scrolling list.
     */
    private fun scrollClick(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    @Test
    fun simulateControlsDriveTheDemoService() {
        val demo = FakeMessagingService(seedDemoData = true)
        compose.setContent { WelvaTorApp(service = demo) }
        awaitText("Alice (Verified)")
        compose.onNodeWithText("Alice (Verified)").performClick()
        // The peer count is read before the click, so the wait checks for exactly one more peer.
        val peers = demo.meshStatus.value.blePeerCount
        click("Peer +")
        compose.waitUntil(10_000) { demo.meshStatus.value.blePeerCount == peers + 1 }
        // The chat has a single text field; hasSetTextAction finds it, and its content is replaced
        // rather than appended to.
        compose.onNode(hasSetTextAction()).performTextReplacement("Hi demo")
        click("Send")
        awaitText("Hi demo")
        // Takes the last "Simulate delivered" control, relying on it belonging to the newest
        // message, which the wait below then checks is Delivered.
        compose.onAllNodesWithText("Simulate delivered").onLast().performClick()
        val alice = demo.contacts.value.first { it.displayName == "Alice (Verified)" }.id
        compose.waitUntil(10_000) {
            // Each poll takes one snapshot of the message list with first(); last() is the newest
            // message.
            runBlocking { demo.observeMessages(alice).first() }.last().deliveryState is DeliveryState.Delivered
        }

        compose.onNodeWithContentDescription("Back").performClick()
        click("Contacts")
        scrollClick("Simulate nearby message request")
        awaitText("Nearby Relay User")
        // After Accept, the request list must be empty, the sender must be a contact, and the
        // "Message requests" heading must be gone.
        scrollClick("Accept")
        compose.waitUntil(10_000) { demo.messageRequests.value.isEmpty() }
        assertTrue(demo.contacts.value.any { it.displayName == "Nearby Relay User" })
        compose.onAllNodesWithText("Message requests").assertCountEquals(0)
    }

    @Test
    fun internetSwitchGivesAHaptic() {
        val demo = FakeMessagingService(seedDemoData = true)
        val haptics = mutableListOf<HapticFeedbackType>()
        // Records every haptic the app requests; it is provided through LocalHapticFeedback so the
        // app's composables call it instead of the platform's.
        val recorder = object : HapticFeedback {
            override fun performHapticFeedback(hapticFeedbackType: HapticFeedbackType) { haptics += hapticFeedbackType }
        }
        compose.setContent { CompositionLocalProvider(LocalHapticFeedback provides recorder) { WelvaTorApp(service = demo) } }
        click("Settings")
        scrollClick("Own messages")
        // Turning the mode on goes through a confirmation dialog, and the haptic is expected only
        // after confirming.
        click("I understand, continue")
        // The list must equal exactly one LongPress, so a different haptic or an extra one keeps
        // the wait failing until it times out.
        compose.waitUntil(10_000) { haptics == listOf(HapticFeedbackType.LongPress) }
    }

    @Test
    fun settingsOpensTheToolsHubAndItsOnboarding() {
        compose.setContent { WelvaTorApp(service = FakeMessagingService(seedDemoData = true)) }
        click("Settings")
        scrollClick("Offline & Radio Tools")
        // Scrolls the tools list to the onboarding entry and clicks it through its semantics
        // action.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Show Threat-Model / Region Onboarding Flow"))
        compose.onNodeWithText("Show Threat-Model / Region Onboarding Flow").performSemanticsAction(SemanticsActions.OnClick)
        awaitText("Private Link, Unleashed")
        // Presses the onboarding button with this exact label; afterwards the onboarding title
        // must be gone.
        compose.onNode(hasText("立即开箱") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Private Link, Unleashed").fetchSemanticsNodes().isEmpty() }
    }
}
