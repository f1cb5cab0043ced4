package com.elvivia.android.machines

import java.io.Closeable
import java.security.PublicKey
import java.security.Security
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.schmizz.keepalive.KeepAliveProvider
import net.schmizz.keepalive.KeepAliveRunner
import net.schmizz.sshj.DefaultConfig
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.KeyType
import net.schmizz.sshj.common.SecurityUtils
import net.schmizz.sshj.transport.TransportException
import net.schmizz.sshj.transport.verification.HostKeyVerifier
import net.schmizz.sshj.userauth.UserAuthException
import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * SSHJ for the SSH transport.
 */
object Ssh {
    private const val TIMEOUT_MS = 15_000
    private const val KEEPALIVE_SECONDS = 15
    private const val KEEPALIVE_MISSES = 3

    init {
        // SSHJ's key/signature machinery resolves ed25519 through BouncyCastle.
        // Register it as the first provider so SSHJ uses it.
        Security.removeProvider("BC")
        Security.insertProviderAt(BouncyCastleProvider(), 1)
        SecurityUtils.setRegisterBouncyCastle(true)
    }

    // Prepare a machine: connect, authenticate, leave without running a thing, and
    // return the host key it presented. A refused key throws AuthRefused.
    suspend fun login(machine: NewMachine, key: SshKey): HostKey = withContext(Dispatchers.IO) {
        // Set by the verifier during connect and read once the client is closed. It stays null if
        // the connection failed before a key was offered.
        var presented: HostKey? = null
        val client = client(object : HostKeyVerifier {
            override fun verify(hostname: String, port: Int, publicKey: PublicKey): Boolean {
                presented = publicKey.hostKey()
                // Any key is accepted here; exec instead compares against machine.hostKey.
                return true
            }

            // With no known algorithms, negotiation keeps SSHJ's default order.
            override fun findExistingAlgorithms(hostname: String, port: Int): List<String> = emptyList()
        })
        try {
            client.connect(machine.target.host, machine.target.port)
            authenticate(client, machine.user, key)
        } finally {
            // Disconnects whether authentication succeeded or threw, so login never leaves a
            // session open.
            client.disconnect()
        }
        presented ?: throw TransportException("no host key")
    }

    // Open an exec channel against one pinned machine and hand back its streams.
    // Only a verified, authenticated machine returns. It verifies the machine against its pinned host key;
    // a different presented key throws HostKeyChanged.
    suspend fun exec(machine: Machine, key: SshKey, command: String): Exec =
        withContext(Dispatchers.IO) {
            var presented: HostKey? = null
            val client = client(object : HostKeyVerifier {
                override fun verify(hostname: String, port: Int, publicKey: PublicKey): Boolean {
                    presented = publicKey.hostKey()
                    // A mismatch makes SSHJ abort connect with a TransportException, which the
                    // catch below turns into HostKeyChanged.
                    return presented == machine.hostKey
                }

                override fun findExistingAlgorithms(hostname: String, port: Int): List<String> =
                    // Prefer the pinned key's algorithm during negotiation.
                    listOf(machine.hostKey.type)
            })
            try {
                client.connect(machine.target.host, machine.target.port)
                authenticate(client, machine.user, key)
                val session = client.startSession()
                val cmd = session.exec(command)
                // The returned Closeable owns both session and client; until the caller closes it
                // the connection stays up.
                Exec(cmd.inputStream, cmd.outputStream, cmd.errorStream, Closeable {
                    // Each on its own: a session the client already failed cannot stop
                    // the client from disconnecting.
                    runCatching { session.close() }
                    runCatching { client.disconnect() }
                })
            } catch (e: Exception) {
                client.disconnect()
                // Only a presented key that differs becomes HostKeyChanged. A failure before any
                // key was seen, or after a match (such as AuthRefused), is rethrown as is.
                presented?.takeIf { it != machine.hostKey }?.let { throw HostKeyChanged(it) }
                throw e
            }
        }

    private fun authenticate(client: SSHClient, user: String, key: SshKey) {
        try {
            client.authPublickey(user, client.loadKeys(key.keyPair))
        } catch (e: UserAuthException) {
            throw AuthRefused()
        }
    }

    // Keepalive, connect timeout and read timeout, their rules in one place.
    private fun client(verifier: HostKeyVerifier): SSHClient = SSHClient(
        DefaultConfig().apply { keepAliveProvider = KeepAliveProvider.KEEP_ALIVE },
    ).apply {
        connectTimeout = TIMEOUT_MS
        timeout = 0 // reads block until an answer or a disconnect, never on a timer
        addHostKeyVerifier(verifier)
        // A machine asleep or gone never answers the keepalives, so the connection
        // fails after the missed ones instead of holding the streams open forever.
        // keepAlive is typed as KeepAlive but is a KeepAliveRunner under
        // KeepAliveProvider.KEEP_ALIVE. Set before connect, which starts it.
        (connection.keepAlive as KeepAliveRunner).apply {
            // 15 s between keepalives and 3 unanswered ones tolerated: a silent machine is
            // dropped after roughly 45 s.
            keepAliveInterval = KEEPALIVE_SECONDS
            maxAliveCount = KEEPALIVE_MISSES
        }
    }

    private fun PublicKey.hostKey(): HostKey {
        // The SSH wire encoding of the key, base64'd: the same form as the key column of a
        // known_hosts line.
        val wire = Buffer.PlainBuffer().putPublicKey(this).compactData
        return HostKey(KeyType.fromKey(this).toString(), Base64.getEncoder().encodeToString(wire))
    }
}
