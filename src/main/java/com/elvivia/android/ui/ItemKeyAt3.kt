package com.elvivia.android.ui

/** LazyColumn's item key lambda: the key of the item at an index. */
internal class ItemKeyAt3(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Indices refer to the list captured at construction, not to any later list.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
