package com.elvivia.android.chat

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class Scan(val text: String) {
    var at = 0

    val done get() = at >= text.length
    /**
     * Past the end this yields NUL rather than throwing, so callers must check done to tell the
     * end from a real NUL.
     */
    private val current get() = text.getOrElse(at) { '\u0000' }

    fun word(w: String): Boolean {
        if (!text.startsWith(w, at)) return false
        // At the very start there is no character before, so a space stands in and the match
        // counts as a whole word.
        val before = text.getOrElse(at - 1) { ' ' }
        // A letter, digit, _ or . just before the match means it is only the tail of a longer name
        val edging = before.isLetterOrDigit() || before == '_' || before == '.'
        if (edging && at > 0) return false
        at += w.length
        return true
    }

    fun identifier(): String {
        val from = at
        while (!done && (current.isLetterOrDigit() || current == '_' || current == '$')) at++
        return text.substring(from, at)
    }

    fun space() {
        while (!done && current.isWhitespace()) at++
    }

    fun take(ch: Char): Boolean {
        val took = current == ch
        if (took) at++
        return took
    }

    fun atString(): Boolean = current == '"' || current == '\'' || current == '`'

    fun string(): String? = literal()?.text

    fun atComment(): Boolean = text.startsWith("//", at) || text.startsWith("/*", at)

    fun comment() {
        val end = if (text.startsWith("//", at)) {
            text.indexOf('\n', at).let { if (it < 0) text.length else it }
        } else {
            text.indexOf("*/", at + 2).let { if (it < 0) text.length else it + 2 }
        }
        at = end
    }

    // Reads a quoted string. A backtick string that splices in a `${...}` expression has no value known
    // ahead of time, so its text is null. An unterminated string gives null.
    fun literal(): Literal? {
        val quote = current
        if (quote != '"' && quote != '\'' && quote != '`') return null
        val value = StringBuilder()
        var plain = true
        at++
        while (!done && current != quote) {
            // A backslash as the very last character is kept as is; the loop then ends with no
            // closing quote, so the string gives null.
            if (current == '\\' && at + 1 < text.length) {
                at++
                value.append(escaped())
                continue
            }
            // Only backtick strings splice; "${" inside single or double quotes stays plain text.
            if (quote == '`' && text.startsWith("\${", at)) {
                plain = false
                at += 2
                if (!pastExpression()) return null
                continue
            }
            value.append(current)
            at++
        }
        if (done) return null
        at++
        return Literal(if (plain) value.toString() else null)
    }

    // Steps past a spliced-in expression up to its closing brace, minding nested braces and strings
    private fun pastExpression(): Boolean {
        // Counts braces opened inside the expression, so only the brace that closes the splice
        // ends it. Nested strings are read whole, so braces inside them are not counted.
        var braces = 0
        while (!done) {
            when {
                atString() -> {
                    if (literal() == null) return false
                    continue
                }
                current == '{' -> braces++
                current == '}' -> if (braces == 0) {
                    at++
                    return true
                } else braces--
            }
            at++
        }
        return false
    }

    /**
     * Unknown escapes give the character itself, so \q reads as "q". A backslash before a newline
     * joins the lines and gives nothing.
     */
    private fun escaped(): String {
        val c = current
        at++
        return when (c) {
            'n' -> "\n"
            'r' -> "\r"
            't' -> "\t"
            'b' -> "\b"
            'f' -> "\u000C"
            'v' -> "\u000B"
            '0' -> "\u0000"
            '\n' -> ""
            'x' -> hex(2)
            'u' -> if (current == '{') {
                val end = text.indexOf('}', at)
                if (end < 0) "u"
                else text.substring(at + 1, end).toIntOrNull(16)?.also { at = end + 1 }
                    ?.let { String(Character.toChars(it)) } ?: "u"
            } else hex(4)

            else -> c.toString()
        }
    }

    private fun hex(size: Int): String {
        val digits = text.substring(at, (at + size).coerceAtMost(text.length))
        // Too few or non-hex digits give nothing and leave at unmoved, so "\x4" reads as "4".
        if (digits.length != size) return ""
        val code = digits.toIntOrNull(16) ?: return ""
        at += size
        return code.toChar().toString()
    }

    // Reads an object of call arguments into the command and the folder it asks to run in. A `cmd` that is
    // not a plain string literal drops the whole command.
    fun commandInput(): JsonObject? {
        if (!take('{')) return null
        // A repeated key keeps its last value.
        val fields = LinkedHashMap<String, String?>()
        while (!done) {
            space()
            if (take('}')) break
            if (take(',')) continue
            // One `key: value` field; only `cmd` and `workdir` are used in the end
            val field = if (atString()) string().orEmpty() else identifier()
            space()
            if (field.isEmpty() || !take(':')) return null
            space()
            fields[field] = if (atString()) string() else {
                // dynamic, e.g. {cwd: repoDir}. Just skip
                skipValue()
                null
            }
        }
        // An object that runs to the end without its closing brace is still used if cmd was read.
        val cmd = fields["cmd"] ?: return null
        // workdir is only put when it was given as a plain string
        return buildJsonObject {
            put("cmd", cmd)
            fields["workdir"]?.let { put("workdir", it) }
        }
    }

    // Steps over a value that is not a string literal, up to the comma or closing bracket that ends it
    private fun skipValue() {
        // Stops before the comma or unmatched closer without taking it, so the field loop takes it
        // next.
        var depth = 0
        while (!done) {
            when {
                atString() -> {
                    literal()
                    continue
                }
                current in "([{" -> depth++
                current in ")]}" -> if (depth == 0) return else depth--
                current == ',' && depth == 0 -> return
            }
            at++
        }
    }

    // A string literal's text, or null when it splices in expressions
    class Literal(val text: String?)
}
