package com.elvivia.android.chat

/**
 * What a transcript line shows and who it is from. A line may be wrapped in
 * `<hc from="…">…</hc>` to attribute it; [of] strips that wrapper and keeps
 * the sender.
 */
data class Message(val text: String, val from: String?) {
    companion object {
        // DOT_MATCHES_ALL: the body may span several lines.
        private val element = Regex("""^\s*<hc from="([^"]*)">(.*)</hc>\s*$""", RegexOption.DOT_MATCHES_ALL)

        fun of(written: String): Message {
            // Text without one whole wrapper is shown as written, with no sender.
            val hc = element.find(written) ?: return Message(written, null)
            // The body group is greedy, so it runs to the last close tag and any earlier one lands
            // inside it.
            val (from, body) = hc.destructured
            // A close tag inside the capture means this is not one whole
            // element but several concatenated under one wrapper. Showing
            // the words as written beats taking everything past the first
            // close tag for a single body.
            val swallowed = "</hc>" in body
            return if (swallowed) Message(written, null) else Message(body.trim(), from)
        }
    }
}
