/*
 * Shared Compose UI for showing the transport state and running the wipe flow. It provides a top
 * bar whose colors follow Internet Mode and which reports a triple tap on its title. It also
 * provides a full-width banner that turns consent and mesh status into one status line and one
 * action pill. It also provides dialogs for the panic-wipe countdown and for opting in to online
 * transport or bridging, plus a wiped-state screen. Every component reads only its parameters and
 * reports user choices only through callbacks. The only local state is the top bar's tap counter
 * and the countdown's seconds.
 */
package com.welvator.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welvator.app.R
import com.welvator.core.service.InternetConsentState
import com.welvator.core.service.MeshStatus
import com.welvator.core.service.TransportKind
import kotlinx.coroutines.delay

@kotlin.OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WelvaTorTopBar(
    isInternetMode: Boolean,
    title: String = stringResource(R.string.app_name),
    subtitle: String? = null,
    navigationAction: (@Composable () -> Unit)? = null,
    trailingAction: (@Composable () -> Unit)? = null,
    onTripleTapLogo: () -> Unit,
) {
    // The tap count and the time of the last tap are remembered, so they survive recomposition,
    // but they reset to zero whenever the bar leaves composition.
    var taps by remember { mutableIntStateOf(0) }
    // Starts at 0 so the first tap's gap is the full epoch time, which is far above the window, so
    // the first tap always counts as 1.
    var lastTap by remember { mutableLongStateOf(0L) }

    // Only isInternetMode switches the palette: fixed colors for Internet Mode, and theme surface
    // colors otherwise. Both values feed the title, icons and actions through topAppBarColors
    // below.
    val containerColor = if (isInternetMode) Color(0xFFB91C1C) else MaterialTheme.colorScheme.surface
    val contentColor = if (isInternetMode) Color.White else MaterialTheme.colorScheme.onSurface

    Column {
        TopAppBar(
            title = {
                Row(
                    modifier =
                        Modifier.clickable {
                            // Taps count as a series while each follows the previous within 1.5 s.
                            val now = System.currentTimeMillis()
                            // Example: taps at 0 ms, 1000 ms and 2200 ms give counts 1, 2 and 3
                            // and fire the callback. Taps at 0, 1000 and 2600 ms restart at 1 on
                            // the third, because its gap of 1600 ms is over the 1500 ms window.
                            taps = if (now - lastTap <= 1500L) taps + 1 else 1
                            lastTap = now
                            // The counter resets before the callback runs, so a fourth quick tap
                            // starts a new series instead of firing again.
                            if (taps >= 3) {
                                taps = 0
                                onTripleTapLogo()
                            }
                        },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The logo mark takes the leading slot only when there is no navigation
                    // action, so a screen with a back icon shows no mark.
                    if (navigationAction == null) {
                        WelvaTorMark(
                            tint = if (isInternetMode) contentColor else MaterialTheme.colorScheme.primary,
                        )
                    }
                    Column {
                        Text(
                            text = title,
                            style = MaterialTheme.typography.titleLarge,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Both null and whitespace-only subtitles are skipped, so the title keeps
                        // a single line in those cases.
                        if (!subtitle.isNullOrBlank()) {
                            Text(
                                text = subtitle,
                                style = MaterialTheme.typography.labelSmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                color = contentColor.copy(alpha = 0.80f),
                            )
                        }
                    }
                }
            },
            navigationIcon = {
                if (navigationAction != null) {
                    navigationAction()
                }
            },
            actions = {
                if (trailingAction != null) {
                    trailingAction()
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = containerColor,
                navigationIconContentColor = contentColor,
                titleContentColor = contentColor,
                actionIconContentColor = contentColor,
            ),
        )
        // The divider is drawn only outside Internet Mode; in Internet Mode the bar's own
        // container color marks its lower edge.
        if (!isInternetMode) {
            HorizontalDivider(
                thickness = 1.dp,
                color = MaterialTheme.colorScheme.outlineVariant,
            )
        }
    }
}

/**
 * Draws a triangle whose three corners also have spokes to an inner point, with a dot on each
 * corner. All positions are fractions of the 28 dp canvas, so they scale with its size.
 */
@Composable
private fun WelvaTorMark(tint: Color) {
    Canvas(modifier = Modifier.size(28.dp)) {
        // At 28 dp the top corner sits at about (14, 6.2) dp, the lower corners at (5.6, 20.2) and
        // (22.4, 20.2), and the inner point at (14, 14.6).
        val topCenter = Offset(size.width * 0.50f, size.height * 0.22f)
        val bottomLeft = Offset(size.width * 0.20f, size.height * 0.72f)
        val bottomRight = Offset(size.width * 0.80f, size.height * 0.72f)
        val center = Offset(size.width * 0.50f, size.height * 0.52f)
        // The stroke width and the dot radius are converted from dp inside the draw scope, so the
        // lines keep their thickness at any screen density.
        val stroke = 1.5.dp.toPx()
        drawLine(tint, topCenter, bottomLeft, stroke, StrokeCap.Round)
        drawLine(tint, topCenter, bottomRight, stroke, StrokeCap.Round)
        drawLine(tint, bottomLeft, bottomRight, stroke, StrokeCap.Round)
        // These three lines are the spokes from each corner to the inner point; the three lines
        // above form the outer triangle.
        drawLine(tint, topCenter, center, stroke, StrokeCap.Round)
        drawLine(tint, bottomLeft, center, stroke, StrokeCap.Round)
        drawLine(tint, bottomRight, center, stroke, StrokeCap.Round)
        listOf(topCenter, bottomLeft, bottomRight).forEach { point ->
            drawCircle(tint, radius = 2.4.dp.toPx(), center = point)
        }
    }
}

/**
 * Builds one banner line from consent and mesh status. It computes a nearby-peer count, a dot
 * color and a status text, then passes the action button to BannerActionPill using the same
 * internet-first priority.
 */
@Composable
fun TransportStatusBanner(
    consent: InternetConsentState,
    meshStatus: MeshStatus,
    missingMeshPermissions: Boolean = false,
    onRequestMeshPermissions: () -> Unit = {},
    onQuickToggleInternet: () -> Unit,
    onDisableInternet: () -> Unit,
) {
    val isInternet = consent.isInternetActive
    // Local peers on the Wi-Fi transport count toward nearby peers; if there is no WIFI transport
    // entry, they count as 0.
    val localUdpPeerCount = meshStatus.transports.firstOrNull { it.transport == TransportKind.WIFI }?.activePeerCount ?: 0
    // Example: blePeerCount 2 plus a WIFI activePeerCount of 1 gives 3 nearby.
    val nearbyCount = meshStatus.blePeerCount + localUdpPeerCount
    // The BLE transport's detail string is compared to "RADIO_DISABLED" below; if there is no BLE
    // entry, it is null and never matches.
    val bleStatus = meshStatus.transports.firstOrNull { it.transport == TransportKind.BLE }?.detail
    val bannerBg =
        if (isInternet) {
            Color(0xFF991B1B)
        } else {
            MaterialTheme.colorScheme.surfaceContainerLow
        }
    val bannerContent =
        if (isInternet) {
            Color.White
        } else {
            MaterialTheme.colorScheme.onSurface
        }
    // The branches are checked in order, so Internet Mode wins over everything else. Nearby peers
    // win over a disabled radio or missing permissions, so with 1 peer and no permissions the dot
    // still takes the primary color.
    val dotColor =
        when {
            isInternet -> Color(0xFFFCA5A5)
            nearbyCount > 0 -> MaterialTheme.colorScheme.primary
            bleStatus == "RADIO_DISABLED" || missingMeshPermissions -> Color(0xFFF59E0B)
            else -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f)
        }
    val statusText =
        when {
            // Bridging is checked before isInternetActive, so the bridging label wins when both
            // are set. The relay part shows connected over configured, for example "1/3 relays",
            // or "no relays" when the configured list is empty.
            consent.isBridging ->
                "INTERNET MODE ON • BRIDGING" + if (consent.configuredRelays.isEmpty()) " • no relays" else " • ${meshStatus.connectedRelayCount}/${consent.configuredRelays.size} relays"
            consent.isInternetActive ->
                "INTERNET MODE ON" + if (consent.configuredRelays.isEmpty()) " • no relays" else " • ${meshStatus.connectedRelayCount}/${consent.configuredRelays.size} relays"
            // In the text, missing permissions come before nearby peers, which is the reverse of
            // the dot-color order above. So the prompt to allow Bluetooth shows even while peers
            // are connected.
            missingMeshPermissions ->
                "Allow Bluetooth to auto-connect nearby"
            // The queued suffix appears only when queuedOutboundCount is positive, for example
            // "Auto-send ready • 3 nearby • 2 queued".
            nearbyCount > 0 ->
                "Auto-send ready • $nearbyCount nearby" + if (meshStatus.queuedOutboundCount > 0) " • ${meshStatus.queuedOutboundCount} queued" else ""
            bleStatus == "RADIO_DISABLED" ->
                "Bluetooth off • Wi-Fi LAN auto-search" + if (meshStatus.queuedOutboundCount > 0) " • ${meshStatus.queuedOutboundCount} queued" else ""
            else ->
                "Offline • Searching nearby" + if (meshStatus.queuedOutboundCount > 0) " • ${meshStatus.queuedOutboundCount} queued" else ""
        }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = bannerBg,
        contentColor = bannerContent,
    ) {
        Column {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight makes the dot and text take all the width the pill leaves, so the
                // pill keeps its natural size and long status text wraps to two lines before being
                // cut with an ellipsis.
                Row(
                    modifier =
                        Modifier
                            .weight(1f)
                                .padding(end = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier =
                            Modifier
                                .size(8.dp)
                                .clip(CircleShape)
                                .background(dotColor),
                    )
                    // Bold weight marks Internet Mode; every other state uses medium weight.
                    Text(
                        text = statusText,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = if (isInternet) FontWeight.Bold else FontWeight.Medium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                BannerActionPill(
                    isInternet = isInternet,
                    missingMeshPermissions = missingMeshPermissions,
                    onDisableInternet = onDisableInternet,
                    onRequestMeshPermissions = onRequestMeshPermissions,
                    onQuickToggleInternet = onQuickToggleInternet,
                )
            }
            // The divider color follows the same Internet Mode switch as the banner background.
            HorizontalDivider(
                thickness = 1.dp,
                color = if (isInternet) Color(0xFF7F1D1D) else MaterialTheme.colorScheme.outlineVariant,
            )
        }
    }
}

/**
 * Chooses one of three buttons. If Internet Mode is on, it shows a button that turns Internet Mode
 * off. Otherwise, if permissions are missing, it shows a button that requests them. Otherwise it
 * shows an "ON" pill that calls the quick toggle. Only the matching callback can fire.
 */
@Composable
private fun BannerActionPill(
    isInternet: Boolean,
    missingMeshPermissions: Boolean,
    onDisableInternet: () -> Unit,
    onRequestMeshPermissions: () -> Unit,
    onQuickToggleInternet: () -> Unit,
) {
    // The compact padding is shared by both Buttons so they match in height with the 34 dp
    // minimum; the Surface pill sets its own text padding instead.
    val compactContent = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
    if (isInternet) {
        // The 999 dp corner radius is larger than any half-height of the button, so the corners
        // become full semicircles and the button is pill-shaped.
        Button(
            onClick = onDisableInternet,
            modifier = Modifier.heightIn(min = 34.dp),
            shape = RoundedCornerShape(999.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.White,
                contentColor = Color(0xFF991B1B),
            ),
            contentPadding = compactContent,
        ) {
            Text(stringResource(R.string.turn_internet_off))
        }
    } else if (missingMeshPermissions) {
        Button(
            onClick = onRequestMeshPermissions,
            modifier = Modifier.heightIn(min = 34.dp),
            shape = RoundedCornerShape(999.dp),
            contentPadding = compactContent,
        ) {
            Text("Auto Setup")
        }
    } else {
        // Surface with onClick is used here instead of Button, so this pill takes the secondary
        // container colors rather than the default button colors.
        Surface(
            onClick = onQuickToggleInternet,
            shape = RoundedCornerShape(999.dp),
            color = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
        ) {
            Text(
                text = "ON",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}

/**
 * Counts down from 3 once a second, then calls onCountdownFinished. The effect is keyed on Unit,
 * so it starts once per entry into composition and does not restart on recomposition.
 */
@Composable
fun PanicWipeCountdownDialog(
    onCancel: () -> Unit,
    onCountdownFinished: () -> Unit,
) {
    // secondsLeft is Compose state, so the body text and the button label recompose with each
    // tick: 3, 2, 1, and 0 just before the callback.
    var secondsLeft by remember { mutableIntStateOf(3) }
    // The loop can be stopped only by this dialog leaving composition, which cancels the coroutine
    // during a delay before onCountdownFinished is reached. onCancel itself does not touch the
    // loop, so the caller must remove the dialog when cancelling.
    LaunchedEffect(Unit) {
        while (secondsLeft > 0) {
            delay(1000)
            secondsLeft -= 1
        }
        // Runs after about three seconds, once secondsLeft reaches 0, and only if the effect was
        // not cancelled first.
        onCountdownFinished()
    }
    // Dismissing from outside the dialog or with back calls the same onCancel as the button, so
    // every exit path other than waiting is a cancel.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(stringResource(R.string.panic_wipe_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Deleting hardware wrapping keys and wiping all local data in $secondsLeft s.")
                Text(
                    text = "Tap Cancel now to keep your identity and messages.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        confirmButton = {
            Button(
                onClick = onCancel,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
            ) {
                // The remaining seconds in the label come from the same state as the body text, so
                // both always show the same number.
                Text("Cancel Wipe ($secondsLeft)")
            }
        },
    )
}

/**
 * Shows the disclosure before Internet Mode is first turned on. Accepting calls onAccept. The
 * Cancel button, a tap outside and back all call onDismiss, so only the accept button counts as
 * consent.
 */
@Composable
fun InternetFirstUseDisclosureDialog(
    onAccept: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The confirm button uses the same fixed colors that the top bar uses in Internet Mode, tying
    // the consent step to the look of the active state.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Turn On Internet Mode?") },
        text = {
            Text(
                "This keeps the same private key, contacts, and local history, but adds an optional online transport. " +
                    "A configured relay or Tor backend can see metadata such as IP address, timing, relay/onion reachability, and who is contacted when you use that transport. " +
                    "WelvaTor still keeps private keys on the device and uses hardware-backed wrapping keys, but transport often markets itself as privacy or anonymity, not full metadata anonymity. " +
                    "Turning it off leaves nearby mesh behavior active.",
            )
        },
        confirmButton = {
            Button(
                onClick = onAccept,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFB91C1C),
                    contentColor = Color.White,
                ),
            ) {
                Text(stringResource(R.string.accept_disclosure))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cancel))
            }
        },
    )
}

