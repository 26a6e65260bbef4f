package com.welvator.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.welvator.app.ui.qr.StaticQrGenerator
import com.welvator.core.service.ContactId
import com.welvator.core.service.ContactRecord
import com.welvator.core.service.ContactRelation
import com.welvator.core.service.IdentitySummary
import com.welvator.core.service.VerificationStatus

/**
 * Contacts tab: the own display name and contact card (text and QR), adding a contact from a
 * card URI, message requests, contacts and blocked contacts. [demoControlsEnabled] is true
 * only with the demo service and shows its simulate hooks.
 */
@Composable
fun ContactsScreen(
    localIdentity: IdentitySummary?,
    contacts: List<ContactRecord>,
    messageRequests: List<ContactRecord>,
    demoControlsEnabled: Boolean,
    onSaveDisplayName: (String) -> Unit,
    onAddContactFromUri: (String) -> Unit,
    onOpenChat: (ContactId) -> Unit,
    onConfirmFingerprint: (ContactId, String) -> Unit,
    onBlockContact: (ContactId) -> Unit,
    onAcceptRequest: (ContactId) -> Unit,
    onUnblockContact: (ContactId) -> Unit,
    onSimulateMessageRequest: () -> Unit,
    onSimulateKeyChange: (ContactId) -> Unit,
) {
    var nameDraft by rememberSaveable(localIdentity?.displayName) { mutableStateOf(localIdentity?.displayName.orEmpty()) }
    var uriDraft by rememberSaveable { mutableStateOf("") }
    var verifying by remember { mutableStateOf<ContactRecord?>(null) }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Your identity", style = MaterialTheme.typography.titleMedium)
        if (localIdentity == null) {
            Text("Creating your identity…")
        } else {
            Text("Name: ${localIdentity.displayName.ifBlank { "(not set)" }}")
            Text("Safety code: ${localIdentity.fingerprint}", style = MaterialTheme.typography.bodySmall)
            val qr = remember(localIdentity.contactCardPayload) {
                StaticQrGenerator.generateBitmap(localIdentity.contactCardPayload, 512)?.asImageBitmap()
            }
            if (qr != null) {
                Image(bitmap = qr, contentDescription = "Your contact card QR", modifier = Modifier.size(200.dp))
            }
            SelectionContainer { Text(localIdentity.contactCardPayload, style = MaterialTheme.typography.bodySmall) }
        }
        OutlinedTextField(
            value = nameDraft,
            onValueChange = { nameDraft = it },
            label = { Text("Display name") },
            modifier = Modifier.fillMaxWidth(),
        )
        Button(onClick = { onSaveDisplayName(nameDraft.trim()) }, enabled = nameDraft.isNotBlank()) {
            Text("Save name")
        }

        Text("From a contact card", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = uriDraft,
            onValueChange = { uriDraft = it },
            label = { Text("Contact card URI") },
            modifier = Modifier.fillMaxWidth(),
        )
        Button(
            onClick = {
                onAddContactFromUri(uriDraft.trim())
                uriDraft = ""
            },
            enabled = uriDraft.isNotBlank(),
        ) { Text("Add contact") }

        if (messageRequests.isNotEmpty()) {
            Text("Message requests", style = MaterialTheme.typography.titleMedium)
            messageRequests.forEach { request ->
                ContactCard(request) {
                    Button(onClick = { onAcceptRequest(request.id) }) { Text("Accept") }
                    OutlinedButton(onClick = { onBlockContact(request.id) }) { Text("Block") }
                }
            }
        }

        Text("Contacts", style = MaterialTheme.typography.titleMedium)
        val active = contacts.filter { it.relation == ContactRelation.CONTACT }
        if (active.isEmpty()) Text("No contacts yet")
        active.forEach { contact ->
            ContactCard(contact) {
                Button(onClick = { onOpenChat(contact.id) }) { Text("Chat") }
                if (contact.verificationStatus != VerificationStatus.VERIFIED) {
                    OutlinedButton(onClick = { verifying = contact }) { Text("Verify") }
                }
                OutlinedButton(onClick = { onBlockContact(contact.id) }) { Text("Block") }
                if (demoControlsEnabled) {
                    TextButton(onClick = { onSimulateKeyChange(contact.id) }) { Text("Simulate key change") }
                }
            }
        }

        val blocked = contacts.filter { it.relation == ContactRelation.BLOCKED }
        if (blocked.isNotEmpty()) {
            Text("Blocked", style = MaterialTheme.typography.titleMedium)
            blocked.forEach { contact ->
                ContactCard(contact) {
                    OutlinedButton(onClick = { onUnblockContact(contact.id) }) { Text("Unblock") }
                }
            }
        }

        if (demoControlsEnabled) {
            Text("Demo", style = MaterialTheme.typography.titleMedium)
            OutlinedButton(onClick = onSimulateMessageRequest) { Text("Simulate nearby message request") }
        }
    }

    verifying?.let { contact ->
        var code by remember(contact.id) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { verifying = null },
            title = { Text("Verify ${contact.displayName}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Compare with the safety code on their device: ${contact.fingerprint}")
                    OutlinedTextField(value = code, onValueChange = { code = it }, label = { Text("Their safety code") })
                }
            },
            confirmButton = {
                Button(onClick = {
                    onConfirmFingerprint(contact.id, code.trim())
                    verifying = null
                }) { Text("Mark verified") }
            },
            dismissButton = { TextButton(onClick = { verifying = null }) { Text("Cancel") } },
        )
    }
}

@Composable
private fun ContactCard(contact: ContactRecord, actions: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(contact.displayName, style = MaterialTheme.typography.titleSmall)
            Text(
                text = "${contact.verificationStatus.name.lowercase().replace('_', ' ')} • ${contact.fingerprint}",
                style = MaterialTheme.typography.bodySmall,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { actions() }
        }
    }
}
