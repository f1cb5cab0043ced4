package com.elvivia.android.preview

// Where a tapped link goes: nowhere new, nowhere at all, another file's preview, or the web.
sealed interface WebClick {
    data object Stays : WebClick
    data object Refused : WebClick
    data class Opens(val path: String) : WebClick
    data class Web(val url: String) : WebClick
}
