package com.welvator.app.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welvator.app.fake.FakeMessagingService
import com.welvator.app.ui.screens.ChatThreadScreen
import com.welvator.core.service.ContactRecord
import com.welvator.core.service.MessagingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ClearChatConfirmDialog(
    displayName: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Tapping outside or pressing back calls onDismiss, the same as Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text("Clear")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        title = { Text("Clear chat?") },
        text = {
            Text("Delete all local messages with $displayName? Your contact and identity stay saved.")
        },
    )
}

@Composable
private fun ActiveChatRoute(
    service: MessagingService,
    fakeService: FakeMessagingService?,
    contact: ContactRecord,
    blePeerCount: Int,
    snackbarHostState: SnackbarHostState,
    scope: CoroutineScope,
) {
    // Starts as an empty list, so the thread renders with no messages until the flow's first
    // emission. Collection pauses while the lifecycle is below STARTED.
    val messages by service.observeMessages(contact.id).collectAsStateWithLifecycle(
        initialValue = emptyList(),
    )
    val contactState = contact

    ChatThreadScreen(
        contact = contactState,
        messages = messages,
        showACKSimulation = fakeService != null,
        blePeerCount = blePeerCount,
        onSendMessage = { bodyText ->
            scope.launch {
                sendChatMessage(
                    service = service,
                    contact = contactState,
                    bodyText = bodyText,
                    snackbarHostState = snackbarHostState,
                )
            }
        },
        onSimulateAck = { messageId ->
            scope.launch {
                // Unlike the delivery and peer simulations, this goes through the regular service,
                // not fakeService.
                onMessageTapped(service, messageId)
            }
        },
        onSimulateDelivery = { messageId, delivery ->
            scope.launch {
                updateDelivery(fakeService, messageId, delivery)
            }
        },
        onSimulatePeers = { count ->
            scope.launch {
                setFakePeerCount(fakeService, count)
            }
        },
        onSetAcceptance = { accepted ->
            scope.launch {
                setContactAccepted(service, contactState, accepted)
            }
        },
    )
}
