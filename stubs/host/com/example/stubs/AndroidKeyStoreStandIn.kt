// Stand-in for the Android Keystore (a device part the JVM lacks): a security provider named
// "AndroidKeyStore" that keeps secret keys in memory, for the remembered-password cipher.
package com.example.stubs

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
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "In-memory Android Keystore stand-in") {
    // One store for the process, as on a device; keys live until deleted.
    private val stored = Collections.synchronizedMap(mutableMapOf<String, SecretKey>())

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    /** Registers the provider once; one loaded by another class loader (an earlier sandbox) is replaced. */
    fun install() {
        synchronized(this) {
            val present = Security.getProvider(name)
            if (present === this) return
            if (present != null) Security.removeProvider(name)
            Security.addProvider(this)
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            stored[alias] = key as SecretKey
        }
        override fun engineDeleteEntry(alias: String) { stored.remove(alias) }
        override fun engineContainsAlias(alias: String) = alias in stored
        override fun engineAliases() = Collections.enumeration(stored.keys.toList())
        override fun engineSize() = stored.size
        override fun engineIsKeyEntry(alias: String) = alias in stored
        /**
         * Gives null here, unlike Android Keystore, which reports when the entry was created.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        // Only secret keys are kept: no certificates, and nothing is written out.
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")

        // Generates an AES key of the spec's size and keeps it under the spec's alias.
        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec)
            // Only the key size and alias of the spec are used; its purposes, block modes,
            // paddings and authentication settings are not enforced, unlike Android Keystore,
            // which rejects uses outside them.
            val bytes = ByteArray(spec.keySize / 8).also(SecureRandom()::nextBytes)
            // The key holds its raw bytes, so getEncoded returns them, unlike Android Keystore
            // keys, whose getEncoded gives null.
            return SecretKeySpec(bytes, "AES").also { stored[spec.keystoreAlias] = it }
        }
    }
}
