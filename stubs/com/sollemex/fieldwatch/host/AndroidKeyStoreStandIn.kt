/*
 * Stand-in for the platform's "AndroidKeyStore" JCA provider, which a JVM and Robolectric lack
 * ("AndroidKeyStore not found"). vault/DeviceVaultKey.kt and watch/KeystoreSealer.kt use it through
 * KeyStore.getInstance("AndroidKeyStore") and KeyGenerator.getInstance("AES", "AndroidKeyStore")
 * initialised with a KeyGenParameterSpec. This provider offers exactly those two services: a KeyStore
 * held in memory for the life of the process, and an AES KeyGenerator that reads the spec's alias and
 * key size and stores the new key under that alias. It has no Cipher service, so the JDK's own
 * AES/GCM works with the keys and picks the IVs. Keys are plain SecretKeySpecs: nothing here
 * models the user-authentication window or key invalidation.
 *
 * Register it before the app runs: AndroidKeyStoreStandIn.register() (idempotent; tests call it in
 * their setup, and so does the start of the app under Robolectric).
 */
package com.sollemex.fieldwatch.host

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

/** The "AndroidKeyStore" provider stand-in. */
object AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "Field Watch host stand-in for the Android Keystore") {
    /** Keys by alias, shared by every KeyStore instance of this provider, as the device's store is. */
    private val held = ConcurrentHashMap<String, Held>()

    private class Held(val key: Key, val created: Date)

    init {
        putService(object : Provider.Service(this, "KeyStore", "AndroidKeyStore", MemoryKeyStore::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = MemoryKeyStore()
        })
        putService(object : Provider.Service(this, "KeyGenerator", "AES", AesKeyGenerator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = AesKeyGenerator()
        })
    }

    /** Adds the provider to the JVM's list once; later calls do nothing. */
    @JvmStatic
    @Synchronized
    fun register() {
        if (Security.getProvider(name) == null) Security.addProvider(this)
    }

    /** The in-memory key store: secret key entries only. */
    private class MemoryKeyStore : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = held[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = held[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            held[alias] = Held(key, Date())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Only secret keys are held here.")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("Only secret keys are held here.")
        override fun engineDeleteEntry(alias: String) { held.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(held.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = held.containsKey(alias)
        override fun engineSize(): Int = held.size
        override fun engineIsKeyEntry(alias: String): Boolean = held.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("The Android Keystore is not written to a stream.")
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            // As on a device: load(null) opens the store; there is nothing to read.
        }
    }

    /**
     * AES key generation from a KeyGenParameterSpec. The spec is read by reflection because under
     * Robolectric it may come from another sandbox's class loader than this provider's.
     */
    private class AesKeyGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw IllegalStateException("The Android Keystore needs a KeyGenParameterSpec.")

        override fun engineInit(keySize: Int, random: SecureRandom?) =
            throw IllegalStateException("The Android Keystore needs a KeyGenParameterSpec.")

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            val type = spec.javaClass
            if (type.name != "android.security.keystore.KeyGenParameterSpec") {
                throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required, not ${type.name}")
            }
            alias = type.getMethod("getKeystoreAlias").invoke(spec) as String
            // -1 means the spec left the size to the algorithm's default.
            bits = (type.getMethod("getKeySize").invoke(spec) as Int).takeIf { it > 0 } ?: 256
            if (bits !in setOf(128, 192, 256)) throw java.security.InvalidAlgorithmParameterException("Unsupported AES key size $bits")
            random?.let { this.random = it }
        }

        override fun engineGenerateKey(): SecretKey {
            val name = alias ?: throw IllegalStateException("Not initialized")
            val material = ByteArray(bits / 8).also(random::nextBytes)
            return SecretKeySpec(material, "AES").also { held[name] = Held(it, Date()) }
        }
    }
}
