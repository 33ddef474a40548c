/*
 * Keeps the journal encrypted at rest with one AES-GCM key stored under a fixed alias in the
 * Android key store, shared by both directions through key(). seal creates that key on first use
 * and returns the cipher's IV with the ciphertext appended; open reads the IV back from the front,
 * and never creates a key. open therefore reports two kinds of failure differently: a blob that
 * fails authentication returns null, while a missing or unusable key throws SealerException, so a
 * journal is only readable on the phone whose earlier seal created the key.
 */
package com.sollemex.fieldwatch.watch

/**
 * Keystore-backed [Sealer]: an AES-256-GCM key held in the Android key store. A sealed blob is the
 * 12-byte IV followed by the ciphertext and its tag.
 */
class KeystoreSealer : Sealer {
    override fun seal(plain: ByteArray, aad: ByteArray): ByteArray = try {
        val key = key(create = true)
        val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(aad)
        // The provider picks a random IV during init, so it is read back here and stored in front
        // of the ciphertext for open to reuse.
        val iv = cipher.iv
        val ct = cipher.doFinal(plain)
        iv + ct
    } catch (e: SealerException) {
        throw e
    } catch (e: Exception) {
        throw SealerException("The journal could not be encrypted: ${e.message ?: e.javaClass.simpleName}", e)
    }

    override fun open(sealed: ByteArray, aad: ByteArray): ByteArray? {
        // 12 IV bytes plus a 16-byte tag: a 27-byte blob returns null without touching the key
        // store.
        if (sealed.size < 12 + 16) return null // iv + tag floor
        val key = try {
            // Opening never generates a key, because a fresh key could not decrypt anything sealed
            // before, so a missing key surfaces as SealerException.
            key(create = false)
        } catch (e: SealerException) {
            throw e
        } catch (e: Exception) {
            throw SealerException("The journal key could not be used: ${e.message ?: e.javaClass.simpleName}", e)
        }
        return try {
            val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
            val spec = javax.crypto.spec.GCMParameterSpec(128, sealed, 0, 12)
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, spec)
            cipher.updateAAD(aad)
            // The tag length of 128 bits matches the 16-byte floor; a 40-byte blob passes 28 bytes
            // here and yields 12 bytes of plaintext.
            cipher.doFinal(sealed, 12, sealed.size - 12)
        } catch (_: javax.crypto.BadPaddingException) {
            null // a blob that does not authenticate is reported as unopenable, not as an error
        } catch (_: javax.crypto.IllegalBlockSizeException) {
            null
        } catch (e: java.security.GeneralSecurityException) {
            throw SealerException("The journal key could not be used: ${e.message ?: e.javaClass.simpleName}", e)
        } catch (e: RuntimeException) {
            throw SealerException("The journal key could not be used: ${e.message ?: e.javaClass.simpleName}", e)
        }
    }

    private fun key(create: Boolean): javax.crypto.SecretKey {
        // The AndroidKeyStore must be loaded before it can be queried; load(null) takes no stream
        // or password.
        val ks = java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val existing = ks.getKey(ALIAS, null) as? javax.crypto.SecretKey
        if (existing != null) return existing
        if (!create) throw SealerException("The journal key is not on this phone any more, so this journal cannot be read.")
        val spec = android.security.keystore.KeyGenParameterSpec.Builder(
            ALIAS,
            android.security.keystore.KeyProperties.PURPOSE_ENCRYPT or android.security.keystore.KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(android.security.keystore.KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(false)
            .build()
        return javax.crypto.KeyGenerator.getInstance(
            android.security.keystore.KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore"
        ).apply { init(spec) }.generateKey()
    }

    private companion object {
        private const val ALIAS = "fieldwatch_watch_journal_v1"
    }
}
