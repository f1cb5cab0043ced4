package com.elvivia.android.machines

import com.elvivia.android.core.Connection
import com.elvivia.android.core.Core
import kotlin.io.readBytes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The default remote command, used when a machine has none of its own. It
 * tries `$ELVIVIA_HC` first, then `hc` on PATH, then a few fixed install
 * locations, and `exec`s the first executable one with `connect`. If none is
 * found it prints a hint to stderr and exits with 127.
 */
const val CONNECT_LINE =
    "sh -c 'for hc in \"\$ELVIVIA_HC\" \"\$(command -v hc)\" \"\$HOME/.local/bin/hc\" /opt/homebrew/bin/hc /usr/local/bin/hc; do [ -n \"\$hc\" ] && [ -x \"\$hc\" ] && exec \"\$hc\" connect; done; echo \"hc not found: install herdr-core (https://core.example) or set ELVIVIA_HC\" >&2; exit 127'"

/**
 * Open the core over an ssh channel running the machine's command, or
 * [CONNECT_LINE] if it has none.
 *
 * If opening fails, whatever the channel wrote to stderr within two seconds is
 * raised as [ReachFailed]; if it said nothing, the original error is rethrown.
 */
suspend fun reach(
    machine: Machine,
    key: SshKey,
): Core {
    val exec = Ssh.exec(machine, key, machine.command ?: CONNECT_LINE)
    return try {
        Core(Connection.open(exec.input, exec.output, transport = exec))
    } catch (e: Exception) {
        val said =
            withContext(Dispatchers.IO) {
                val s =
                    withTimeoutOrNull(2.seconds) {
                        // readBytes blocks until the stream ends; runInterruptible lets the
                        // two-second timeout interrupt that read instead of hanging on it.
                        runInterruptible { exec.errors.readBytes().decodeToString().trim() }
                    }
                // The channel is closed whether or not the read finished, since it never reaches a
                // Core.
                exec.close()
                // A timeout discards any partial output, so it counts as silence, like
                // whitespace-only output, and the original error is rethrown.
                s ?: ""
            }
        if (said.isNotEmpty()) throw ReachFailed(said) else throw e
    }
}
