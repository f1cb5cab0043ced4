package com.elvivia.android.preview

import com.elvivia.android.chat.opensAsLink
import java.net.URI

/** A host name that never reaches the network, so that requests for it can be told apart. */
private const val HOST = "preview.app.example"

/** The address under which the preview web view loads a file of the machine. */
fun previewUrl(path: String): String = URI("https", HOST, path, null).toASCIIString()

/** A request the web view has made, weighed against the folder the preview is reading. */
fun webRequest(url: String, folder: String): WebRequest {
    val uri = runCatching { URI(url).normalize() }.getOrNull() ?: return WebRequest.Refused

    if (uri.scheme.equals("https", ignoreCase = true) && uri.host.equals(HOST, ignoreCase = true)) {
        // The folder itself or anything below it passes, but not a sibling whose name
        // merely starts with the folder's.
        val inside = folder.trimEnd('/') + "/"
        val path = uri.path?.takeIf {
            it.startsWith("/") && it.startsWith("/..").not() && (it.startsWith(inside) || it + "/" == inside)
        }
        return if (path != null) WebRequest.File(path)
        else WebRequest.Refused
    }

    return if (opensAsLink(url)) WebRequest.Web(url) else WebRequest.Refused
}

/**
 * A tap is read through the same question a request is, so that an address can never
 * reach the web view by the click route that the request route would have refused.
 */
fun webClick(url: String, page: String): WebClick = when (val request = webRequest(url, "/")) {
    is WebRequest.Web -> WebClick.Web(request.url)
    is WebRequest.File -> when {
        // A link to the page already in view stays on it.
        request.path == page -> WebClick.Stays
        previewKind(request.path) == null -> WebClick.Refused
        else -> WebClick.Opens(request.path)
    }
    WebRequest.Refused -> WebClick.Refused
}
