package com.welvator.core.transport

/**
 * A frame received from a transport, attributed to a peer the transport reached.
 *
 * The payload is copied on construction and [bytes] returns a defensive copy:
 * callers cannot mutate the buffer in place, and a retained frame is not
 * aliased by the array it was built from.
 */
class InboundFrame(
    val transportId: TransportId,
    bytes: ByteArray,
    val fromPeer: PeerId,
    val receivedAtMonotonicMs: Long,
    val receivedAtWallMs: Long,
) {
    private val payload: ByteArray = bytes.copyOf()

    /**
     * Every read allocates a fresh copy, so read once into a local.
     */
    val bytes: ByteArray
        get() = payload.copyOf()

    /**
     * Gives the length without copying the payload.
     */
    val size: Int get() = payload.size
}
