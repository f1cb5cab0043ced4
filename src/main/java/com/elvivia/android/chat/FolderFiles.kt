package com.elvivia.android.chat

import com.elvivia.android.changes.gitSafely

/**
 * The folder's file index. Lists files with git, honouring its ignore rules, and falls back to find, which prunes
 * dot-prefixed directories and a short built-in set. The fallback's output is capped at [MOST_BYTES] bytes.
 */
object FolderFiles {
    const val MOST = 20_000
    private const val MOST_BYTES = 4_194_304
    /** The shell command listing the folder's files, NUL-delimited. */
    val command = "${gitSafely.joinToString(" ")} ls-files -z --cached --others --exclude-standard 2>/dev/null || " +
        "find . -mindepth 1 " +
        "-type d \\( ${listOf(".*", "node_modules", "vendor", "target", "build", "dist").joinToString(" -o ") { "-name '$it'" }} \\) -prune -o " +
        "-type f ! -name .DS_Store -print0 2>/dev/null | head -c $MOST_BYTES"

    /** The sorted, de-duplicated paths of the NUL-delimited listing, without a leading `./`, capped at [MOST]. */
    fun parse(output: ByteArray): List<String> {
        return output.decodeToString()
            .split('\u0000')
            .dropLast(1)
            .filter { it.isNotEmpty() }
            .map { it.removePrefix("./") }
            .toSortedSet()
            .take(MOST)
    }
}
