/*
 * Gives every markdown row the same null content type.
 */
package com.elvivia.android.ui

class MarkdownItemContentType(private val items: List<MarkdownBlock>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
