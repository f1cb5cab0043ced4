package com.elvivia.android.ui

/** LazyColumn's default contentType lambda: null for every item. */
internal object NullContentType : (Any?) -> Any? {
    /**
     * One shared null type lets any row reuse another row's composition.
     */
    override fun invoke(item: Any?): Any? = null
}
