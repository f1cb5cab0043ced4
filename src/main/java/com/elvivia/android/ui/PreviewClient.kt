/*
 * Serves a previewed document to its WebView and answers the WebView's resource requests and link
 * clicks. Each resource request is resolved against the document's folder. The main page comes
 * from the bytes held in memory, other files are read through previews, and each reply carries the
 * same content policy. Clicks in the main frame may stay in place, be cancelled, open another
 * preview or go to onWeb.
 */
package com.elvivia.android.ui

import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.elvivia.android.preview.FileRead
import com.elvivia.android.preview.PreviewFile
import com.elvivia.android.preview.WebClick
import com.elvivia.android.preview.WebRequest
import com.elvivia.android.preview.extensionOf
import com.elvivia.android.preview.webClick
import com.elvivia.android.preview.webRequest
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking

/** Serves a previewed document's own files to its WebView, refuses every other
 *  request, and routes clicked links to another preview or to [onWeb]. */
internal class PreviewClient(
    private val file: PreviewFile,
    private val page: ByteArray,
    private val previews: Previews,
    private val onWeb: (String) -> Unit,
) : WebViewClient() {

    /**
     * Opening a preview and calling onWeb are posted here, so they run on the main thread after
     * the WebView callback has returned.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Base for relative links: "docs/a/index.html" gives "docs/a", and a path with no '/' gives the
     * root, "".
     */
    private val folder = file.path.substringBeforeLast('/', "")

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        // Any request that webRequest does not turn into a file path gets an empty 403 reply.
        val path = (webRequest(request.url.toString(), folder) as? WebRequest.File)?.path ?: return refused()
        // The document's own path is served from page without a read. Other paths block this
        // thread until the read finishes, and any result other than Bytes becomes a 404.
        val bytes = if (path == file.path) page else
            (runBlocking { previews.read(file.copy(path = path)) } as? FileRead.Bytes)?.bytes ?: return missing()
        return WebResourceResponse(mimeOf(path), null, 200, "OK",
            mapOf("Content-Security-Policy" to POLICY), ByteArrayInputStream(bytes))
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        // Navigations inside subframes are left to the WebView.
        if (!request.isForMainFrame) return false
        return when (val target = webClick(request.url.toString(), file.path)) {
            WebClick.Stays -> false
            // Returning true cancels the WebView's own navigation.
            WebClick.Refused -> true
            is WebClick.Opens -> {
                main.post { previews.open(file.copy(path = target.path)) }
                true
            }
            is WebClick.Web -> {
                main.post { onWeb(target.url) }
                true
            }
        }
    }

    private fun refused() = WebResourceResponse(
        "text/plain", null, 403, "Refused", emptyMap(), ByteArrayInputStream(ByteArray(0)))

    private fun missing() = WebResourceResponse(
        "text/plain", null, 404, "Not found", emptyMap(), ByteArrayInputStream(ByteArray(0)))

    private companion object {
        const val POLICY = "default-src 'self' 'unsafe-inline' 'unsafe-eval' data: blob:"

        val types = mapOf(
            "html" to "text/html", "htm" to "text/html", "css" to "text/css",
            "js" to "text/javascript", "mjs" to "text/javascript",
            "json" to "application/json", "svg" to "image/svg+xml",
        )

        // For example, "a/b.css" gives "text/css" from types. Extensions not in types go to the
        // platform map and then fall back to octet-stream.
        fun mimeOf(path: String): String {
            val ext = extensionOf(path)
            return types[ext]
                ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
                ?: "application/octet-stream"
        }
    }
}
