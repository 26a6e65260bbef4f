package com.welvator.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Material 3 theme of the app. While an internet session is active the primary colour turns to
 * the same red as the internet top bar, so every screen shows that the device is online.
 */
@Composable
fun WelvaTorTheme(
    internetSessionActive: Boolean,
    content: @Composable () -> Unit,
) {
    val offline = lightColorScheme(
        primary = Color(0xFF0F766E),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFCCFBF1),
        onPrimaryContainer = Color(0xFF134E4A),
    )
    val colors = if (internetSessionActive) {
        offline.copy(
            primary = Color(0xFFB91C1C),
            primaryContainer = Color(0xFFFEE2E2),
            onPrimaryContainer = Color(0xFF7F1D1D),
        )
    } else {
        offline
    }
    MaterialTheme(colorScheme = colors, content = content)
}
