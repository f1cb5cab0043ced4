package com.elvivia.android.preview

import com.elvivia.android.core.Terminal
import com.elvivia.android.core.folder
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

// --- the kind of file a path is --------------------------------------------
private val kinds = mapOf(
    "png" to PreviewKind.Image, "jpg" to PreviewKind.Image, "jpeg" to PreviewKind.Image,
    "gif" to PreviewKind.Image, "webp" to PreviewKind.Image, "svg" to PreviewKind.Image,
    "md" to PreviewKind.Markdown, "markdown" to PreviewKind.Markdown,
    "html" to PreviewKind.Html, "htm" to PreviewKind.Html,
)

// The largest byte count that is shown as text.
const val TEXT_MOST = 1_000_000

private val lineSuffix = Regex(""":(\d+)(?::\d+)?$""")

private val scheme = Regex("""^[a-zA-Z][a-zA-Z0-9+.-]*:""")

private val phoneScheme = Regex("""(?i)^(tel|sms):""")

// The preview kind for a path's extension, or null when the extension is unknown.
fun previewKind(path: String): PreviewKind? = kinds[extensionOf(path)]

fun isSvg(path: String): Boolean = extensionOf(path) == "svg"

// The lowercased extension of the file name, or "" when there is none or the name's only dot leads it.
fun extensionOf(path: String): String {
    val name = path.substringAfterLast('/')
    val ext = name.substringAfterLast('.', "")
    return ext.takeIf { it.length < name.length - 1 }
        ?.lowercase().orEmpty()
}

// --- what a link resolves to -------------------------------------------------

// A preview of a link in a terminal, resolved against the terminal's folder.
fun previewOf(terminal: Terminal, link: String) =
    PreviewFile(terminal.machine, linkedFile(link, terminal.folder), terminal.folder)

// The same file opened from a link: it takes the link's line and is shown whatever its kind.
fun linkedPreview(file: PreviewFile, link: String): PreviewFile =
    file.copy(line = lineOf(link), anyFile = true)

// The line number a link carries, if any.
fun lineOf(link: String): Int? = lineSuffix.find(link)?.groupValues?.get(1)?.toIntOrNull()

// --- the text worth showing -------------------------------------------------
fun textShown(bytes: ByteArray): TextShown {
    if (bytes.size > TEXT_MOST) return TextShown.TooLarge(bytes.size.toLong())
    if (bytes.any { it.toInt() == 0 }) return TextShown.NotText
    val text = runCatching {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    }.getOrNull() ?: return TextShown.NotText
    return TextShown.Lines(text.removeSuffix("\n").split('\n'))
}

// --- local or not ------------------------------------------------------------
fun isLocalPath(target: String): Boolean {
    val match = scheme.find(target)
    // A scheme match does not count when the rest from it matches `lineSuffix` and no `phoneScheme` is present.
    val foreign = match?.let {
        !(lineSuffix.matches(target.substring(it.range.last)) && !phoneScheme.containsMatchIn(target))
    } ?: false
    // With a scheme, only `file:` is local.
    if (foreign) return target.startsWith("file:", ignoreCase = true)
    return !target.startsWith("//")
}

// The path a link names: a `file:` link is reduced to its URI path, and the line suffix is dropped.
fun linkedFile(link: String, cwd: String): String {
    val raw = if (link.startsWith("file:", ignoreCase = true)) {
        runCatching { URI(link).path }.getOrNull() ?: link
    } else link
    val file = raw.replace(lineSuffix, "")
    // Home and absolute paths stand alone; anything else is relative to `cwd`.
    if (file == "~" || file.startsWith("~/") || file.startsWith("/")) return clean(file)
    return clean(cwd.trimEnd('/') + '/' + file)
}

// Normalizes a path: empty and `.` segments are dropped and `..` removes the segment before it.
private fun clean(path: String): String {
    // A leading `~` is kept, and `..` never climbs past it.
    val homed = if (path.startsWith("~")) "~" else ""
    val parts = ArrayDeque<String>()
    for (part in path.removePrefix("~").split('/')) when (part) {
        "", "." -> {}
        ".." -> parts.removeLastOrNull()
        else -> parts.addLast(part)
    }
    return "$homed/" + parts.joinToString("/")
}
