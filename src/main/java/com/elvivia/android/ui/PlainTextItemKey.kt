/*
 * Keys each plain-text row by passing its index and line to key.
 */
package com.elvivia.android.ui

class PlainTextItemKey(private val key: (Int, String) -> Any, private val items: List<String>) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(i, items[i])
    }
}
