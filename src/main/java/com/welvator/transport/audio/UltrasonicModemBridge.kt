package com.welvator.transport.audio

/**
 * Returning false makes the adapter try again, up to maxRetries.
 */
interface UltrasonicModemBridge {
    /**
     * Emits an ultrasonic tone burst carrying the payload.
     * Returns true on a successful transmit.
     */
    suspend fun emitTonePayload(payload: ByteArray): Boolean
}
