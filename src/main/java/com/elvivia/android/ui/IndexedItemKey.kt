/*
 * Looks up items[index] and passes both to key, so index must be in range.
 */
package com.elvivia.android.ui

class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
