package com.welvator.transport.lora

import com.google.protobuf.CodedInputStream
import com.welvator.core.compact.LoraNarrowLinkProfile
import com.welvator.core.envelope.ProtoCodec
import java.security.SecureRandom
import java.util.UUID

/**
 * The slice of Meshtastic's phone API this app speaks: a ToRadio holding a MeshPacket whose Data
 * carries an opaque PRIVATE_APP payload, the matching FromRadio decode, and the 4-byte stream
 * header used over USB serial. Field numbers follow meshtastic/mesh.proto and portnums.proto.
 */
object MeshtasticProtobufCodec {
    val MESHTASTIC_SERVICE_UUID: UUID = UUID.fromString("6ba1b218-15a8-461f-9fa8-5dcae273eafd")
    val TORADIO_CHAR_UUID: UUID = UUID.fromString("f75c76d2-129e-4dad-a1dd-7866124401e7")
    val FROMRADIO_CHAR_UUID: UUID = UUID.fromString("2c55e69e-4993-11ed-b878-0242ac120002")
    val FROMNUM_CHAR_UUID: UUID = UUID.fromString("ed9da18c-a800-4f66-a670-aa7547e34453")

    /** PortNum.PRIVATE_APP. */
    const val PRIVATE_APP_PORTNUM = 256
    const val BROADCAST_NODE_NUM = 0xFFFFFFFF.toInt()

    /** Largest protobuf the stream API carries after its header. */
    const val MAX_STREAM_PAYLOAD_BYTES = 512

    private const val TORADIO_PACKET = 1
    private const val FROMRADIO_PACKET = 2
    private const val MESHPACKET_TO = 2
    private const val MESHPACKET_DECODED = 4
    private const val MESHPACKET_ID = 6
    private const val MESHPACKET_HOP_LIMIT = 9
    private const val DATA_PORTNUM = 1
    private const val DATA_PAYLOAD = 2

    private const val STREAM_START1 = 0x94
    private const val STREAM_START2 = 0xC3

    private val random = SecureRandom()

    /** ToRadio { packet: MeshPacket { to: broadcast, decoded: Data { PRIVATE_APP, payload } } }. */
    fun encodeToRadioPrivateApp(payload: ByteArray): ByteArray {
        val data = ProtoCodec.write {
            it.writeEnum(DATA_PORTNUM, PRIVATE_APP_PORTNUM)
            it.writeByteArray(DATA_PAYLOAD, payload)
        }
        val packet = ProtoCodec.write {
            it.writeFixed32(MESHPACKET_TO, BROADCAST_NODE_NUM)
            it.writeByteArray(MESHPACKET_DECODED, data)
            // Packet ids are nonzero; the node keeps them for duplicate suppression.
            it.writeFixed32(MESHPACKET_ID, random.nextInt(Int.MAX_VALUE - 1) + 1)
            it.writeUInt32(MESHPACKET_HOP_LIMIT, LoraNarrowLinkProfile.LORA_MAX_HOPS)
        }
        return ProtoCodec.write { it.writeByteArray(TORADIO_PACKET, packet) }
    }

    /** The payload of a FromRadio packet whose decoded Data is PRIVATE_APP, else null. */
    fun decodePrivateAppPayload(fromRadio: ByteArray): ByteArray? = runCatching {
        val packet = lengthDelimitedField(fromRadio, FROMRADIO_PACKET) ?: return null
        val data = lengthDelimitedField(packet, MESHPACKET_DECODED) ?: return null
        var portnum = 0
        var payload: ByteArray? = null
        val input = CodedInputStream.newInstance(data)
        ProtoCodec.forEachField(input) { tag ->
            when (tag ushr 3) {
                DATA_PORTNUM -> portnum = input.readEnum()
                DATA_PAYLOAD -> payload = input.readByteArray()
                else -> input.skipField(tag)
            }
        }
        payload.takeIf { portnum == PRIVATE_APP_PORTNUM }
    }.getOrNull()

    /** START1 START2 lengthHi lengthLo, then the protobuf. */
    fun wrapUsbSerialFrame(protoPayload: ByteArray): ByteArray {
        require(protoPayload.size <= MAX_STREAM_PAYLOAD_BYTES) { "Stream payload exceeds $MAX_STREAM_PAYLOAD_BYTES B" }
        val header = byteArrayOf(
            STREAM_START1.toByte(),
            STREAM_START2.toByte(),
            (protoPayload.size ushr 8).toByte(),
            (protoPayload.size and 0xFF).toByte(),
        )
        return header + protoPayload
    }

    /**
     * The first complete framed protobuf in [stream], skipping debug text before a header and
     * headers with an oversized length; null when none is complete.
     */
    fun unwrapUsbSerialFrame(stream: ByteArray): ByteArray? {
        var i = 0
        while (i + 4 <= stream.size) {
            if ((stream[i].toInt() and 0xFF) == STREAM_START1 && (stream[i + 1].toInt() and 0xFF) == STREAM_START2) {
                val length = ((stream[i + 2].toInt() and 0xFF) shl 8) or (stream[i + 3].toInt() and 0xFF)
                if (length <= MAX_STREAM_PAYLOAD_BYTES) {
                    return if (i + 4 + length <= stream.size) stream.copyOfRange(i + 4, i + 4 + length) else null
                }
            }
            i++
        }
        return null
    }

    private fun lengthDelimitedField(message: ByteArray, fieldNumber: Int): ByteArray? {
        val input = CodedInputStream.newInstance(message)
        ProtoCodec.forEachField(input) { tag ->
            if (tag == ProtoCodec.delimited(fieldNumber)) return input.readByteArray()
            input.skipField(tag)
        }
        return null
    }
}
