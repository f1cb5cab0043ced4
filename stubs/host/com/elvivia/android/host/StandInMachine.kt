package com.elvivia.android.host

// Stand-in (host side, tests and hand runs only): a machine to reach over SSH. Apache MINA sshd on this
// machine's loopback address, logging in the public keys listed in an authorized_keys file, where the
// exec'd command `hc connect` reaches the stand-in core and any other command runs under `sh -c` with
// ELVIVIA_HC naming this machine's `hc`, which reaches the same core.

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread
import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.InvertedShellWrapper
import org.apache.sshd.server.shell.ProcessShell

class StandInMachine(
    /** The host key, made on first start and kept in this file. */
    hostKey: Path,
    /** The public keys that may log in, one authorized_keys line each. */
    authorizedKeys: Path,
    /** 0 for a free one. */
    port: Int = 0,
    val host: String = InetAddress.getLoopbackAddress().hostAddress,
) : Closeable {
    val core = StandInCore()

    /** Where `hc connect` reaches the core: this machine's loopback, a free port. */
    private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    /** The machine's `hc`, beside the host key: HcRelay (in the same class folder) on this JVM's java. */
    private val hc: Path = hostKey.toAbsolutePath().resolveSibling("hc").also { hc ->
        Files.createDirectories(hc.parent)
        // Each class's folder or jar, read off where its .class file is: a sandboxing class loader
        // (Robolectric's) gives its classes no code source.
        val classes = listOf(StandInMachine::class.java, Unit::class.java).joinToString(":") {
            val file = "/" + it.name.replace('.', '/') + ".class"
            val url = it.getResource(file)!!
            if (url.protocol == "jar") Path.of(URI(url.path.substringBefore("!/"))).toString()
            else Path.of(url.toURI()).toString().removeSuffix(file)
        }
        val java = Path.of(System.getProperty("java.home"), "bin", "java")
        Files.writeString(hc, "#!/bin/sh\nexec '$java' -cp '$classes' com.elvivia.android.host.HcRelayKt \"\$@\" ${socket.localPort}\n")
        hc.toFile().setExecutable(true)
    }

    private val server = SshServer.setUpDefaultServer().apply {
        this.host = this@StandInMachine.host
        this.port = port
        keyPairProvider = SimpleGeneratorHostKeyProvider(hostKey)
        publickeyAuthenticator = AuthorizedKeysAuthenticator(authorizedKeys)
        setCommandFactory { _, command ->
            if (command == "hc connect") CoreCommand()
            else InvertedShellWrapper(ProcessShell("env", "ELVIVIA_HC=$hc", "sh", "-c", command))
        }
        start()
    }

    /** The port it listens on. */
    val port: Int get() = server.port

    init {
        thread(isDaemon = true, name = "stand-in core socket") {
            while (true) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "stand-in hc client") { client.use { core.serve(it.getInputStream(), it.getOutputStream()) } }
            }
        }
    }

    /** `hc connect` run in this process: the channel's streams served by the core. */
    private inner class CoreCommand : Command {
        private lateinit var input: InputStream
        private lateinit var output: OutputStream
        private lateinit var exit: ExitCallback

        override fun setInputStream(input: InputStream) { this.input = input }
        override fun setOutputStream(output: OutputStream) { this.output = output }
        override fun setErrorStream(errors: OutputStream) = Unit
        override fun setExitCallback(exit: ExitCallback) { this.exit = exit }

        override fun start(channel: ChannelSession, env: Environment) {
            thread(isDaemon = true, name = "stand-in hc connect") {
                core.serve(input, output)
                exit.onExit(0)
            }
        }

        override fun destroy(channel: ChannelSession) = input.close()
    }

    override fun close() {
        server.stop(true)
        socket.close()
        core.close()
    }
}

/** Starts a stand-in machine by hand: HOST_KEY_FILE AUTHORIZED_KEYS_FILE [PORT]. */
fun main(args: Array<String>) {
    require(args.size in 2..3) { "usage: HOST_KEY_FILE AUTHORIZED_KEYS_FILE [PORT]" }
    val machine = StandInMachine(Path.of(args[0]), Path.of(args[1]), args.getOrNull(2)?.toInt() ?: 0)
    println("A stand-in machine listens on ${machine.host}:${machine.port} (ssh -p ${machine.port} ${System.getProperty("user.name")}@${machine.host} hc connect)")
    Thread.currentThread().join()
}
