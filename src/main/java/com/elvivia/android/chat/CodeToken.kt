/*
 * Enumerates the seven token kinds that a CodeSpan carries as its kind.
 */
package com.elvivia.android.chat

enum class CodeToken { Keyword, String, Comment, Number, Function, Type, Constant }
