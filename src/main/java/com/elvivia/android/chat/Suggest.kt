package com.elvivia.android.chat

// Suggest ranks what the `@` file and `/` skill suggestions show.
object Suggest {

    // Word is the word ending at the caret, when it starts with `@`, or with `/` at the start of the draft.
    data class Word(val kind: Kind, val at: Int, val text: String) {
        val query: String get() = text.drop(1)
    }

    enum class Kind { Files, Skills }

    fun word(draft: String, caret: Int): Word? {
        val end = caret.coerceIn(0, draft.length)
        var at = end
        while (at > 0 && !draft[at - 1].isWhitespace()) at--
        val text = draft.substring(at, end)
        return when {
            text.startsWith("@") -> Word(Kind.Files, at, text)
            text.startsWith("/") && at == 0 -> Word(Kind.Skills, at, text)
            else -> null
        }
    }

    data class Row(val title: String, val sub: String?, val takes: String)

    const val ROWS = 6

    fun files(query: String, files: List<String>): List<Row> =
        best(query, files) { it }.map { Row(it, null, "@$it") }

    fun skills(query: String, skills: List<Skill>): List<Row> =
        best(query, skills) { it.name }.map { Row(it.name, it.description, "/${it.name}") }

    private fun <T> best(query: String, items: List<T>, title: (T) -> String): List<T> =
        items.mapNotNull { item -> score(query, title(item))?.let { item to it } }
            .sortedByDescending { it.second }.take(ROWS).map { it.first }

    // score is null when a query term is missing from the title, else higher for earlier hits.
    // A boundary hit (after a non-alphanumeric char, or at a camelCase hump) outranks an interior hit.
    private fun score(query: String, title: String): Int? {
        val terms = query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (terms.isEmpty()) return 0
        val lower = title.lowercase()
        if (lower.length != title.length) return score(terms, lower, lower, boundaries = false)
        return score(terms, title, lower, boundaries = true) ?: score(terms, title, lower, boundaries = false)
    }

    private fun score(terms: List<String>, title: String, lower: String, boundaries: Boolean): Int? {
        var score = 0
        var cursor = 0
        for (term in terms) {
            var boundary = -1
            var interior = -1
            var at = lower.indexOf(term, cursor)
            while (at >= 0) {
                if (interior < 0) interior = at
                if (!boundaries) break
                if (wordStart(title, at)) { boundary = at; break }
                at = lower.indexOf(term, at + 1)
            }
            if (interior < 0) return null
            when {
                boundary >= 0 -> { score += 100 - boundary; cursor = boundary + term.length }
                else -> { score -= interior; cursor = interior + term.length }
            }
        }
        return score - title.length / 4
    }

    private fun wordStart(title: String, i: Int): Boolean =
        i == 0 || !title[i - 1].isLetterOrDigit() || (title[i].isUpperCase() && title[i - 1].isLowerCase())

    // Taken is the draft once a pick lands, and where the caret belongs.
    data class Taken(val text: String, val caret: Int)

    // take splices a row over the word beginning at `at`, which runs to the next
    // whitespace. At the end of the text a space follows the taken token.
    fun take(takes: String, at: Int, text: String): Taken {
        var end = at
        while (end < text.length && !text[end].isWhitespace()) end++
        val token = if (end == text.length) "$takes " else takes
        val out = text.substring(0, at) + token + text.substring(end)
        return Taken(out, at + token.length)
    }
}
