package com.elvivia.android.chat

import com.elvivia.android.core.Core

// FIRST_READ is how many bytes are first read from the end of a transcript.
const val FIRST_READ: Long = 256L * 1024

// PART is the size of each further read inward from the end.
const val PART: Long = 2L * 1024 * 1024

// MOST_READ bounds how much of a transcript's tail is read.
const val MOST_READ: Long = 6L * 1024 * 1024

/**
 * Reads the lines of a record file from its end without changing it.
 *
 * [run] carries each read: it runs a shell script with the file and the numbers it needs as arguments and returns what
 * the script printed. The first call to [next] reads the tail of the file and anchors at a line start; each later call
 * returns only the complete lines written since. [earlier] moves the view back towards the start of the file.
 */
class Tail(
    private val path: String,
    private val firstRead: Long = FIRST_READ,
    private val part: Long = PART,
    private val mostRead: Long = MOST_READ,
    private val run: suspend (args: List<String>) -> Core.Ran,
) {
    /** The offset of the first byte not yet passed to the caller. */
    private var offset = 0L

    /** A line longer than a read is being passed over. */
    private var overlong = false

    /** The offset where what the view holds begins; null until the first read. */
    private var start: Long? = null

    /** Where an earlier read starts from after the first read; null when there is none. */
    private var back: Long? = null

    /** The last read was cut short, so there may be more to read right away. */
    private var more = false

    /** A read has found the file once. */
    private var found = false

    /** True while the file is not there yet; set by a read that finds it missing and cleared by one that finds it. */
    var waiting = false
        private set

    /** True when there is more to read, back towards the start or forward. */
    val behind: Boolean
        get() = readingBack || more

    /** True when the view begins part way through the file rather than at its start. */
    val hasEarlier: Boolean
        get() = (start ?: 0L) > 0L

    /** True while the part just before the first read has not been read yet. */
    val readingBack: Boolean
        get() = back != null

    /**
     * Returns the complete lines written since the last read, or nothing when nothing has, and advances past them.
     * The first read returns the tail of the file.
     */
    suspend fun next(): List<Read> {
        if (start == null) return end()
        more = false
        if (overlong) return listOfNotNull(skipLong())
        val ran = runShell(FROM, longArrayOf(offset + 1, mostRead)) ?: return emptyList()
        val lineCut = ran.output.size >= mostRead || ran.truncated
        val (lines, taken) = complete(ran.output, 0)
        if (taken == 0 && lineCut) {
            // A full read without a single line end: the line is longer than a read and is passed over.
            overlong = true
            return listOfNotNull(skipLong())
        }
        offset += taken
        more = lineCut
        return lines
    }

    /**
     * Passes over the line that starts at [offset] and returns how many bytes were skipped; null when the line cannot
     * be passed over yet or the file is missing.
     */
    private suspend fun skipLong(): Read.Skipped? {
        val ran = runShell(LINE, longArrayOf(offset + 1)) ?: return null
        val (bytes, full) = String(ran.output).trim().split(Regex("\\s+")).let { it[0].toLong() to (it.getOrNull(1) == LINE_START) }
        if (!full) return null
        val skipped = Read.Skipped(offset, bytes)
        offset += bytes
        overlong = false
        more = true
        return skipped
    }

    /**
     * Moves the view back towards the start of the file and returns the lines read there; an empty result means there
     * is nothing before the view. Without a line start in reach the window grows up to [mostRead], after which the bytes
     * are passed over as skipped.
     */
    suspend fun earlier(): List<Read> {
        val top = start ?: return emptyList()
        val prev = back
        var at: Long
        var grown: Long
        var ran: Core.Ran?
        if (prev == null) {
            grown = part
            if (top <= 0) return emptyList()
            at = (top - grown).coerceAtLeast(0)
            ran = runShell(BETWEEN, longArrayOf(at + 1, top - at))
        } else {
            ran = runShell(BACK, longArrayOf(prev, (mostRead - part).coerceAtLeast(0), top)) ?: return emptyList()
            val (from, lines) = fromLine(ran.output)
            start = from
            back = null
            return lines
        }
        while (true) {
            val bytes = ran?.output ?: return emptyList()
            // The start of the file begins with a line; any other window begins after its first line end.
            val clean = if (at == 0L) 0 else bytes.indexOf(NL).let { if (it < 0 || it >= bytes.size - 1) null else it + 1 }
            if (clean == null && grown < mostRead) {
                grown = (grown * 2).coerceAtMost(mostRead)
                if (top <= 0) return emptyList()
                at = (top - grown).coerceAtLeast(0)
                ran = runShell(BETWEEN, longArrayOf(at + 1, top - at))
                continue
            }
            val cut = clean ?: return listOf(Read.Skipped(at, top - at)).also { start = at }
            start = at + cut
            return complete(bytes, cut).first
        }
    }

    /** Reads the tail of the file and starts from its first complete line. */
    private suspend fun end(): List<Read> {
        val ran = runShell(END, longArrayOf(firstRead, (mostRead - firstRead).coerceAtLeast(0))) ?: return emptyList()
        val (from, lines, taken) = fromLine(ran.output)
        start = from
        offset = from + taken
        more = ran.truncated
        val below = (offset - part).coerceAtLeast(0)
        back = if (below >= from) null else below
        return lines
    }

    /**
     * Parses a reply that begins with the header line "offset whole" and returns where its lines begin, the lines and
     * how many bytes they take.
     */
    private fun fromLine(output: ByteArray): Triple<Long, List<Read>, Int> {
        val head = output.indexOf(NL) + 1
        val verdict = String(output, 0, head).trim().split(' ')
        val from = verdict[0].toLong()
        val whole = verdict.getOrNull(1) == "1"
        // A window that does not begin on a line start drops everything up to its first line end.
        val cut = if (from == 0L || whole) head else output.indexOf(NL, head).let { if (it < 0) output.size else it + 1 }
        val (lines, consumed) = complete(output, cut)
        return Triple(from + (cut - head), lines, consumed)
    }

    /**
     * Runs a script through [run]. Returns null while the file is missing and has never been found, throws [Gone]
     * when a file found before is missing, and [Unreadable] on any other failure.
     */
    private suspend fun runShell(script: String, args: LongArray): Core.Ran? {
        val ran = run(buildList { add("sh"); add("-c"); add(script); add("sh"); add(path); args.forEach { add(it.toString()) } })
        if (ran.code == 0) { found = true; waiting = false; return ran }
        val err = String(ran.errors).trim()
        if (!err.contains("No such file")) throw Unreadable(err.ifBlank { "reading the record ended with code ${ran.code}" })
        if (found) throw Gone()
        waiting = true
        return null
    }

    /** The complete lines of [bytes] from [from] on and how many bytes they take; a last line without its end is left out. */
    private fun complete(bytes: ByteArray, from: Int): Pair<List<Read>, Int> {
        val last = bytes.lastIndexOf(NL)
        if (last < from) return emptyList<Read>() to 0
        val lines = String(bytes, from, last - from).split('\n').filter { it.isNotBlank() }
        return lines.map { Read.Line(it) } to (last + 1 - from)
    }

    private fun ByteArray.indexOf(b: Byte, from: Int): Int = (from until size).firstOrNull { this[it] == b } ?: -1

    private companion object {
        const val NL: Byte = 10

        // Fails unless $1 is an existing regular file that is not a symlink.
        const val MISSING = "[ -e \"\$1\" ] || [ -L \"\$1\" ] || { echo \"\$1: No such file\" >&2; exit 1; }; [ -f \"\$1\" ] && [ ! -L \"\$1\" ] || { echo \"\$1 is not a record file.\" >&2; exit 1; }; "

        // Args: file, first byte, byte count.
        const val FROM = MISSING + "tail -c +\"\$2\" -- \"\$1\" | head -c \"\$3\""

        // Args: file, first byte, byte count; no check that the file is there.
        const val BETWEEN = "tail -c +\"\$2\" -- \"\$1\" | head -c \"\$3\""

        // Args: file, start offset, how far back to look for a line start, end offset. Prints the start moved back to a
        // line start if one was found and whether it was, then the bytes from there to the end offset.
        const val BACK = MISSING + "f=\$2; w=0; if [ \"\$f\" -gt 0 ]; then b=\$((f > \$3 ? \$3 : f)); h=\$(( \$( { tail -c +\$((f - b + 1)) -- \"\$1\" | head -c \"\$b\"; echo x; } | tail -n 1 | wc -c) - 2 )); if [ \"\$h\" -lt \"\$b\" ] || [ \"\$b\" -eq \"\$f\" ]; then f=\$((f - h)); w=1; fi; fi; echo \"\$f \$w\"; tail -c +\$((f + 1)) -- \"\$1\" | head -c \$((\$4 - f))"

        // Args: file, bytes from the end, how far back to look for a line start. Prints the start offset and whether it
        // was moved to a line start, then the bytes from there to the end of the file.
        const val END = MISSING + "s=\$(wc -c < \"\$1\") || exit 1; f=\$((s > \$2 ? s - \$2 : 0)); w=0; if [ \"\$f\" -gt 0 ]; then b=\$((f > \$3 ? \$3 : f)); h=\$(( \$( { tail -c +\$((f - b + 1)) -- \"\$1\" | head -c \"\$b\"; echo x; } | tail -n 1 | wc -c) - 2 )); if [ \"\$h\" -lt \"\$b\" ] || [ \"\$b\" -eq \"\$f\" ]; then f=\$((f - h)); w=1; fi; fi; echo \"\$f \$w\"; tail -c +\$((f + 1)) -- \"\$1\""

        // Args: file, first byte of a line. Prints the length of that line and the hex of its last byte.
        const val LINE = "l=\$(tail -c +\"\$2\" -- \"\$1\" | head -n 1 | wc -c); echo \$l \$(tail -c +\$((\$2 + l - 1)) -- \"\$1\" | head -c 1 | od -An -tx1)"

        // The hex of a line end, the last byte of a full line as LINE prints it; a line starts after it.
        const val LINE_START = "0a"
    }
}
