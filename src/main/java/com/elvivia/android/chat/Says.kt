package com.elvivia.android.chat

import com.elvivia.android.preview.isLocalPath

/**
 * Case-sensitive prefix check: only https and mailto count, not plain http.
 */
fun opensAsLink(target: String): Boolean {
    return target.startsWith("https://") || target.startsWith("mailto:")
}
fun opensAsFile(target: String): Boolean {
    return isLocalPath(target)
}
