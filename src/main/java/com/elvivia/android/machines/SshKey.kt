package com.elvivia.android.machines

import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory
import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * An Ed25519 SSH identity. Its authorized_keys line is restricted to a forced
 * command that only runs `hc connect`.
 */
class SshKey private constructor(private val key: Ed25519PrivateKeyParameters) {
    /**
     * The 32-byte Ed25519 private key itself. fromSeed(seed) rebuilds the same identity, so it
     * must be kept secret.
     */
    val seed: ByteArray
        get() = key.encoded

    // OpenSSH's public key line, its comment naming this app.
    val publicKey: String
        get() = "ssh-ed25519 ${
            Base64.getEncoder().encodeToString(
                sshBlob("ssh-ed25519", key.generatePublicKey().encoded),
            )
        } elvivia-android"

    // The authorized_keys entry for this key: restricted, with a forced command that looks
    // for hc in $ELVIVIA_HC, then on PATH, then in ~/.local/bin, /opt/homebrew/bin and
    // /usr/local/bin, and runs `hc connect`; otherwise it reports hc missing and exits 127.
    // It runs as one `sh -c`, no login shell, so a non-default install is found only
    // through ELVIVIA_HC.
    val authorizedLine: String get() = "restrict,command=\"${("sh -c 'for hc in \"\$ELVIVIA_HC\" " +
        "\"\$(command -v hc)\" \"\$HOME/.local/bin/hc\" /opt/homebrew/bin/hc /usr/local/bin/hc; " +
        "do [ -n \"\$hc\" ] && [ -x \"\$hc\" ] && exec \"\$hc\" connect; done; " +
        "echo \"hc not found: install herdr-core (https://project.example) or set ELVIVIA_HC\" >&2; exit 127'")
        .replace("\"", "\\\"")}\" $publicKey"

    // The one command the user runs on their machine to authorize this key:
    // it appends the authorized line to ~/.ssh/authorized_keys.
    val authorizeCommand: String
        get() = "printf '%s\\n' '${authorizedLine.replace("'", "'\\''")}' >> ~/.ssh/authorized_keys"

    /**
     * Rebuilt on each read: the BouncyCastle key is re-encoded as X.509 and PKCS#8 so SSHJ
     * receives standard JCA keys.
     */
    val keyPair: KeyPair
        get() {
            val keys = KeyFactory.getInstance("Ed25519", provider)
            val publicKey: PublicKey = keys.generatePublic(X509EncodedKeySpec(SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(key.generatePublicKey()).encoded))
            val privateKey: PrivateKey = keys.generatePrivate(PKCS8EncodedKeySpec(PrivateKeyInfoFactory.createPrivateKeyInfo(key).encoded))
            return KeyPair(publicKey, privateKey)
        }

    companion object {
        /**
         * A private instance, used without looking it up by name, so it does not depend on which
         * providers are registered.
         */
        private val provider = BouncyCastleProvider()

        fun generate(): SshKey = SshKey(Ed25519KeyPairGenerator().apply {
            init(Ed25519KeyGenerationParameters(SecureRandom()))
        }.generateKeyPair().private as Ed25519PrivateKeyParameters)

        /**
         * Reads 32 bytes from offset 0; a shorter array throws.
         */
        fun fromSeed(seed: ByteArray): SshKey = SshKey(Ed25519PrivateKeyParameters(seed, 0))
    }
}

// string(type) || string(key), big-endian lengths (RFC 4251): the key blob that forms
// the middle column of an authorized_keys line.
internal fun sshBlob(type: String, key: ByteArray): ByteArray {
    // UTF-8; key type names are ASCII, so one byte per character.
    val name = type.toByteArray()
    // Example: "ssh-ed25519" (11 bytes) with a 32-byte key gives 4 + 11 + 4 + 32 = 51 bytes.
    return ByteBuffer.allocate(4 + name.size + 4 + key.size)
        .putInt(name.size).put(name)
        .putInt(key.size).put(key)
        .array()
}
