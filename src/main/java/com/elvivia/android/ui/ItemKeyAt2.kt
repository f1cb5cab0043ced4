package com.elvivia.android.ui

/** LazyColumn's item key lambda: the key of the item at an index. */
internal class ItemKeyAt2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Keys must be unique within the list; Compose rejects a duplicate key.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
