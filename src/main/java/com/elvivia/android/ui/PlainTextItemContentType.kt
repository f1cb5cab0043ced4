/*
 * Gives every plain-text row the same null content type.
 */
package com.elvivia.android.ui

class PlainTextItemContentType(private val items: List<String>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
