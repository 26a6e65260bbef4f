/*
 * Runs a Noise XX handshake between an initiator (Alice) and a responder (Bob) using X25519 static
 * keys. The three messages must alternate starting with Alice, and only after all three does split
 * yield the transport ciphers and each side's view of the peer's static key. The second test shows
 * a corrupted message, a write out of turn and an early split each failing with a distinct
 * exception type.
 */
package com.welvator.core.noise

import com.welvator.app.data.crypto.LazySodiumAndroidBackend
import com.welvator.core.store.Bytes
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class NoiseXxHandshakeTest {
    private val crypto = LazySodiumAndroidBackend()
    private val aliceStatic = crypto.x25519GenerateKeyPair()
    private val bobStatic = crypto.x25519GenerateKeyPair()
    /**
     * Each call makes a fresh handshake with its own copy of the private key, so whatever it does
     * with the array leaves the test's key pair as it was.
     */
    private fun alice() = NoiseXxHandshake(crypto, true, aliceStatic.privateKey.copyOf(), aliceStatic.publicKey)
    private fun bob() = NoiseXxHandshake(crypto, false, bobStatic.privateKey.copyOf(), bobStatic.publicKey)

    @Test
    fun handshakeAuthenticatesBothSidesAndKeysTheSession() {
        val a = alice()
        val b = bob()
        b.readMessage(a.writeMessage())
        // The second message carries a payload, which Alice reads back once she has authenticated
        // Bob.
        assertArrayEquals("hi".toByteArray(), a.readMessage(b.writeMessage("hi".toByteArray())))
        b.readMessage(a.writeMessage())
        val sa = a.split()
        val sb = b.split()
        assertEquals(Bytes.copyOf(bobStatic.publicKey), sa.remoteStaticPublicKey)
        assertEquals(Bytes.copyOf(aliceStatic.publicKey), sb.remoteStaticPublicKey)
        // Equal handshake hashes show both sides processed the same transcript.
        assertEquals(sa.handshakeHash, sb.handshakeHash)
        // Two frames in a row show the send and receive nonces advancing in step.
        repeat(2) {
            val ct = sa.sendCipher.encryptWithAd(byteArrayOf(), "frame $it".toByteArray())
            assertArrayEquals("frame $it".toByteArray(), sb.recvCipher.decryptWithAd(byteArrayOf(), ct))
        }
        val reply = sb.sendCipher.encryptWithAd(byteArrayOf(1), "back".toByteArray())
        // Wrong associated data makes decryption return null rather than throw. The next line
        // shows that the failed attempt does not stop the correct one from succeeding.
        assertNull(sa.recvCipher.decryptWithAd(byteArrayOf(2), reply))
        assertArrayEquals("back".toByteArray(), sa.recvCipher.decryptWithAd(byteArrayOf(1), reply))
    }

    @Test
    fun alteredHandshakeMessageOrOutOfTurnStepFails() {
        val a = alice()
        val b = bob()
        b.readMessage(a.writeMessage())
        val msg2 = b.writeMessage()
        // In XX, the second message has Bob's 32-byte ephemeral key followed by his encrypted
        // static key, so byte 40 falls inside the encrypted part.
        msg2[40] = (msg2[40] + 1).toByte()
        assertThrows(SecurityException::class.java) { a.readMessage(msg2) }
        // A fresh responder cannot write first.
        assertThrows(IllegalStateException::class.java) { bob().writeMessage() }
        // b has only read one message and written one, so the handshake is not finished.
        assertThrows(IllegalArgumentException::class.java) { b.split() }
    }
}
