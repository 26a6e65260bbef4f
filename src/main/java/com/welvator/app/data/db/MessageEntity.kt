package com.welvator.app.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Persisted chat message. Stores both sent and received messages.
 *
 * isRequest is true when the message is held back for the Requests section.
 */
@Entity(
    tableName = "messages",
    indices = [Index("peerEd25519Hex"), Index("createdAtMs"), Index("isRequest")],
)
/**
 * isRead defaults to true, so a row built without it never counts as unread; markConversationRead
 * only ever flips 0 to 1.
 */
data class MessageEntity(
    @PrimaryKey val msgIdHex: String,
    val peerEd25519Hex: String,         // the contact's key (sender or recipient)
    val direction: String,
    val text: String,
    val replyToMsgIdHex: String?,       // hex of the message this one replies to; null = not a reply
    val createdAtMs: Long,
    val expiresAtMs: Long,
    val savedAtMs: Long,
    val deliveryStatus: String,
    val transportsUsedCsv: String,      // comma-separated transports
    val isRequest: Boolean,             // true = held back for Requests section
    val isRead: Boolean = true,
)
