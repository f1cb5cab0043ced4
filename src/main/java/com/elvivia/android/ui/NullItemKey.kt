package com.elvivia.android.ui

/** Returns null for every item. */
internal object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores the item; a null key leaves Compose to key rows by position.
     */
    override fun invoke(item: Any?): Any? = null
}
