/*
 * Creates and verifies signed plaintext beacons for the public amateur-radio channel, where the
 * callsign is checked and normalized. Tampered frames, invalid callsigns and encrypted wire frames
 * are all refused.
 */
package com.welvator.core.publicmode

import com.welvator.app.data.crypto.LazySodiumAndroidBackend
import com.welvator.core.envelope.WireFrameCodec
import com.welvator.core.store.Bytes
import com.welvator.core.store.InMemoryKeyStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class AmateurRadioPublicCodecTest {
    private val crypto = LazySodiumAndroidBackend()

    @Test
    fun signedBeaconVerifiesAndTamperingOrEncryptionIsRefused(): Unit = runBlocking {
        val keys = InMemoryKeyStore(crypto)
        // The callsign is given with a leading space and in lower case, and it comes back trimmed
        // and upper-cased.
        val frame = AmateurRadioPublicCodec.createAndSign(crypto, keys, " dl1abc-7", "CQ CQ de DL1ABC", 1_000L)
        val msg = AmateurRadioPublicCodec.decodeAndVerify(crypto, frame)
        assertEquals("DL1ABC-7", msg.callsign)
        assertEquals("CQ CQ de DL1ABC", msg.plaintext)
        assertEquals(keys.getOrCreateIdentity().ed25519PublicKey, msg.senderEd25519Pk)

        // Overwriting one byte 70 from the end breaks the signature check, which surfaces as
        // IllegalArgumentException.
        val tampered = frame.copyOf().also { it[it.size - 70] = 'X'.code.toByte() }
        assertThrows(IllegalArgumentException::class.java) { AmateurRadioPublicCodec.decodeAndVerify(crypto, tampered) }
        assertThrows(IllegalArgumentException::class.java) {
            // A callsign with spaces and no valid form is refused before anything is signed.
            runBlocking { AmateurRadioPublicCodec.createAndSign(crypto, keys, "not a call", "hi", 1_000L) }
        }
        // An encrypted wire frame never goes out or in on the public channel.
        val wire = WireFrameCodec.fragmentEncryptedBlob(Bytes.copyOf(ByteArray(16)), 1, 0L, ByteArray(448)).single()
        assertThrows(EncryptedPayloadForbiddenInPublicModeException::class.java) { AmateurRadioPublicCodec.decodeAndVerify(crypto, wire) }
    }
}
