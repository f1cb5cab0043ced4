/*
 * Enumerates preview kinds: extensions map only to the first three, and Text comes only via
 * anyFile.
 */
package com.elvivia.android.preview

enum class PreviewKind {
    Image, Markdown, Html, Text
}
