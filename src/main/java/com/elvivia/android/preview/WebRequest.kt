package com.elvivia.android.preview

// What a request of the preview's web view may reach: a file of the machine, the web, or nothing.
sealed interface WebRequest {
    data class File(val path: String) : WebRequest
    data class Web(val url: String) : WebRequest
    data object Refused : WebRequest
}
