package com.elvivia.android.changes

/**
 * Config overrides every git invocation carries: no filesystem monitor hook,
 * no untracked cache.
 */
val gitSafely: List<String> = listOf(
    "git",
    "-c", "core.fsmonitor=false",
    "-c", "core.untrackedCache=false",
)

/**
 * LC_ALL=C keeps git's error text in English, which the "not a git repository" match in
 * folderChanges relies on.
 */
val diffCommand: List<String> = listOf("env", "LC_ALL=C") + gitSafely + listOf(
    "diff", "HEAD", "--no-color", "--no-ext-diff", "--no-textconv",
)

/** Classifies the outcome of running the diff command. */
fun folderChanges(code: Int?, output: String, errors: String): FolderChanges = when {
    code == 0 -> FolderChanges.Files(parseDiff(output))
    errors.contains("not a git repository", ignoreCase = true) -> FolderChanges.NoRepository
    else -> FolderChanges.Failed(errors.trim().lines().first().ifEmpty { "git diff failed" })
}
