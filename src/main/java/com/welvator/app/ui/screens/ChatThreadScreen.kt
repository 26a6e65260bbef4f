package com.welvator.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welvator.core.service.ChatMessage
import com.welvator.core.service.ContactRecord
import com.welvator.core.service.DeliveryState
import com.welvator.core.service.MessageDirection
import com.welvator.core.service.TransportKind
import com.welvator.core.service.VerificationStatus

/**
 * One chat: the messages with their delivery state, the composer, and the key-change prompt.
 * Tapping an outgoing message asks for a retry. With [showDemoControls] (the demo service) the
 * simulate controls for delivery and BLE peers show too.
 */
@Composable
fun ChatThreadScreen(
    contact: ContactRecord,
    messages: List<ChatMessage>,
    showDemoControls: Boolean,
    blePeerCount: Int,
    onSendMessage: (String) -> Unit,
    onRetryMessage: (String) -> Unit,
    onSimulateDelivery: (String, DeliveryState) -> Unit,
    onSimulatePeers: (Int) -> Unit,
    onSetAcceptance: (Boolean) -> Unit,
) {
    var draft by rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()
    // Keeps the newest message in view as messages arrive.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }
    Column(modifier = Modifier.fillMaxSize()) {
        if (contact.verificationStatus == VerificationStatus.KEY_CHANGED) {
            Card(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("${contact.displayName}'s key changed. New safety code: ${contact.fingerprint}")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { onSetAcceptance(true) }) { Text("Accept new key") }
                        OutlinedButton(onClick = { onSetAcceptance(false) }) { Text("Reject") }
                    }
                }
            }
        }
        if (showDemoControls) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Demo: $blePeerCount BLE peers", modifier = Modifier.weight(1f))
                TextButton(onClick = { onSimulatePeers((blePeerCount - 1).coerceAtLeast(0)) }) { Text("Peer −") }
                TextButton(onClick = { onSimulatePeers(blePeerCount + 1) }) { Text("Peer +") }
            }
        }
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            items(messages, key = { it.id.value }) { message ->
                MessageBubble(message, showDemoControls, onRetryMessage, onSimulateDelivery)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Message") },
            )
            Button(
                onClick = {
                    onSendMessage(draft.trim())
                    draft = ""
                },
                enabled = draft.isNotBlank(),
                modifier = Modifier.padding(start = 8.dp),
            ) { Text("Send") }
        }
    }
}

@Composable
private fun MessageBubble(
    message: ChatMessage,
    showDemoControls: Boolean,
    onRetry: (String) -> Unit,
    onSimulateDelivery: (String, DeliveryState) -> Unit,
) {
    val outbound = message.direction == MessageDirection.OUTBOUND
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (outbound) Alignment.End else Alignment.Start,
    ) {
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = if (outbound) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            modifier = if (outbound) Modifier.clickable { onRetry(message.id.value) } else Modifier,
        ) {
            Column(modifier = Modifier.padding(10.dp)) {
                Text(message.body)
                Text(
                    text = if (outbound) deliveryLabel(message.deliveryState) else "Received",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        if (outbound && showDemoControls && message.deliveryState !is DeliveryState.Delivered) {
            TextButton(onClick = {
                onSimulateDelivery(
                    message.id.value,
                    DeliveryState.Delivered(TransportKind.BLE, System.currentTimeMillis()),
                )
            }) { Text("Simulate delivered") }
        }
    }
}

private fun deliveryLabel(state: DeliveryState): String = when (state) {
    DeliveryState.Queued -> "Queued"
    DeliveryState.WaitingInternetOff -> "Waiting: internet off, no one nearby"
    is DeliveryState.Sent -> "Sent via ${state.transport}"
    is DeliveryState.SentUnconfirmed -> "Sent via ${state.transport}, unconfirmed"
    is DeliveryState.Delivered -> "Delivered via ${state.transport}"
    is DeliveryState.Failed -> "Failed (${state.reason}), tap to retry"
    is DeliveryState.Expired -> "Expired"
}
