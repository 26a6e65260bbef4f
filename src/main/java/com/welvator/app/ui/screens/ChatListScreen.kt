package com.welvator.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welvator.core.service.ContactId
import com.welvator.core.service.ConversationSummary

/** Chats tab: the conversations with their last message and unread count, and the request count. */
@Composable
fun ChatListScreen(
    conversations: List<ConversationSummary>,
    messageRequestCount: Int,
    onOpenConversation: (ContactId) -> Unit,
    onOpenContacts: () -> Unit,
) {
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        if (messageRequestCount > 0) {
            item {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(12.dp).clickable(onClick = onOpenContacts),
                ) {
                    Text(
                        text = "$messageRequestCount message request(s) waiting in Contacts",
                        modifier = Modifier.padding(16.dp),
                    )
                }
            }
        }
        if (conversations.isEmpty()) {
            item {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("No conversations yet", style = MaterialTheme.typography.titleMedium)
                    Text("Add a contact from their card to start chatting.")
                    Button(onClick = onOpenContacts) { Text("Open Contacts") }
                }
            }
        }
        items(conversations, key = { it.contact.id.value }) { conversation ->
            ListItem(
                modifier = Modifier.clickable { onOpenConversation(conversation.contact.id) },
                headlineContent = { Text(conversation.contact.displayName) },
                supportingContent = {
                    Text(
                        text = conversation.lastMessagePreview ?: "No messages yet",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                trailingContent = {
                    if (conversation.unreadCount > 0) {
                        Badge { Text("${conversation.unreadCount}") }
                    }
                },
            )
            HorizontalDivider()
        }
    }
}
