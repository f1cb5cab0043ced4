package com.elvivia.android.ui

/** LazyColumn's contentType lambda: the content type of the item at an index. */
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws from the lookup before contentType is called.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
