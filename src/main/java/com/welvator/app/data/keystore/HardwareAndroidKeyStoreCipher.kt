/*
 * Implements KeyWrappingCipher with one AES-256-GCM key held in the Android Keystore under a
 * single alias. wrap creates the key on first use, trying StrongBox first, and returns a blob made
 * of a version byte, a 12-byte IV, and the ciphertext with its tag. unwrap parses that layout and
 * never creates a key. hasMasterKey is the check the wipe coordinator uses to spot a database left
 * without its key.
 */
package com.welvator.app.data.keystore

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class HardwareAndroidKeyStoreCipher(
    private val keyAlias: String = MASTER_KEY_ALIAS,
) : KeyWrappingCipher {

    private fun loadKeyStore(): KeyStore =
        KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    private fun getOrCreateSecretKey(): SecretKey {
        val keyStore = loadKeyStore()
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        // StrongBox is only requested on API 28 and later; generateKey falls back if the device
        // lacks it.
        val useStrongBox = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        return generateKey(useStrongBox)
    }

    private fun generateKey(useStrongBox: Boolean): SecretKey {
        val builder = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .setUserAuthenticationRequired(false)

        if (useStrongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setIsStrongBoxBacked(true)
        }

        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEYSTORE,
        )
        return try {
            generator.init(builder.build())
            generator.generateKey()
        } catch (e: StrongBoxUnavailableException) {
            // Only the StrongBox attempt retries, so the second call rethrows instead of recursing
            // again.
            if (!useStrongBox) throw e
            generateKey(useStrongBox = false)
        }
    }

    override fun wrap(plaintext: ByteArray, aad: ByteArray): ByteArray {
        val key = getOrCreateSecretKey()
        val cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION)
        // No IV is passed because randomized encryption is required: the Keystore picks a fresh
        // IV, which is read back below.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(aad)
        val iv = cipher.iv
        require(iv.size == GCM_IV_BYTES) { "Expected 12-byte GCM IV" }
        val ciphertext = cipher.doFinal(plaintext)
        // A 32-byte plaintext gives 1 + 12 + (32 + 16-byte tag) = 61 bytes.
        val out = ByteArray(1 + iv.size + ciphertext.size)
        out[0] = BLOB_VERSION
        System.arraycopy(iv, 0, out, 1, iv.size)
        System.arraycopy(ciphertext, 0, out, 1 + iv.size, ciphertext.size)
        return out
    }

    override fun unwrap(blob: ByteArray, aad: ByteArray): ByteArray {
        // Header plus tag is 1 + 12 + 16 = 29 bytes, and the size must exceed that.
        require(blob.size > 1 + GCM_IV_BYTES + GCM_TAG_BITS / 8 && blob[0] == BLOB_VERSION) {
            "Invalid wrapped key blob"
        }
        val keyStore = loadKeyStore()
        // Unlike wrap, a missing key is an error here, because a newly generated key could not
        // open earlier blobs.
        val key = keyStore.getKey(keyAlias, null) as? SecretKey
            ?: throw IllegalStateException("Master wrapping key missing")
        val iv = blob.copyOfRange(1, 1 + GCM_IV_BYTES)
        val ciphertext = blob.copyOfRange(1 + GCM_IV_BYTES, blob.size)
        val cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            GCMParameterSpec(GCM_TAG_BITS, iv),
        )
        cipher.updateAAD(aad)
        // doFinal checks the tag against both the ciphertext and the aad, and throws if either
        // differs from what was wrapped.
        return cipher.doFinal(ciphertext)
    }

    override fun hasMasterKey(): Boolean = loadKeyStore().containsAlias(keyAlias)

    override fun deleteMasterKey() {
        val keyStore = loadKeyStore()
        if (keyStore.containsAlias(keyAlias)) {
            keyStore.deleteEntry(keyAlias)
        }
    }

    companion object {
        const val MASTER_KEY_ALIAS = "welvator.master.wrap.v1"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val AES_GCM_TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * Written as the first byte of each blob; unwrap rejects any other value.
         */
        private const val BLOB_VERSION: Byte = 1
        private const val GCM_IV_BYTES = 12
        private const val GCM_TAG_BITS = 128
    }
}
