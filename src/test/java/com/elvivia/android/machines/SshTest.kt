/*
 * Runs Ssh and reach against an Apache SSHD server on the loopback address, started with port 0
 * and reached through server.port. The server accepts only the phone's key, records each command
 * it is asked to run in asked, and hands the command to Ran. Ran runs whatever the test put in
 * run, on its own thread. Tests set run before connecting to play the remote side, then check the
 * result and asked.
 */
package com.elvivia.android.machines

import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.security.PublicKey
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.apache.sshd.common.config.keys.PublicKeyEntry
import org.apache.sshd.common.keyprovider.KeyPairProvider
import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** Ssh and reach against a real SSH server on this machine's loopback address, on a free port. */
class SshTest {
    private val phone = SshKey.generate()
    /**
     * Host keys come from BouncyCastle's Ed25519 generator.
     */
    private fun ed25519Keys() = KeyPairGenerator.getInstance("Ed25519", BouncyCastleProvider()).generateKeyPair()
    private val hostKeys = ed25519Keys()

    /** The commands the server was asked to run. */
    private val asked = mutableListOf<String>()

    /** What the server's command does with its stdin, stdout and stderr; its exit code. */
    private var run: (InputStream, OutputStream, OutputStream) -> Int = { _, _, _ -> 0 }

    /**
     * Started in the initialiser, so every test gets a running server; stop(true) shuts it down at
     * once after each test.
     */
    private val server = SshServer.setUpDefaultServer().apply {
        host = InetAddress.getLoopbackAddress().hostAddress
        // 0 lets the system pick a free port.
        port = 0
        keyPairProvider = KeyPairProvider.wrap(hostKeys)
        // The test's authorized keys: the phone's key alone.
        setPublickeyAuthenticator { _, key, _ -> entry(key) == phone.publicKey.substringBeforeLast(' ') }
        // The command is recorded before it runs, so refusals can be checked against an empty
        // list.
        setCommandFactory { _, command -> asked += command; Ran() }
        start()
    }

    @After fun stop() = server.stop(true)

    /**
     * The key as an authorized-keys style entry: its type, a space, then the encoded key.
     */
    private fun entry(key: PublicKey) = PublicKeyEntry.toString(key)

    /**
     * Splits that entry into the HostKey's type and key fields.
     */
    private fun hostKeyOf(key: PublicKey) = entry(key).split(' ').let { HostKey(it[0], it[1]) }

    /**
     * A getter, so it reads the host and port at each use.
     */
    private val target get() = SshTarget(server.host, server.port)

    /**
     * Pins the server's real host key unless a test passes another.
     */
    private fun machine(pinned: HostKey = hostKeyOf(hostKeys.public), command: String? = null) =
        Machine("m1", target, "me", pinned, command)

    @Test fun loginLearnsTheHostKey() {
        assertEquals(hostKeyOf(hostKeys.public), runBlocking { Ssh.login(NewMachine(target, "me"), phone) })
    }

    @Test fun aKeyTheMachineDoesNotKnowIsRefused() {
        // A freshly generated key is not the phone's, so authentication fails.
        assertThrows(AuthRefused::class.java) { runBlocking { Ssh.login(NewMachine(target, "me"), SshKey.generate()) } }
    }

    @Test fun aChangedHostKeyIsRefused() {
        val changed = assertThrows(HostKeyChanged::class.java) {
            // Pins a key that the server does not have.
            runBlocking { Ssh.exec(machine(pinned = hostKeyOf(ed25519Keys().public)), phone, "true") }
        }
        assertEquals(hostKeyOf(hostKeys.public), changed.presented)
        // Nothing runs on the machine when its host key does not match.
        assertEquals(emptyList<String>(), asked)
    }

    @Test fun reachOpensTheCoreOverTheExecChannel() {
        run = { input, output, _ ->
            // A peer that speaks the core's hello: one JSON line in, the accepting reply out.
            val hello = generateSequence { input.read().takeIf { it >= 0 && it != '\n'.code } }
                .map(Int::toChar).joinToString("")
            check("\"method\":\"hello\"" in hello) { hello }
            output.write("{\"jsonrpc\":\"2.0\",\"id\":0,\"result\":{\"framed\":true,\"version\":\"9.9\"}}\n".toByteArray())
            output.flush()
            input.read()
        }
        // After replying, the remote side blocks in input.read(), which keeps the channel open
        // until the connection closes below.
        val core = runBlocking { reach(machine(), phone) }
        assertEquals("9.9", core.hello.version)
        // With no command set, reach asks for CONNECT_LINE.
        assertEquals(listOf(CONNECT_LINE), asked)
        core.connection.close()
    }

    @Test fun whatAFailingCommandSaysIsReachFailed() {
        run = { _, _, errors ->
            errors.write("hc not found: install herdr-core\n".toByteArray())
            errors.flush()
            127
        }
        // The machine's own command replaces the default, and that command exits 127 after writing
        // to stderr.
        val failed = assertThrows(ReachFailed::class.java) { runBlocking { reach(machine(command = "hc connect"), phone) } }
        // The failure's message is what the command wrote to stderr, without the trailing newline.
        assertEquals("hc not found: install herdr-core", failed.message)
        assertEquals(listOf("hc connect"), asked)
    }

    /** Runs [run] on a thread of its own, then exits with its code. */
    private inner class Ran : Command {
        /**
         * Set by the server through the setters below before start is called.
         */
        private lateinit var input: InputStream
        private lateinit var output: OutputStream
        private lateinit var errors: OutputStream
        private lateinit var exit: ExitCallback
        override fun setInputStream(stream: InputStream) { input = stream }
        override fun setOutputStream(stream: OutputStream) { output = stream }
        override fun setErrorStream(stream: OutputStream) { errors = stream }
        override fun setExitCallback(callback: ExitCallback) { exit = callback }
        override fun start(channel: ChannelSession, env: Environment) {
            // start must return, so the command runs on a daemon thread; an exception is reported
            // as exit code 1.
            thread(isDaemon = true) { exit.onExit(runCatching { run(input, output, errors) }.getOrDefault(1)) }
        }
        override fun destroy(channel: ChannelSession) {}
    }
}
