package com.elvivia.android.ui

/** LazyColumn's contentType lambda: the content type of the item at an index. */
internal class ItemContentTypeAt2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Rows with equal content types may reuse each other's composition.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
