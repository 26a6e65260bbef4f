package com.welvator.core.envelope

import com.google.protobuf.CodedInputStream
import com.google.protobuf.CodedOutputStream
import com.google.protobuf.WireFormat
import com.welvator.core.store.Bytes
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Protobuf wire format (proto3 field rules) of the inner message and the contact card.
 *
 * InnerMessage: 1 protocol_version uint32, 2 msg_id bytes, 3 sender_ed25519_pk bytes,
 * 4 sender_x25519_pk bytes, 5 sender_key_id bytes, 6 recipient_ed25519_pk bytes,
 * 7 recipient_key_id bytes, 8 created_at_ms int64, 9 expires_at_ms int64, 10 signature bytes,
 * 11 chat TextChat { 1 text string, 2 reply_to_msg_id_hex string },
 * 12 receipt DeliveryReceipt { 1 acked_msg_id bytes, 2 received_at_ms int64 }.
 * ContactCard: 1 card_version uint32, 2 display_name string, 3 ed25519_pk bytes,
 * 4 x25519_pk bytes, 5 key_id bytes.
 * Unknown fields are skipped; malformed input throws ProtocolException(MALFORMED_FRAME).
 */
object ProtoCodec {

    fun encodeInnerMessage(inner: InnerMessageData): ByteArray = write { out ->
        out.writeUInt32(1, inner.protocolVersion)
        out.writeBytesField(2, inner.msgId)
        out.writeBytesField(3, inner.senderEd25519Pk)
        out.writeBytesField(4, inner.senderX25519Pk)
        out.writeBytesField(5, inner.senderKeyId)
        out.writeBytesField(6, inner.recipientEd25519Pk)
        out.writeBytesField(7, inner.recipientKeyId)
        out.writeInt64(8, inner.createdAtMs)
        out.writeInt64(9, inner.expiresAtMs)
        out.writeBytesField(10, inner.signature)
        inner.chat?.let { chat ->
            out.writeByteArray(11, write { sub ->
                sub.writeString(1, chat.text)
                sub.writeString(2, chat.replyToMsgIdHex)
            })
        }
        inner.receipt?.let { receipt ->
            out.writeByteArray(12, write { sub ->
                sub.writeBytesField(1, receipt.ackedMsgId)
                sub.writeInt64(2, receipt.receivedAtMs)
            })
        }
    }

    @Throws(ProtocolException::class)
    fun decodeInnerMessage(bytes: ByteArray): InnerMessageData = read(bytes) { input ->
        var version = 0
        var msgId = EMPTY
        var senderEd = EMPTY
        var senderX = EMPTY
        var senderKeyId = EMPTY
        var recipientEd = EMPTY
        var recipientKeyId = EMPTY
        var createdAtMs = 0L
        var expiresAtMs = 0L
        var signature = EMPTY
        var chat: TextChatData? = null
        var receipt: DeliveryReceiptData? = null
        forEachField(input) { tag ->
            when (tag) {
                varint(1) -> version = input.readUInt32()
                delimited(2) -> msgId = input.readBytesField()
                delimited(3) -> senderEd = input.readBytesField()
                delimited(4) -> senderX = input.readBytesField()
                delimited(5) -> senderKeyId = input.readBytesField()
                delimited(6) -> recipientEd = input.readBytesField()
                delimited(7) -> recipientKeyId = input.readBytesField()
                varint(8) -> createdAtMs = input.readInt64()
                varint(9) -> expiresAtMs = input.readInt64()
                delimited(10) -> signature = input.readBytesField()
                delimited(11) -> chat = read(input.readByteArray()) { sub ->
                    var text = ""
                    var reply = ""
                    forEachField(sub) { t ->
                        when (t) {
                            delimited(1) -> text = sub.readStringRequireUtf8()
                            delimited(2) -> reply = sub.readStringRequireUtf8()
                            else -> sub.skipField(t)
                        }
                    }
                    TextChatData(text, reply)
                }
                delimited(12) -> receipt = read(input.readByteArray()) { sub ->
                    var acked = EMPTY
                    var receivedAtMs = 0L
                    forEachField(sub) { t ->
                        when (t) {
                            delimited(1) -> acked = sub.readBytesField()
                            varint(2) -> receivedAtMs = sub.readInt64()
                            else -> sub.skipField(t)
                        }
                    }
                    DeliveryReceiptData(acked, receivedAtMs)
                }
                else -> input.skipField(tag)
            }
        }
        InnerMessageData(
            protocolVersion = version,
            msgId = msgId,
            senderEd25519Pk = senderEd,
            senderX25519Pk = senderX,
            senderKeyId = senderKeyId,
            recipientEd25519Pk = recipientEd,
            recipientKeyId = recipientKeyId,
            createdAtMs = createdAtMs,
            expiresAtMs = expiresAtMs,
            signature = signature,
            chat = chat,
            receipt = receipt,
        )
    }

    fun encodeContactCard(card: ContactCardData): ByteArray = write { out ->
        out.writeUInt32(1, card.cardVersion)
        out.writeString(2, card.displayName)
        out.writeBytesField(3, card.ed25519Pk)
        out.writeBytesField(4, card.x25519Pk)
        out.writeBytesField(5, card.keyId)
    }

    @Throws(ProtocolException::class)
    fun decodeContactCard(bytes: ByteArray): ContactCardData = read(bytes) { input ->
        var version = 0
        var name = ""
        var ed = EMPTY
        var x = EMPTY
        var keyId = EMPTY
        forEachField(input) { tag ->
            when (tag) {
                varint(1) -> version = input.readUInt32()
                delimited(2) -> name = input.readStringRequireUtf8()
                delimited(3) -> ed = input.readBytesField()
                delimited(4) -> x = input.readBytesField()
                delimited(5) -> keyId = input.readBytesField()
                else -> input.skipField(tag)
            }
        }
        ContactCardData(cardVersion = version, displayName = name, ed25519Pk = ed, x25519Pk = x, keyId = keyId)
    }

    private val EMPTY = Bytes.copyOf(byteArrayOf())

    internal inline fun write(block: (CodedOutputStream) -> Unit): ByteArray {
        val bytes = ByteArrayOutputStream()
        val out = CodedOutputStream.newInstance(bytes)
        block(out)
        out.flush()
        return bytes.toByteArray()
    }

    // proto3 leaves empty bytes fields off the wire.
    private fun CodedOutputStream.writeBytesField(field: Int, value: Bytes) {
        if (!value.isEmpty()) writeByteArray(field, value.toByteArray())
    }

    private fun CodedInputStream.readBytesField(): Bytes = Bytes.copyOf(readByteArray())

    private inline fun <T> read(bytes: ByteArray, block: (CodedInputStream) -> T): T = try {
        block(CodedInputStream.newInstance(bytes))
    } catch (e: IOException) {
        throw ProtocolException(ProtocolError.MALFORMED_FRAME, e.message ?: ProtocolError.MALFORMED_FRAME.name, e)
    }

    private fun varint(field: Int): Int = (field shl 3) or WireFormat.WIRETYPE_VARINT

    internal fun delimited(field: Int): Int = (field shl 3) or WireFormat.WIRETYPE_LENGTH_DELIMITED

    /** Calls [handle] with each tag until the end of the input; [handle] reads or skips the field. */
    internal inline fun forEachField(input: CodedInputStream, handle: (Int) -> Unit) {
        while (true) {
            val tag = input.readTag()
            if (tag == 0) return
            handle(tag)
        }
    }
}
