package com.elvivia.android.ui

import kotlin.reflect.KClass

/** Content type of a transcript row in the LazyColumn: the row's class. */
class ChatMessageContentType(
    private val items: List<Row>,
) : (Int) -> KClass<out Row> {
    /**
     * Rows of one class share a content type, so compositions are reused only among alike rows.
     */
    override fun invoke(index: Int): KClass<out Row> = items[index]::class
}
