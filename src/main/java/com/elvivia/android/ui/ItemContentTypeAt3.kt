package com.elvivia.android.ui

/** LazyColumn's contentType lambda: the content type of the item at an index. */
internal class ItemContentTypeAt3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * A null result is allowed and groups the item with other null-typed items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
