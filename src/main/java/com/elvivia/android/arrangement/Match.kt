package com.elvivia.android.arrangement

/** How well a title matches a query. */
data class Match(
    /** Higher ranks first. */
    val score: Int,
    /** Ranges to mark in the title, in order. */
    val marks: List<IntRange>,
) {
    companion object {
        /**
         * Match every word of [query], in order, inside [title], or `null` when a word is missing.
         *
         * Hits that start a word are preferred and score higher, earlier hits score higher than
         * later ones, and a shorter title scores higher than a longer one.
         */
        fun of(query: String, title: String): Match? {
            val words = lower(query).split(Regex("\\s+")).filter { it.isNotEmpty() }
            // A blank or all-whitespace query matches every title, with score 0 and nothing
            // marked.
            if (words.isEmpty()) return Match(0, emptyList())

            val haystack = lower(title)
            // Taking a later hit that starts a word can push the search past a later word. The
            // second pass takes each earliest hit instead, so a title that has the words in order
            // still matches.
            return of(words, title, haystack, startsWord = true) ?: of(words, title, haystack, startsWord = false)
        }

        /** Lowercases char by char, so indices in the result line up with those in [s]. */
        private fun lower(s: String): String {
            val chars = CharArray(s.length) { Character.toLowerCase(s[it]) }
            return String(chars)
        }

        private fun of(
            words: List<String>,
            title: String,
            haystack: String,
            startsWord: Boolean,
        ): Match? {
            val marks = mutableListOf<IntRange>()
            var score = 0
            var from = 0

            for (word in words) {
                var at = -1
                var anywhere = -1
                // Each word is searched only after the end of the previous hit, so hits never
                // overlap and the marks stay in order.
                var probe = haystack.indexOf(word, from)
                while (probe >= 0) {
                    if (anywhere < 0) anywhere = probe
                    if (startsWord && wordStart(title, probe)) {
                        at = probe
                        break
                    }
                    // This steps one character on rather than a whole word, so overlapping
                    // candidates are still checked.
                    probe = haystack.indexOf(word, probe + 1)
                }

                // Every word must occur somewhere after the previous one, or there is no match.
                if (anywhere < 0) return null

                val found: Int
                val bonus: Int
                if (at >= 0) {
                    found = at
                    bonus = 100 // starting a word is worth a lot
                } else {
                    found = anywhere
                    bonus = 0
                }

                // A word starting a word at index 3 adds 100 - 3 = 97. A hit in the middle of a
                // word at index 10 adds -10.
                score += bonus - found
                marks += found until found + word.length
                from = found + word.length
            }
            // A 40-character title loses 10 points and a 12-character one loses 3.
            return Match(score - title.length / 4, marks) // between equals, the shorter title ranks higher
        }

        /**
         * Whether [i] opens a word: at the start of the title, or after a character that is not a
         * letter or digit, or on an uppercase letter following a lowercase one.
         */
        private fun wordStart(title: String, i: Int): Boolean {
            if (i == 0) return true
            val before = title[i - 1]
            if (!before.isLetterOrDigit()) return true
            // The case is read from the original title, so the "H" in "myHerd" at index 2 starts a
            // word.
            return title[i].isUpperCase() && before.isLowerCase()
        }
    }
}
