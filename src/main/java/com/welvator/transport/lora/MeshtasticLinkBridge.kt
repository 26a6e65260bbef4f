package com.welvator.transport.lora

/**
 * Hardware link to a Meshtastic node (BLE or USB serial).
 */
interface MeshtasticLinkBridge {
    /**
     * Sends [encryptedPacket] as the payload of a PRIVATE_APP data packet. Returns true when the
     * node's link accepted the write.
     */
    suspend fun sendPrivateAppPacket(encryptedPacket: ByteArray): Boolean
}
