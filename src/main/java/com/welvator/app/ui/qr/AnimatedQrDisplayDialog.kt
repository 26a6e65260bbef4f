/*
 * Shows a dialog that loops through a list of animated QR frames so another phone's camera can
 * scan them. A launched effect advances a shared frame index on a fixed interval. That index
 * drives both the caption and the QR bitmap, and the bitmap is rebuilt only when the active frame
 * changes. The Pause button restarts the effect with the new state, and the Next button steps the
 * same index by hand. An empty list dismisses the dialog at once.
 */
package com.welvator.app.ui.qr

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.welvator.transport.qr.AnimatedQrFrame
import kotlinx.coroutines.delay

/**
 * A continuous looping animation of fountain-coded QR frames. No attempt is made at perfect
 * FPS pacing, dropped-frame detection, or acknowledgement here — the repeating modulo loop
 * keeps cycling through every frame until the dialog is dismissed.
 */
@Composable
fun AnimatedQrDisplayDialog(
    frames: List<AnimatedQrFrame>,
    onDismiss: () -> Unit,
) {
    // With no frames, the indexing and the modulo below would throw, so the dialog closes itself
    // instead of composing anything.
    if (frames.isEmpty()) {
        onDismiss()
        return
    }

    // Keyed on frames, so a new list starts again at frame 0 and unpaused.
    var currentIndex by remember(frames) { mutableIntStateOf(0) }
    var isPaused by remember(frames) { mutableStateOf(false) }

    // Loop index 0..n-1, then wrap back to 0 and repeat indefinitely.
    LaunchedEffect(frames, isPaused) {
        // Changing isPaused cancels and relaunches this effect, so while paused it exits at once
        // and the index stays where it was.
        if (isPaused) return@LaunchedEffect
        while (true) {
            delay(FRAME_INTERVAL_MS)
            currentIndex = (currentIndex + 1) % frames.size
            if (isPaused) break
        }
    }

    val activeFrame = frames[currentIndex]
    // Building the bitmap is cached per frame, so recompositions that keep the same frame reuse
    // it.
    val qrBitmap = remember(activeFrame) {
        StaticQrGenerator.generateBitmap(activeFrame.encodeToQrText(), QR_SIZE_PX)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onDismiss) {
                Text("Done")
            }
        },
        title = { Text("Share to Camera Link") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The caption is 1-based: index 2 of 5 frames reads "Frame 3 / 5".
                Text(
                    text = "Frame ${currentIndex + 1} / ${frames.size} (min ${activeFrame.minRequiredFrames} needed • ${activeFrame.totalLengthBytes} B)",
                    style = MaterialTheme.typography.labelLarge,
                )
                // When the generator yields no bitmap, only the text is shown for that frame.
                if (qrBitmap != null) {
                    Image(
                        bitmap = qrBitmap.asImageBitmap(),
                        contentDescription = "Animated fountain QR frame ${currentIndex + 1}",
                        modifier = Modifier.size(260.dp),
                    )
                }
                Text(
                    text = "Point the receiving phone's \"Scan Animated QR\" camera at this screen.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedButton(onClick = { isPaused = !isPaused }) {
                        Text(if (isPaused) "Resume" else "Pause")
                    }
                    // Wraps like the timer: from index 3 of 4 frames it goes to 0. This does not
                    // restart the running delay, because the effect is not keyed on the index.
                    OutlinedButton(onClick = { currentIndex = (currentIndex + 1) % frames.size }) {
                        Text("Next frame")
                    }
                }
            }
        },
    )
}

/**
 * At 260 ms per frame, a 10-frame list takes 2.6 s per full cycle.
 */
private const val FRAME_INTERVAL_MS = 260L
/**
 * The pixel size the bitmap is generated at, which is then drawn into a 260 dp box.
 */
private const val QR_SIZE_PX = 560
