package com.elvivia.android.preview

import com.elvivia.android.core.Core
import java.util.concurrent.CancellationException

/**
 * Reads a file from the remote machine through the command channel. The path goes
 * after "--", so it is never taken for an option. Output cut short by the channel's
 * cap is reported as too large, together with the file's size.
 */
suspend fun readFile(
    path: String,
    machine: String?,
    exec: suspend (List<String>, String, String?) -> Core.Ran,
    home: suspend () -> String,
): FileRead {
    return try {
        // A path starting with "~" is expanded against the home folder.
        val absolute = if (path == "~" || path.startsWith("~/")) home().trimEnd('/') + path.drop(1) else path

        val ran = exec(listOf("cat", "--", absolute), "/", machine)
        when {
            ran.code != 0 -> FileRead.Failed(why(ran.errors.decodeToString(), absolute, ran.code))
            ran.truncated.not() -> FileRead.Bytes(ran.output)
            else -> FileRead.TooLarge(sizeOf(absolute, machine, exec))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        FileRead.Failed(e.message ?: "The file could not be read")
    }
}

/**
 * How big the file is, taken from the first field of the command's output, or null
 * if that is not a number.
 */
private suspend fun sizeOf(file: String, machine: String?, exec: suspend (List<String>, String, String?) -> Core.Ran): Long? {
    val ran = exec(listOf("wc", "-c", "--", file), "/", machine)
    return ran.output.decodeToString().trim().substringBefore(' ').toLongOrNull()
}

/** The first line of the errors, without the file name it leads with. */
private fun why(errors: String, file: String, code: Int?): String {
    val line = errors.trim().lineSequence().firstOrNull().orEmpty()
    val said = line.removePrefix("cat: ").removePrefix("$file: ")
    return said.ifEmpty { "Reading it ended with code $code" }
}

fun sizeText(bytes: Long): String = when {
    bytes < 1000 -> "$bytes bytes"
    bytes < 1000_000 -> "${bytes / 1000} kB"
    else -> "%.1f MB".format(bytes / 1_000_000.0)
}
