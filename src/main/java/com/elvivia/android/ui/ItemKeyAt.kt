package com.elvivia.android.ui

/** LazyColumn's item key lambda: the key of the item at an index. */
internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items, or the lookup throws before key runs.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
