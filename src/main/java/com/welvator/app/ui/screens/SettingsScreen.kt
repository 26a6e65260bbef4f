package com.welvator.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welvator.core.service.InternetConsentState
import com.welvator.core.service.InternetMode
import java.text.DateFormat
import java.util.Date

private val AUTO_OFF_CHOICES: List<Pair<String, Long?>> =
    listOf("No auto-off" to null, "15 min" to 15 * 60_000L, "1 hour" to 60 * 60_000L)

/**
 * Settings tab: internet mode with an optional auto-off, the Nostr relay list, clearing all chat
 * history, and the entries to the offline tools and the BLE spike.
 */
@Composable
fun SettingsScreen(
    consent: InternetConsentState,
    onRequestModeChange: (InternetMode, Long?) -> Unit,
    onConfigureRelays: (List<String>) -> Unit,
    onClearAllHistory: () -> Unit,
    onOpenOfflineTools: () -> Unit,
    onOpenBleSpike: () -> Unit,
) {
    var autoOffIndex by rememberSaveable { mutableStateOf(0) }
    var relaysDraft by rememberSaveable(consent.configuredRelays) { mutableStateOf(consent.configuredRelays.joinToString("\n")) }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Internet", style = MaterialTheme.typography.titleMedium)
        Text("Mode: ${consent.mode.name.lowercase().replace('_', ' ')}")
        consent.autoOffAtEpochMillis?.let {
            Text("Turns off at ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(it))}")
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AUTO_OFF_CHOICES.forEachIndexed { index, (label, _) ->
                FilterChip(selected = autoOffIndex == index, onClick = { autoOffIndex = index }, label = { Text(label) })
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(
                InternetMode.OFF to "Off (mesh only)",
                InternetMode.OWN_MESSAGES to "Own messages",
                InternetMode.BRIDGE to "Bridge mesh",
            ).forEach { (mode, label) ->
                FilterChip(
                    selected = consent.mode == mode,
                    onClick = {
                        val autoOff = if (mode == InternetMode.OFF) null else AUTO_OFF_CHOICES[autoOffIndex].second
                        onRequestModeChange(mode, autoOff)
                    },
                    label = { Text(label) },
                )
            }
        }

        Text("Nostr relays", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = relaysDraft,
            onValueChange = { relaysDraft = it },
            label = { Text("One wss:// URL per line") },
            modifier = Modifier.fillMaxWidth(),
        )
        Button(onClick = { onConfigureRelays(relaysDraft.lines().map { it.trim() }.filter { it.isNotEmpty() }) }) {
            Text("Save relays")
        }

        Text("Data and tools", style = MaterialTheme.typography.titleMedium)
        OutlinedButton(onClick = onClearAllHistory) { Text("Clear all chat history") }
        OutlinedButton(onClick = onOpenOfflineTools) { Text("Offline & Radio Tools") }
        OutlinedButton(onClick = onOpenBleSpike) { Text("BLE spike") }
    }
}
