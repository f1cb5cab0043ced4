package com.elvivia.android

import com.elvivia.android.core.Core
import java.io.File
import kotlin.concurrent.thread

/** Runs [argv] on this machine in [cwd] as the core's `machine.exec` does, its output cut at [most] bytes. */
fun runHere(argv: List<String>, cwd: String = "/", most: Int = Int.MAX_VALUE): Core.Ran {
    val process = ProcessBuilder(argv).directory(File(cwd)).start()
    var errors = ByteArray(0)
    val reader = thread { errors = process.errorStream.readBytes() }
    val output = process.inputStream.readBytes()
    reader.join()
    val code = process.waitFor()
    return Core.Ran(code, output.copyOf(minOf(most, output.size)), output.size > most, errors)
}
