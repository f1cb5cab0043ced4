/*
 * Builds each markdown row's lazy-list key by passing its index and block to key.
 */
package com.elvivia.android.ui

class MarkdownItemKey(private val key: (Int, MarkdownBlock) -> Any, private val items: List<MarkdownBlock>) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(i, items[i])
    }
}
