package com.elvivia.android.chat

import com.elvivia.android.changes.Line

// One file's worth of edits.
data class Edit(val path: String, val lines: List<Line>, val deletes: Boolean = false)
