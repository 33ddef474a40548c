/*
 * Keeps a random vault secret on the device, encrypted with an AES-GCM key in the Android Keystore
 * that works only shortly after the user authenticates. The ciphertext, its IV and the key alias
 * sit in preferences named after the vault file, in three slots: current, verified and previous.
 * save writes a new current slot and moves the verified slot into previous, or the current slot if
 * none was verified. markVerified copies current into verified, and read or readPrevious decrypt a
 * slot without ever creating a key.
 */
package com.sollemex.fieldwatch.vault

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.text.Charsets

object DeviceVaultKey {
    private const val PREFS = "fieldwatch_device_key"
    private const val ALIAS = "fieldwatch-vault-wrap-v1"
    private const val IV = "iv"
    private const val VALUE = "wrapped_secret"

    /**
     * For example, a vault file named vault.db gives fieldwatch_device_key_vault.db, so each vault
     * has its own slots.
     */
    internal fun prefsName(vaultFile: String): String {
        return "${PREFS}_$vaultFile"
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(prefsName(VaultManager.databaseFile(context).name), Context.MODE_PRIVATE)
    }

    fun isConfigured(context: Context): Boolean = prefs(context).contains(VALUE)

    fun randomSecret(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        // 32 bytes give a 44-character Base64 string without line breaks, and the byte array is
        // zeroed once encoded.
        return Base64.encodeToString(bytes, Base64.NO_WRAP).also { bytes.fill(0) }
    }

    private fun wrappingKey(create: Boolean, alias: String): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        // Reads pass create = false, so a missing key fails here instead of producing a new key
        // that could not decrypt the stored value.
        if (!create) {
            error("The device key is unavailable. Restore a portable backup; the existing vault has been preserved.")
        }
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(false)
            .also { parameters ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Each use of the key needs a strong biometric or device credential
                    // authentication within the last 60 seconds. Enrolling new biometrics does not
                    // invalidate the key.
                    parameters.setUserAuthenticationParameters(
                        60,
                        KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL
                    )
                } else {
                    @Suppress("DEPRECATION")
                    parameters.setUserAuthenticationValidityDurationSeconds(60)
                }
            }.build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply { init(spec) }.generateKey()
    }

    fun save(context: Context, secret: String) {
        val prefs = prefs(context)
        // An alias already stored is reused, and only the first save makes up a random one.
        var alias = prefs.getString("alias", null) ?: "$ALIAS-${UUID.randomUUID()}"
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        try {
            // No IV is passed, so the provider picks one, and it is read back from cipher.iv when
            // storing.
            cipher.init(Cipher.ENCRYPT_MODE, wrappingKey(true, alias))
        } catch (_: KeyPermanentlyInvalidatedException) {
            // If the key was permanently invalidated, a new alias and key take over, and the old
            // key stays in the keystore.
            alias = "$ALIAS-${UUID.randomUUID()}"
            cipher.init(Cipher.ENCRYPT_MODE, wrappingKey(true, alias))
        }
        val plain = secret.toByteArray(Charsets.UTF_8)
        val wrapped = try {
            cipher.doFinal(plain)
        } finally {
            plain.fill(0)
        }
        // All slot changes land in one commit, and on failure check throws IllegalStateException.
        // Each previous_* value comes from verified_* and falls back to the current key only when
        // nothing was verified. On a first save every source is null, and putString with null
        // removes the key, so readPrevious then returns null.
        check(
            prefs.edit()
                .putString(
                    "previous_alias",
                    prefs.getString("verified_alias", prefs.getString("alias", null))
                )
                .putString(
                    "previous_iv",
                    prefs.getString("verified_iv", prefs.getString(IV, null))
                )
                .putString(
                    "previous_secret",
                    prefs.getString("verified_secret", prefs.getString(VALUE, null))
                )
                .putString("alias", alias)
                .putString(IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                .putString(VALUE, Base64.encodeToString(wrapped, Base64.NO_WRAP))
                .commit()
        ) { "Could not save device access. Your vault has been preserved." }
    }

    fun read(context: Context): String = readSlot(context, "alias", IV, VALUE)

    fun readPrevious(context: Context): String? {
        val prefs = prefs(context)
        // Only the secret is checked here; a slot with a secret but no alias or IV fails in
        // readSlot.
        if (!prefs.contains("previous_secret")) return null
        return readSlot(context, "previous_alias", "previous_iv", "previous_secret")
    }

    fun markVerified(context: Context) {
        val prefs = prefs(context)
        check(
            prefs.edit()
                .putString("verified_iv", prefs.getString(IV, null))
                .putString("verified_alias", prefs.getString("alias", null))
                .putString("verified_secret", prefs.getString(VALUE, null))
                .commit()
        ) { "Could not save the verified device access." }
    }

    private fun readSlot(
        context: Context,
        aliasName: String,
        ivName: String,
        valueName: String
    ): String {
        val prefs = prefs(context)
        val iv = prefs.getString(ivName, null) ?: error("Device access is not configured.")
        val wrapped = prefs.getString(valueName, null) ?: error("Device access is not configured.")
        val alias = prefs.getString(aliasName, null)
            ?: error("Device key reference is unavailable. Restore a portable backup or start a separate vault.")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            wrappingKey(false, alias),
            GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP))
        )
        val bytes = cipher.doFinal(Base64.decode(wrapped, Base64.NO_WRAP))
        return try {
            String(bytes, Charsets.UTF_8)
        } finally {
            bytes.fill(0)
        }
    }
}
