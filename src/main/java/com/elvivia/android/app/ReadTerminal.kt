package com.elvivia.android.app

import com.elvivia.android.core.Core
import com.elvivia.android.core.Terminal

/** Reads a terminal's screen from the core by its address. */
internal class ReadTerminal(
    private val core: Core,
    private val terminal: Terminal,
) {
    /**
     * Each call asks the core again. Nothing is cached here.
     */
    suspend operator fun invoke(): String = core.read(terminal.address)
}
