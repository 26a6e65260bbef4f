package com.welvator.transport.radio

/**
 * Acoustic radio modem interface for public frames.
 */
interface AcousticRadioModem {

    /**
     * Modulates and transmits a public frame.
     */
    suspend fun modulatePublicFrame(
        bytes: ByteArray
    ): Boolean
}
