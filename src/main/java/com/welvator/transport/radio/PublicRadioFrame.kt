/*
 * Holds one decoded Public frame and overrides equality and hashing so that frames with equal
 * header fields and equal payload bytes match. A data class would otherwise compare the ByteArray
 * by reference.
 */
package com.welvator.transport.radio

/**
 * A decoded Public radio frame. Equality and hashing compare
 * [signedPlaintextBytes] by content.
 */
data class PublicRadioFrame(
    val msgTypeByte: Int,
    val isEncryptedPayload: Boolean,
    val callsign: String,
    val signedPlaintextBytes: ByteArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PublicRadioFrame) return false
        return msgTypeByte == other.msgTypeByte &&
            isEncryptedPayload == other.isEncryptedPayload &&
            callsign == other.callsign &&
            signedPlaintextBytes.contentEquals(other.signedPlaintextBytes)
    }

    /**
     * Folds the fields in equals order with multiplier 31, using contentHashCode so that equal
     * frames hash alike.
     */
    override fun hashCode(): Int {
        var result = msgTypeByte
        result = result * 31 + isEncryptedPayload.hashCode()
        result = result * 31 + callsign.hashCode()
        result = result * 31 + signedPlaintextBytes.contentHashCode()
        return result
    }
}