/**
 * Asks before mesh messages are bridged online. As in the Internet Mode disclosure, any dismissal
 * goes to onDismiss and only the Allow Bridge button calls onAccept.
 */
@Composable
fun BridgeOptInDisclosureDialog(
    onAccept: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The title and body are fixed strings here, while Cancel comes from string resources.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Allow Online Bridge for Nearby Mesh Messages?") },
        text = {
            Text(
                "This changes nearby Bluetooth or LAN mesh messages from local-only delivery to shared delivery through a configured relay or Tor backend. " +
                    "A relay/onion path can see metadata, and exported mesh IDs stop being relay-only—bridging gives up mesh-only privacy for this message.",
            )
        },
        confirmButton = {
            Button(
                onClick = onAccept,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFB91C1C),
                    contentColor = Color.White,
                ),
            ) {
                Text("Allow Bridge")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cancel))
            }
        },
    )
}

/**
 * The screen shown after a wipe has finished. Its only action hands control back through
 * onStartFresh, and it keeps no state of its own.
 */
@Composable
fun WipedStateScreen(onStartFresh: () -> Unit) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.background)
                .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Device Wiped", style = MaterialTheme.typography.headlineMedium)
        Text(
            text = "Hardware wrapping keys, identity keys, contacts, and message history have been destroyed. Internet Mode is OFF.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The full-width button makes starting fresh the single obvious next step on this screen.
        Button(
            onClick = onStartFresh,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.start_fresh))
        }
    }
}
