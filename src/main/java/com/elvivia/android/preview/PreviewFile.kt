package com.elvivia.android.preview

// A file to preview on a machine, with the folder it was opened from.
data class PreviewFile(
    val machine: String?,
    val path: String,
    val folder: String,
    val line: Int? = null,
    val anyFile: Boolean = false,
) {
    // A file with an extension we don't know is shown as text only when `anyFile` is set.
    val kind: PreviewKind? get() = previewKind(path) ?: PreviewKind.Text.takeIf { anyFile }
    val name: String get() = path.substringAfterLast('/')

    // The same file when both the machine and the path match.
    fun sameAs(other: PreviewFile) = machine == other.machine && path == other.path
}
