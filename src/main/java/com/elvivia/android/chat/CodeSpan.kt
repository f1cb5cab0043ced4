package com.elvivia.android.chat

/** One contiguous span of a classified token. */
data class CodeSpan(val from: Int, val to: Int, val kind: CodeToken)
