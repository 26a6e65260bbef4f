// Stand-in for Android's "AndroidKeyStore" JCA provider, which exists only on a device. It gives
// KeyStore "AndroidKeyStore" (load, getKey, containsAlias, deleteEntry) and KeyGenerator "AES"
// (init with a KeyGenParameterSpec, generateKey) over software AES keys held for the life of the
// process; ciphers come from the JDK. install() registers it, as the device's framework does.
package com.welvator.stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class SoftwareAndroidKeyStoreProvider : Provider(NAME, "1.0", "Software AndroidKeyStore") {
    init {
        putService(SpiService(this, "KeyStore", NAME) { SoftwareKeyStoreSpi() })
        putService(SpiService(this, "KeyGenerator", "AES") { SoftwareAesKeyGeneratorSpi() })
    }

    private class SpiService(
        provider: Provider,
        type: String,
        algorithm: String,
        private val create: () -> Any,
    ) : Provider.Service(provider, type, algorithm, SpiService::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** The keys, by alias, kept as the device keeps them across app restarts. */
        internal val keys = ConcurrentHashMap<String, SecretKey>()

        /**
         * Registers the provider. A provider registered from another class loader is removed by
         * name first, so the classes in use are always this loader's.
         */
        fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(SoftwareAndroidKeyStoreProvider())
        }
    }
}

class SoftwareKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = SoftwareAndroidKeyStoreProvider.keys

    override fun engineLoad(stream: InputStream?, password: CharArray?) {}

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)

    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())

    override fun engineSize(): Int = keys.size

    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)

    override fun engineIsCertificateEntry(alias: String): Boolean = false

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

    override fun engineGetCertificate(alias: String): Certificate? = null

    override fun engineGetCertificateAlias(cert: Certificate): String? = null

    /**
     * This gives null here, whereas AndroidKeyStore reports when the entry was created.
     */
    override fun engineGetCreationDate(alias: String): Date? = null

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
        throw UnsupportedOperationException("keys are made by KeyGenerator")

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
        throw UnsupportedOperationException("keys are made by KeyGenerator")

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("no certificates")

    override fun engineStore(stream: OutputStream?, password: CharArray?) =
        throw UnsupportedOperationException("the store is not exported")
}

class SoftwareAesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random: SecureRandom = SecureRandom()

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec
            ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        if (random != null) this.random = random
    }

    override fun engineInit(random: SecureRandom?) =
        throw IllegalStateException("init with a KeyGenParameterSpec")

    override fun engineInit(keysize: Int, random: SecureRandom?) =
        throw IllegalStateException("init with a KeyGenParameterSpec")

    override fun engineGenerateKey(): SecretKey {
        val params = spec ?: throw IllegalStateException("not initialized")
        val bits = if (params.keySize > 0) params.keySize else 256
        // The raw key bytes can be read through getEncoded here, while AndroidKeyStore secret keys
        // return null from getEncoded and keep their material inside the keystore.
        val key = SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, "AES")
        // Only keySize and keystoreAlias are read from the spec. Purposes, block modes, paddings
        // and authentication settings are not enforced when the key is used, as the device
        // keystore enforces them.
        SoftwareAndroidKeyStoreProvider.keys[params.keystoreAlias] = key
        return key
    }
}
