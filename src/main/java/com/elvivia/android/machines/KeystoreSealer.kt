/*
 * Seals and opens byte arrays with AES-GCM keys held in the Android Keystore under two aliases,
 * chosen by the secure callback. Sealing creates the chosen key on first use and returns the
 * cipher's IV followed by the ciphertext. Opening reads that IV back, tries the unlocked-only key
 * and then the always-available one, and treats a wrong tag or an invalidated key as "not this
 * key". The Keystore is loaded lazily, once, on first access.
 */
package com.elvivia.android.machines

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties

import java.security.KeyStore

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Seals bytes with an AES-GCM key in the Android Keystore. While [secure]
 * says a screen lock is set, the key used requires an unlocked device;
 * otherwise the always-available key is used.
 */
class KeystoreSealer(private val secure: () -> Boolean) : Sealer {

    private companion object {
        const val ALWAYS = "elvivia.ssh-key"
        /**
         * Length in bytes of the IV at the front of every sealed array.
         */
        const val IV = 12
        const val UNLOCKED = "elvivia.ssh-key.unlocked"
    }

    private val store by lazy { KeyStore.getInstance("AndroidKeyStore").apply { load(null) } }

    private fun kept(alias: String): SecretKey? = store.getKey(alias, null) as? SecretKey

    /**
     * Reuses the key under the alias if present, so each alias is generated only once; only the
     * UNLOCKED alias asks for an unlocked device.
     */
    private fun made(alias: String): SecretKey =
        kept(alias) ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply {
                init(
                    KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                    )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .setUnlockedDeviceRequired(alias == UNLOCKED)
                        .build()
                )
            }
            .generateKey()

    override fun seal(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, made(if (secure()) UNLOCKED else ALWAYS))
        // The IV is chosen at init, so it is prepended for open to read back.
        return cipher.iv + cipher.doFinal(plain)
    }

    @Throws(Unsealable::class)
    override fun open(sealed: ByteArray): ByteArray {
        // A 12-byte input holds only an IV and no ciphertext, so it is refused here.
        if (sealed.size <= IV) throw Unsealable("the sealed key is cut short")
        // The unlocked-only key first, then the always-on one; a failure of the
        // first is passed on only while a screen lock is claimed.
        kept(UNLOCKED)?.let { key ->
            try {
                openWith(key, sealed)?.let { return it }
            } catch (e: Exception) {
                // With no screen lock claimed, an exception from the unlocked key is dropped and
                // the always key is tried.
                if (secure()) throw e
            }
        }
        kept(ALWAYS)?.let { key ->
            openWith(key, sealed)?.let { return it }
        }
        throw Unsealable("no key of this phone's Keystore opens it")
    }

    private fun openWith(key: SecretKey, sealed: ByteArray): ByteArray? =
        try {
            Cipher.getInstance("AES/GCM/NoPadding").run {
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, sealed, 0, IV))
                doFinal(sealed, IV, sealed.size - IV)
            }
        } catch (e: AEADBadTagException) {
            // Null tells open to try the next key instead of failing.
            null
        } catch (e: KeyPermanentlyInvalidatedException) {
            null
        }
}
