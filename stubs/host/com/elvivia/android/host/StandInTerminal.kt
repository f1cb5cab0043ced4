package com.elvivia.android.host

// Stand-in (host side, tests and hand runs only): one terminal of the stand-in machine core, a real
// `sh -i` on a pseudo-terminal that util-linux `script` opens. Written from core/'s calls.

import com.elvivia.android.core.Foreground
import com.elvivia.android.core.Terminal
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread

class StandInTerminal(
    val address: String,
    cwd: String?,
    env: Map<String, String>,
    private val labels: Map<String, String>,
    /** Called once the shell has exited, with its exit code. */
    private val ended: (StandInTerminal, Int) -> Unit,
) {
    val cwd: String = cwd ?: System.getProperty("user.home")
    private val argv = listOf("sh", "-i")
    private val created = System.currentTimeMillis()
    @Volatile var cols = 80
        private set
    @Volatile var rows = 24
        private set

    // `script -e` hands back the shell's exit code; the size is set inside the pty before the shell starts.
    private val process = ProcessBuilder("script", "-qefc", "stty cols $cols rows $rows; exec ${argv.joinToString(" ")}", "/dev/null")
        .directory(File(this.cwd))
        .redirectErrorStream(true)
        .apply { environment().putAll(env); environment()["TERM"] = "xterm-256color" }
        .start()

    /** The shell's pid and its pty, once `script` has handed the pty to it. */
    private val shell: Long
    private val pts: String

    init {
        val until = System.nanoTime() + 5_000_000_000L
        var found: Pair<Long, String>? = null
        while (found == null) {
            check(process.isAlive && System.nanoTime() < until) { "the shell did not start" }
            found = process.toHandle().children().findFirst().orElse(null)?.let { child ->
                runCatching { Files.readSymbolicLink(Path.of("/proc/${child.pid()}/fd/0")).toString() }.getOrNull()
                    ?.takeIf { it.startsWith("/dev/pts/") }?.let { child.pid() to it }
            } ?: null.also { Thread.sleep(10) }
        }
        shell = found.first
        pts = found.second
    }

    /** The streams attached to this terminal; guarded by this. */
    private val attachments = mutableListOf<Attachment>()
    /** The last output, kept for replays and reads; guarded by this. */
    private var tail = ByteArray(0)

    init {
        thread(isDaemon = true, name = "stand-in $address") {
            val buffer = ByteArray(8192)
            while (true) {
                val n = runCatching { process.inputStream.read(buffer) }.getOrDefault(-1)
                if (n < 0) break
                val bytes = buffer.copyOf(n)
                val to = synchronized(this) {
                    tail = (tail + bytes).let { if (it.size > KEPT) it.copyOfRange(it.size - KEPT, it.size) else it }
                    attachments.toList()
                }
                to.forEach { it.data(bytes) }
            }
            val code = process.waitFor()
            val to = synchronized(this) { attachments.toList().also { attachments.clear() } }
            to.forEach { it.close("""{"reason":"exited","exit_code":$code}""".toByteArray()) }
            ended(this, code)
        }
    }

    /** Adds a stream; [opened] runs first (the attach reply), then the last [history] lines are replayed, before any newer output. */
    fun attach(attachment: Attachment, history: Int, opened: () -> Unit) = synchronized(this) {
        attachments += attachment
        opened()
        if (history > 0) {
            val ends = tail.indices.filter { tail[it] == '\n'.code.toByte() }
            val from = ends.getOrNull(ends.size - history)?.plus(1) ?: 0
            if (from < tail.size) attachment.data(tail.copyOfRange(from, tail.size))
        }
    }

    fun detach(attachment: Attachment) = synchronized(this) { attachments -= attachment }

    /** Whether another stream than [attachment] holds the focus. */
    fun focusedElsewhere(attachment: Attachment) = synchronized(this) { attachments.any { it !== attachment && it.focused } }

    /** Bytes typed at the terminal. */
    fun type(bytes: ByteArray) = synchronized(process) {
        process.outputStream.write(bytes)
        process.outputStream.flush()
    }

    /** Sizes the pty (the shell gets SIGWINCH); false when the size is unchanged. */
    fun resize(cols: Int, rows: Int): Boolean {
        if (cols == this.cols && rows == this.rows) return false
        ProcessBuilder("stty", "-F", pts, "cols", "$cols", "rows", "$rows").start().waitFor()
        this.cols = cols
        this.rows = rows
        return true
    }

    /** The screen as text: the last [rows] lines of output, control sequences taken out. */
    fun screen(): String {
        val text = synchronized(this) { tail }.decodeToString().replace(CONTROLS, "")
        // A line ends in CR LF; a line drawn over after a bare CR keeps what was drawn last.
        return text.split('\n').map { it.trimEnd('\r').substringAfterLast('\r') }.takeLast(rows).joinToString("\n")
    }

    fun terminal() = Terminal(
        address = address,
        labels = labels,
        argv = argv,
        cwd = cwd,
        state = "live",
        createdMs = created,
        cols = cols,
        rows = rows,
        pid = shell,
        foreground = foreground(),
    )

    /** The pty's foreground process group leader, read from /proc. */
    private fun foreground(): Foreground? = runCatching {
        val group = File("/proc/$shell/stat").readText().substringAfterLast(") ").split(' ')[5].toLong()
        val proc = Path.of("/proc/$group")
        Foreground(
            pid = group,
            name = Files.readString(proc.resolve("comm")).trim(),
            argv = String(Files.readAllBytes(proc.resolve("cmdline"))).split('\u0000').filter { it.isNotEmpty() },
            cwd = Files.readSymbolicLink(proc.resolve("cwd")).toString(),
        )
    }.getOrNull()

    fun kill() {
        process.descendants().forEach { it.destroyForcibly() }
        process.destroyForcibly()
    }

    companion object {
        /** Output kept for replays and reads, in bytes. */
        private const val KEPT = 64 * 1024

        /** CSI, OSC and the short ESC sequences. */
        private val CONTROLS = Regex("\u001b\\[[0-?]*[ -/]*[@-~]|\u001b\\][^\u0007\u001b]*(?:\u0007|\u001b\\\\)|\u001b[()][0-9A-Za-z]|\u001b[=>78DEMc]|[\u0000-\u0008\u000b\u000c\u000e-\u001a\u001c-\u001f]")

        private val NAMED = mapOf(
            "enter" to "\r", "esc" to "\u001b", "tab" to "\t", "backspace" to "\u007f", "space" to " ",
            "up" to "\u001b[A", "down" to "\u001b[B", "right" to "\u001b[C", "left" to "\u001b[D",
        )

        /** The bytes a key name types: a named key, `ctrl+` a letter, or one character as itself; null when unknown. */
        fun keyBytes(name: String): String? = NAMED[name] ?: when {
            name.length == 6 && name.startsWith("ctrl+") && name[5].lowercaseChar() in 'a'..'z' ->
                (name[5].lowercaseChar() - 'a' + 1).toChar().toString()
            name.length == 1 -> name
            else -> null
        }
    }
}
