/*
 * Holds the two directional ciphers, the peer's static key and the final handshake hash from a
 * finished handshake.
 */
package com.welvator.core.noise

import com.welvator.core.store.Bytes

data class NoiseTransportSession(
    val sendCipher: NoiseCipherState,
    val recvCipher: NoiseCipherState,
    val remoteStaticPublicKey: Bytes,
    val handshakeHash: Bytes,
) {
    fun destroy() {
        sendCipher.destroy()
        recvCipher.destroy()
    }
}
