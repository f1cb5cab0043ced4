package com.elvivia.android.terminal

import com.elvivia.android.core.CloseReason
import com.elvivia.android.core.Core
import com.elvivia.android.core.Viewer
import com.termux.terminal.TerminalSession
import com.termux.terminal.TerminalSessionClient
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * A terminal session whose output and keys go through a [Viewer] on the current core. Keys written while no viewer
 * is up are dropped, and `onUnsent` is raised once for them until the next viewer starts.
 */
class TerminalLink(
    val address: String,
    client: TerminalSessionClient,
    private val onUnsent: () -> Unit,
) : TerminalSession(TRANSCRIPT_ROWS, client) {
    private var viewer: Viewer? = null
    private var size: Size? = null
    private var focused = false
    private var held = false
    private var entering = false
    private var fed = false
    private var unsentSaid = false
    var colors: Triple<String?, String?, String?> = Triple("#000000", "#ffffff", "#ffffff")

    /** The reason the head ended, once it has. */
    var ended: CloseReason? = null
        private set

    override fun updateSize(columns: Int, rows: Int, cellWidthPixels: Int, cellHeightPixels: Int) {
        sizeEmulator(columns, rows, cellWidthPixels, cellHeightPixels)
        size = Size(columns, rows, cellWidthPixels, cellHeightPixels)
        viewer?.resize(columns, rows, cellWidthPixels, cellHeightPixels)
    }

    override fun write(data: ByteArray, offset: Int, count: Int) {
        val current = viewer
        // Only the given slice is sent. The flag raises onUnsent once per stretch without a
        // viewer, and each new viewer clears it.
        if (current != null) current.write(data.copyOfRange(offset, offset + count)) else if (!unsentSaid) {
            unsentSaid = true
            onUnsent()
        }
    }

    fun focus(on: Boolean) { focused = on; viewer?.focus(on) }

    /** Pass the hold to the viewer, now and to every viewer started after a reconnect. */
    fun hold(on: Boolean) { held = on; viewer?.hold(on) }

    /** Claim the seat: at once if a viewer is up, otherwise when the next viewer starts. */
    fun claim() {
        val current = viewer
        if (current != null) current.claim() else entering = true
    }

    /**
     * Run viewers on the current core until the head is gone, carrying size, focus, hold and colors over to the
     * viewer started after each disconnect.
     */
    suspend fun run(cores: StateFlow<Core?>): CloseReason {
        // Once the head has ended, later runs return its reason without starting a viewer.
        ended?.let { return it }
        // The first viewer of every run claims the seat; viewers after a reconnect claim only if
        // claim() came while none was up.
        entering = true
        var core = cores.first { it != null }!!
        while (true) {
            val next = Viewer(core, address, HISTORY, fed, entering)
            size?.let { size -> next.resize(size.cols, size.rows, size.cellWidth, size.cellHeight) }
            next.focus(focused)
            next.hold(held)
            next.useColors(colors.first, colors.second, colors.third)
            viewer = next
            // Reset per viewer: entering has been handed to this one, and unsent keys are reported
            // afresh once it ends.
            unsentSaid = false
            entering = false
            // Clearing viewer in finally, also on cancellation, sends writes made between viewers
            // to onUnsent.
            val ending = try {
                // fed turns true with the first output and stays so across reconnects, so each
                // later viewer is given true.
                next.run { bytes -> fed = true; append(bytes, bytes.size) }
            } finally { viewer = null }

            when (ending) {
                is Viewer.Ending.Gone -> {
                    ended = ending.reason

                    return ending.reason
                }

                is Viewer.Ending.Disconnected -> {
                    // Wait for a core other than the one that dropped, then for one that is there.
                    cores.first { it !== core }
                    // The !! holds because first only returns a value that passed the non-null
                    // test.
                    core = cores.first { it != null }!!
                }
            }
        }
    }

    /** The last size the terminal view gave. */
    private class Size(val cols: Int, val rows: Int, val cellWidth: Int, val cellHeight: Int)

    private companion object {
        const val HISTORY = 500
        const val TRANSCRIPT_ROWS = 1000
    }
}
